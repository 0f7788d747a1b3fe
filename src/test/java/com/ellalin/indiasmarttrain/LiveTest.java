/*
 * Tests the live status screens end to end against a local NtesServer built over the bundled
 * database file. Each test starts the app, opens the live search from the main screen, and follows
 * the flow through station boards, train status, and the history and favourites tabs. AsyncTasks
 * are routed to a paused executor so a test decides when the key fetch runs, and waitFor drains
 * the main looper until an asynchronous result shows on screen. The server's setDelay, expireKeys,
 * stop and requests calls let a test shape replies and inspect the URLs that were hit.
 */
package com.ellalin.indiasmarttrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellalin.indiasmarttrain.common.App;
import com.ellalin.indiasmarttrain.common.Constants;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.fragment.BaseFragment;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.StationTimeTableItem;
import com.ellalin.indiasmarttrain.item.TrainItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ntes.NtesServer;

public class LiveTest extends AppTestCase {
    /**
     * A new server for each test, so delays, expired keys and the request log never carry over
     * between tests.
     */
    private NtesServer mServer;
    // Runs LiveStatus's key fetches only when a test says so.
    private final PausedExecutorService mKeyTasks = new PausedExecutorService();
    /**
     * Kept so back() can pause and resume the same live search instead of building a new one.
     */
    private ActivityController<LiveSearchActivity> mLive;

    @Before
    public void startServer() throws Exception {
        mServer = NtesServer.start(new File("src/main/assets/india"));
    }

    @After
    public void stopServer() throws Exception {
        mServer.stop();
    }

    /** Opens the live search from the main screen's button; the key fetch waits for the test. */
    private LiveSearchActivity openLive(MainActivity main) {
        main.findViewById(R.id.button_live).performClick();
        // MainActivity reads this request code in onActivityResult to take back the chosen mode.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_STN_MODE, started.requestCode);
        // Removes the same launch from the plain started-activity queue too, so a later peek or
        // open on main does not find it.
        shadowOf(main).getNextStartedActivity();
        // Has to be set before setup(), because the key fetch is queued while the activity is
        // being created.
        ShadowPausedAsyncTask.overrideExecutor(mKeyTasks);
        mLive = Robolectric.buildActivity(LiveSearchActivity.class, started.intent).setup();
        LiveSearchActivity live = mLive.get();
        // The progress layout stays up until the queued key fetch is run.
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_progress).getVisibility());
        return live;
    }

    private LiveSearchActivity openLiveWithKeys(MainActivity main) {
        LiveSearchActivity live = openLive(main);
        fetchKeys(live);
        return live;
    }

    private void fetchKeys(LiveSearchActivity live) {
        // runAll executes the queued fetch on the test thread; its result is posted to the main
        // looper, which waitFor drains until the progress layout hides.
        mKeyTasks.runAll();
        waitFor(() -> live.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
    }

    /** Comes back to the live search from a screen it opened, as the back key does. */
    private LiveSearchActivity back() {
        // Replays the lifecycle a return would cause on the same instance, so views the test
        // already holds, such as a tab's RecyclerView, stay valid.
        return mLive.pause().resume().get();
    }

    private static <T extends Activity> T await(Activity from, Class<T> cls) {
        // The next screen opens only after a network reply, so this polls until a launch is
        // recorded and then builds it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return open(from, cls);
    }

    private static void awaitToast(String text) {
        // Compares only the latest toast, so a test that expects a second identical toast must
        // count toasts instead.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(LiveSearchActivity live, String typed) {
        ((EditText) live.findViewById(R.id.edit)).setText(typed);
    }

    /**
     * Typing filters the list, and the row whose sub info equals the given code or number is the
     * one tapped.
     */
    private static void tapResult(LiveSearchActivity live, String typed, String sub) {
        type(live, typed);
        tapRow((RecyclerView) live.findViewById(R.id.recycler), R.id.text_sub_info, sub);
    }

    private static void tapRow(RecyclerView recycler, int id, String text) {
        // row() lays out each position in turn so rows beyond the first screen can be read; the
        // test fails if none matches.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(recycler, i);
            if (text(row, id).equals(text)) {
                row.performClick();
                return;
            }
        }
        fail("no row " + text);
    }

    private static List<String> column(RecyclerView recycler, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) texts.add(text(row(recycler, i), id));
        return texts;
    }

    /**
     * A stop of the daily trains (ids 1 to 3 of the timetable) whose time of day lies nearest to
     * now: their stops are dense enough that it is always within two hours, so a run of that
     * train is on the station's live board.
     */
    private static StationItem stationNearNow(Context context, int... trainIds) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, for example 14:35 gives 875.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int best = 0, bestGap = 24 * 60;
        // With no ids given, the three daily trains are searched.
        for (int trainId : trainIds.length == 0 ? new int[]{1, 2, 3} : trainIds) {
            for (StationTimeTableItem stop : DbHelper.get(context).getTrainTimeTable(trainId)) {
                // Stop times are compared on the same minutes-of-day scale.
                int gap = Math.abs(stop.arrTime - minute);
                // Wraps around midnight: 23:50 (1430) against 00:10 (10) gives 1420, which becomes
                // 20.
                gap = Math.min(gap, 24 * 60 - gap);
                if (gap < bestGap) {
                    bestGap = gap;
                    best = stop.stationId;
                }
            }
        }
        // Guards the premise of the doc comment; a larger gap would make the board assertions
        // meaningless.
        assertTrue(bestGap < 120);
        return DbHelper.get(context).getStnByIdx(best);
    }

    private LiveStationActivity board(LiveSearchActivity live, StationItem station) {
        ((ToggleButton) live.findViewById(R.id.toggle)).setChecked(true);
        // The query is the code in lower case, while the tapped row must show the code exactly as
        // stored.
        tapResult(live, station.getCode().toLowerCase(), station.getCode());
        return await(live, LiveStationActivity.class);
    }

    private LiveTrainActivity liveTrain(LiveSearchActivity live, String trainNo) {
        tapResult(live, trainNo, trainNo);
        return await(live, LiveTrainActivity.class);
    }

    @Test
    public void liveSearchWaitsForKeysSwitchesModeAndListsMatches() {
        MainActivity main = startApp();
        LiveSearchActivity live = openLive(main);
        // The screen must survive a successful key fetch rather than closing.
        fetchKeys(live);
        assertFalse(live.isFinishing());

        EditText edit = (EditText) live.findViewById(R.id.edit);
        assertEquals(live.getString(R.string.hint_train), edit.getHint().toString());
        // Lower-case "express" matches the upper-case name; in "TELANGANA EXPRESS" the word spans
        // indices 10 to 16, so the span runs from 10 to 17.
        type(live, "express");
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_recycler).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.layout_viewpager).getVisibility());
        RecyclerView recycler = (RecyclerView) live.findViewById(R.id.recycler);
        Spanned name = (Spanned) ((TextView) row(recycler, 0).findViewById(R.id.text_main_info)).getText();
        assertEquals("TELANGANA EXPRESS", name.toString());
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(10, name.getSpanStart(spans[0]));
        assertEquals(17, name.getSpanEnd(spans[0]));
        assertEquals(Color.parseColor(live.getString(R.string.color_matched)), spans[0].getForegroundColor());
        type(live, "zzz");
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_no_result).getVisibility());

        // Switching modes puts both tab pages into station mode and stores the preference for the
        // main screen as well.
        live.findViewById(R.id.toggle).performClick();
        assertEquals(live.getString(R.string.hint_stn), edit.getHint().toString());
        assertTrue(((BaseFragment) page(live, 0)).stnMode);
        assertTrue(((BaseFragment) page(live, 1)).stnMode);
        assertTrue(App.get().getPrefBool(Constants.PREF_IS_STN, false));
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_viewpager).getVisibility());
        type(live, "nag");
        assertEquals(View.GONE, live.findViewById(R.id.layout_no_result).getVisibility());
        assertEquals("NGP", text(row(recycler, 0), R.id.text_sub_info));
        // An empty box always brings back the pager.
        type(live, "");
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_viewpager).getVisibility());

        // Robolectric does not deliver activity results on its own, so the result is passed to
        // main by hand; the toggle ends checked because the live search was left in station mode.
        live.finish();
        shadowOf(main).receiveResult(live.getIntent(),
                shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertTrue(((ToggleButton) main.findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void liveSearchClosesWhenTheServiceIsDown() throws Exception {
        // With the server down before the key fetch runs, the live search must toast and close
        // itself.
        mServer.stop();
        LiveSearchActivity live = openLive(startApp());
        mKeyTasks.runAll();
        waitFor(live::isFinishing);
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationBoardListsTrainsNearNowAndOpensTheirStatus() throws Exception {
        MainActivity main = startApp();
        LiveSearchActivity live = openLiveWithKeys(main);
        StationItem station = stationNearNow(main);
        // Every train number the board might list gets the same delay, so whichever train comes
        // first shows "+ 15min".
        for (String trainNo : new String[]{"12723", "12002", "12001", "12269", "12437"}) mServer.setDelay(trainNo, 15);
        // A station no train calls at
        ((ToggleButton) live.findViewById(R.id.toggle)).setChecked(true);
        type(live, "katra");
        // Tapping a station with no calls only toasts and opens no screen.
        row((RecyclerView) live.findViewById(R.id.recycler), 0).performClick();
        awaitToast("There is no train");
        LiveStationActivity board = board(live, station);

        assertEquals(station.getCode() + " - " + station.getName(), text(board.getWindow().getDecorView(), R.id.text_info));
        // Opening a board puts the station at the top of the station history, which getStn(true)
        // returns.
        assertEquals(station.getId(), WritableDbHelper.get(board).getStn(true).get(0).getId());
        RecyclerView recycler = (RecyclerView) board.findViewById(R.id.recycler);
        assertTrue(recycler.getAdapter().getItemCount() > 0);
        View first = row(recycler, 0);
        assertTrue(text(first, R.id.text_item_main).matches("\\d{5} / [A-Z ]+"));
        assertTrue(text(first, R.id.text_item_sub).trim().matches("Dep\\.\\d\\d:\\d\\d"));
        assertEquals("+ 15min", text(first, R.id.text_delay));

        // Each click flips the favourite flag, so two clicks restore the starting state.
        board.findViewById(R.id.layout_favorite).performClick();
        assertTrue(WritableDbHelper.get(board).isFavoriteStation(station.getId()));
        board.findViewById(R.id.layout_favorite).performClick();
        assertFalse(WritableDbHelper.get(board).isFavoriteStation(station.getId()));

        // For example "12723 / TELANGANA EXPRESS" gives "12723".
        String trainNo = text(first, R.id.text_item_main).split(" / ")[0];
        first.performClick();
        LiveTrainActivity train = await(board, LiveTrainActivity.class);
        assertTrue(text(train.getWindow().getDecorView(), R.id.text_info).startsWith(trainNo + " - "));
        assertEquals(View.GONE, board.findViewById(R.id.layout_progress).getVisibility());
        // An unknown train number looks up as null.
        assertNull(DbHelper.get(board).getTrainByNo("99999"));

        // A rejected key and a network error are reported on the board itself.
        mServer.expireKeys();
        // With the keys rejected, the tap reports a retry toast and the progress layout is hidden
        // again.
        first.performClick();
        awaitToast("retry plz");
        assertEquals(View.GONE, board.findViewById(R.id.layout_progress).getVisibility());

        mServer.stop();
        // With the server down, the tap only has to end with the progress layout hidden.
        first.performClick();
        waitFor(() -> board.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
    }

    @Test
    public void trainStatusShowsTheRouteAndOpensStationBoards() {
        MainActivity main = startApp();
        LiveSearchActivity live = openLiveWithKeys(main);
        mServer.setDelay("12723", 20);
        LiveTrainActivity train = liveTrain(live, "12723");

        View screen = train.getWindow().getDecorView();
        assertEquals("12723 - TELANGANA EXPRESS", text(screen, R.id.text_info));
        assertEquals("Running Days : Daily", text(screen, R.id.text_days));
        assertEquals("12723", WritableDbHelper.get(train).getTrain(true).get(0).getTrainNo());
        RecyclerView recycler = (RecyclerView) train.findViewById(R.id.recycler);
        // Fourteen stops, with Jhansi at row 9 on the second day carrying the 20 minute delay.
        assertEquals(14, recycler.getAdapter().getItemCount());
        assertEquals("HYDERABAD DECCAN / HYB", text(row(recycler, 0), R.id.text_item_main));
        assertEquals("Dep.06:20    Day 1", text(row(recycler, 0), R.id.text_item_sub).trim());
        View jhansi = row(recycler, 9);
        assertEquals("JHANSI JN / JHS", text(jhansi, R.id.text_item_main));
        assertEquals("Arr.02:10    Dep.02:18    Day 2", text(jhansi, R.id.text_item_sub));
        assertEquals("+ 20min", text(jhansi, R.id.text_delay));

        train.findViewById(R.id.layout_favorite).performClick();
        // Train 12723 has id 1 in the timetable, which is also the id used for stationNearNow
        // below.
        assertTrue(WritableDbHelper.get(train).isFavoriteTrain(1));

        // A stop of this train near now, so the board opened from the route has at least one row.
        StationItem station = stationNearNow(main, 1);
        tapRow(recycler, R.id.text_item_main, station.getName() + " / " + station.getCode());
        LiveStationActivity board = await(train, LiveStationActivity.class);
        assertTrue(column((RecyclerView) board.findViewById(R.id.recycler), R.id.text_item_main).size() > 0);
        assertEquals(View.GONE, train.findViewById(R.id.layout_progress).getVisibility());
        assertNull(DbHelper.get(train).getStnByCode("ZZZZ"));
        // Returns to the live search so it can be used for the next lookup.
        back();

        // The runs of a weekly train and a twice-weekly one never overlap on the same weekday.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean durontoRuns = day == Calendar.TUESDAY || day == Calendar.WEDNESDAY
                || day == Calendar.FRIDAY || day == Calendar.SATURDAY;
        // On Tuesday, Wednesday, Friday or Saturday 12437 is tapped, on other days 12269; either
        // choice is expected to give the not-available toast.
        tapResult(live, durontoRuns ? "12437" : "12269", durontoRuns ? "12437" : "12269");
        assertEquals("Train is not available yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyTabListsRecentLookupsAndOpensThem() {
        MainActivity main = startApp();
        StationItem station = stationNearNow(main);
        WritableDbHelper history = WritableDbHelper.get(main);
        // SVDK is inserted before the near station, so with newest first the order is that
        // station, then SVDK.
        history.insertStn(DbHelper.get(main).getStnByCode("SVDK"), true);
        history.insertStn(station, true);
        history.insertTrain(DbHelper.get(main).getTrainByNo("12723"), true);
        LiveSearchActivity live = openLiveWithKeys(main);

        // Page 0 is the history tab, listing only trains while in train mode.
        RecyclerView recycler = recycler(page(live, 0));
        assertEquals(List.of("TELANGANA EXPRESS"), column(recycler, R.id.text_list_main_info));
        // An entry inserted just now is labelled "0min ago".
        assertEquals("0min ago", text(row(recycler, 0), R.id.text_ago));
        row(recycler, 0).performClick();
        await(live, LiveTrainActivity.class);

        back().findViewById(R.id.toggle).performClick();
        // The same RecyclerView, now in station mode, lists the station history.
        assertEquals(List.of(station.getCode(), "SVDK"), column(recycler, R.id.text_list_sub_info));
        row(recycler, 0).performClick();
        LiveStationActivity board = await(live, LiveStationActivity.class);
        assertEquals(station.getCode() + " - " + station.getName(), text(board.getWindow().getDecorView(), R.id.text_info));
    }

    @Test
    public void historyKeepsOneRowPerItemNewestFirstAndAtMostTen() {
        WritableDbHelper history = WritableDbHelper.get(startApp());
        // Eleven distinct stations and then id 5 again: 5 moves to the top instead of being
        // duplicated, and the ten-row cap drops the oldest, id 1.
        for (int id = 1; id <= 11; id++) history.insertStn(new StationItem(id, "S" + id, "C" + id), true);
        history.insertStn(new StationItem(5, "S5", "C5"), true);
        List<Integer> ids = new ArrayList<>();
        for (StationItem item : history.getStn(true)) ids.add(item.getId());
        assertEquals(List.of(5, 11, 10, 9, 8, 7, 6, 4, 3, 2), ids);
    }

    @Test
    public void historyLabelsEachAgeWithItsColour() {
        MainActivity main = startApp();
        WritableDbHelper history = WritableDbHelper.get(main);
        long now = System.currentTimeMillis();
        // The ages are 45 days, 2 days, 3 hours 5 minutes, 40 minutes and 30 minutes; with newest
        // first, the rows read in reverse of this array.
        long[] ages = {45L * 24 * 3600_000, 2L * 24 * 3600_000, (3 * 60 + 5) * 60_000L, 40 * 60_000L, 30 * 60_000L};
        for (int i = 0; i < ages.length; i++) {
            history.insertTrain(new TrainItem(i + 1, "T" + i, "1000" + i, "1", 1), true);
            // insertTrain stamps the current time, so the access time is backdated straight in the
            // history_train table afterwards.
            history.getWritableDatabase().execSQL("UPDATE history_train SET recent_access_time = ? WHERE id = ?",
                    new Object[]{now - ages[i], i + 1});
        }
        LiveSearchActivity live = openLiveWithKeys(main);
        RecyclerView recycler = recycler(page(live, 0));
        String[] labels = {"30min ago", "40min ago", "3hour\n5min ago", "2day ago", "30day+ ago"};
        // Both rows older than a day share the last colour and icon, and the 45 day row is
        // labelled "30day+".
        int[] colours = {R.color.under10Min, R.color.under1Hour, R.color.under1Day, R.color.over1Day, R.color.over1Day};
        int[] icons = {R.drawable.lately_train_icon1, R.drawable.lately_train_icon2, R.drawable.lately_train_icon3,
                R.drawable.lately_train_icon4, R.drawable.lately_train_icon4};
        for (int i = 0; i < labels.length; i++) {
            View row = row(recycler, i);
            TextView ago = (TextView) row.findViewById(R.id.text_ago);
            assertEquals(labels[i], ago.getText().toString());
            assertEquals(live.getResources().getColor(colours[i]), ago.getCurrentTextColor());
            assertEquals(ago.getCurrentTextColor(), ((ColorDrawable) row.findViewById(R.id.item_live_history).getBackground()).getColor());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.image_train)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void favouriteTabListsStarredItemsAndOpensThem() {
        MainActivity main = startApp();
        StationItem station = stationNearNow(main);
        // The false flag puts the items into favourites rather than history, so they appear on
        // page 1.
        WritableDbHelper.get(main).insertStn(station, false);
        WritableDbHelper.get(main).insertTrain(DbHelper.get(main).getTrainByNo("12723"), false);
        LiveSearchActivity live = openLiveWithKeys(main);

        RecyclerView recycler = recycler(page(live, 1));
        assertEquals(List.of("12723"), column(recycler, R.id.text_list_sub_info));
        // The row stays in place after the star is cleared, so the second click on it stars the
        // train again.
        row(recycler, 0).findViewById(R.id.image_favorite).performClick();
        assertFalse(WritableDbHelper.get(live).isFavoriteTrain(1));
        row(recycler, 0).findViewById(R.id.image_favorite).performClick();
        assertTrue(WritableDbHelper.get(live).isFavoriteTrain(1));
        row(recycler, 0).performClick();
        await(live, LiveTrainActivity.class);

        back().findViewById(R.id.toggle).performClick();
        assertEquals(List.of(station.getCode()), column(recycler, R.id.text_list_sub_info));
        row(recycler, 0).performClick();
        await(live, LiveStationActivity.class);
    }

    @Test
    public void rejectedKeysAreRotatedThenRefetched() {
        MainActivity main = startApp();
        LiveSearchActivity live = openLiveWithKeys(main);
        StationItem station = stationNearNow(main);
        mServer.expireKeys();
        // Used to cut out only the requests made after the keys expire.
        int before = mServer.requests().size();
        ((ToggleButton) live.findViewById(R.id.toggle)).setChecked(true);
        tapResult(live, station.getCode().toLowerCase(), station.getCode());
        awaitToast("retry plz");

        // Each of the three key pairs was tried once, then the page was fetched for new ones.
        List<String> tried = mServer.requests().subList(before, mServer.requests().size());
        assertEquals(3, tried.size());
        // The part after the last '&' differs in all three URLs, showing that a different key pair
        // was sent each time.
        assertEquals(3, tried.stream().map(url -> url.substring(url.lastIndexOf('&'))).distinct().count());
        // A tap while the new keys are still being fetched is turned away as well.
        RecyclerView results = (RecyclerView) live.findViewById(R.id.recycler);
        tapRow(results, R.id.text_sub_info, station.getCode());
        // The second toast shows that a tap made while new keys are pending is turned away.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        fetchKeys(live);
        // The last request goes to the page that hands out new keys.
        assertTrue(mServer.requests().get(mServer.requests().size() - 1).endsWith("/ntes/"));

        // Once fresh keys are in, the same tap opens the board.
        tapRow(results, R.id.text_sub_info, station.getCode());
        await(live, LiveStationActivity.class);
    }
}
