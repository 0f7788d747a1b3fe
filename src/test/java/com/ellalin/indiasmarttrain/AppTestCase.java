package com.ellalin.indiasmarttrain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ellalin.indiasmarttrain.common.LiveStatus;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the app as a device would and follows it from screen to screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    // The helpers are process-wide singletons; each test gets a fresh app and so fresh ones.
    @Before
    public void resetSingletons() throws Exception {
        setStatic(DbHelper.class, "sDbHelper");
        setStatic(WritableDbHelper.class, "sDbHelper");
        setStatic(LiveStatus.class, "sLiveStatus");
    }

    private static void setStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // An open helper is closed before its reference is dropped, so the next test does not
        // share a stale connection. Null or other values are only cleared.
        if (field.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) field.get(null)).close();
        field.set(null, null);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 20 seconds. Each pass drains the main looper first, so results posted by
        // background threads are applied before the condition is checked.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The sleep lets background threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches IntroActivity, waits for its database copy and returns the MainActivity it opens. */
    static MainActivity startApp() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // IntroActivity finishes itself once the database copy is done, and only then starts
        // MainActivity.
        waitFor(intro::isFinishing);
        return open(intro, MainActivity.class);
    }

    /** Creates the activity that {@code from} started last, which must be of class {@code cls}. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if a different activity was started.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lays out the list so that the row at {@code position} exists and returns it. */
    static View row(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        // An exact 1080 by 20000 pixel size lays out many rows in one pass. Without the layout
        // after scrolling, findViewHolderForLayoutPosition would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        return recycler.findViewHolderForLayoutPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Fragment page(Activity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position);
    }

    static RecyclerView recycler(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler);
    }
}
