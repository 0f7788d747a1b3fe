/*
 * Switches one screen between a search list and a tabbed favourites pager, driven by a text box
 * and a train/station toggle. Every text change and every toggle change goes through search(),
 * which reads the toggle, sets the hint, and then either hides the list to show the pager or fills
 * the list from a fresh DbHelper cursor. A tap on a row opens a train or station timetable, chosen
 * by the same toggle and keyed by the row id. The toggle is restored from and saved to the
 * PREF_IS_STN preference, and the live search screen can set it through its result, which reruns
 * the search through the toggle's listener.
 */
package com.ellalin.indiasmarttrain;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.ToggleButton;

import com.ellalin.indiasmarttrain.common.App;
import com.ellalin.indiasmarttrain.common.Constants;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.fragment.FavoriteFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * Timetable search for trains or stations, the favourites while the search box is empty, and the
 * way into the live status screens.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Shown only while the search text is empty; search() keeps it and mListView in opposite
     * visibility.
     */
    private LinearLayout mLayoutViewPager;
    private ListView mListView;
    private EditText mEditText;
    private ToggleButton mToggle;

    /**
     * Built with no cursor and an empty column mapping because search() supplies both on each
     * query, so the mapped columns follow the current mode.
     */
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mLayoutViewPager = (LinearLayout) findViewById(R.id.layout_viewpager);
        mEditText = (EditText) findViewById(R.id.edit);
        mToggle = (ToggleButton) findViewById(R.id.toggle);

        // The adapter closes each search cursor when the next one replaces it.
        mAdapter = new SimpleCursorAdapter(this, R.layout.item_search, null, new String[0], new int[0], 0);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row's _id in the train or station table.
                Intent intent;
                // Every toggle change reruns search(), so the rows on screen always come from the
                // table the toggle names at tap time.
                if (mToggle.isChecked()) {
                    intent = new Intent(MainActivity.this, TimeTableStationActivity.class);
                    // The timetable screens take int ids, so the adapter's long id is narrowed
                    // here.
                    intent.putExtra(Constants.EXTRA_STATION_ID, (int) id);
                } else {
                    intent = new Intent(MainActivity.this, TimeTableTrainActivity.class);
                    intent.putExtra(Constants.EXTRA_TRAIN_ID, (int) id);
                }
                startActivity(intent);
            }
        });

        // This runs before the listener is attached, so restoring the saved mode neither writes
        // the preference back nor starts a search; the explicit search below covers that.
        mToggle.setChecked(App.get().getPrefBool(Constants.PREF_IS_STN, false));
        mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved before searching so the mode survives into the next start of the app.
                App.get().setPrefBool(Constants.PREF_IS_STN, isChecked);
                // Reruns the current text so both the hint and the rows follow the new mode; with
                // an empty box only the hint changes.
                search(mEditText.getText().toString());
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, one database query per change.
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The box starts empty, so this sets the hint for the restored mode and shows the
        // favourites pager.
        search("");

        // FavoriteFragment lists trains at position 0 and stations at position 1.
        FragmentPagerItemAdapter pagerItemAdapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add(R.string.train, FavoriteFragment.class)
                        .add(R.string.station, FavoriteFragment.class)
                        .create());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerItemAdapter);
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.layout_tab);
        viewPagerTab.setViewPager(viewPager);

        findViewById(R.id.button_live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so the mode the user leaves the live search in comes back
                // through onActivityResult.
                startActivityForResult(new Intent(MainActivity.this, LiveSearchActivity.class), Constants.REQUEST_STN_MODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The live search hands back the mode it was left in.
        if (requestCode == Constants.REQUEST_STN_MODE && data != null) {
            // CompoundButton calls its listener only when the checked state actually changes, so a
            // changed mode is saved and searched again, and an unchanged one does nothing.
            mToggle.setChecked(data.getBooleanExtra(Constants.EXTRA_STN_MODE, false));
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close the last search cursor before the activity goes
        // away.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    // Empty text shows the favourites; any text lists the matching trains or stations.
    private void search(String text) {
        boolean stnMode = mToggle.isChecked();
        mEditText.setHint(stnMode ? R.string.hint_stn : R.string.hint_train);

        // Clearing the cursor here also closes the previous one; for example, deleting the last
        // letter of "nag" brings the pager back with an empty list.
        if (text.length() == 0) {
            mAdapter.changeCursor(null);
            mListView.setVisibility(View.GONE);
            mLayoutViewPager.setVisibility(View.VISIBLE);
            return;
        }

        Cursor cursor;
        String[] columns;
        if (stnMode) {
            cursor = DbHelper.get(getApplicationContext()).getSearchStation(text);
            // Each mode maps a name column and a code or number column, in that order, onto the
            // main and sub text views.
            columns = new String[]{DbHelper.COL_STATION_NAME, DbHelper.COL_STATION_CODE};
        } else {
            cursor = DbHelper.get(getApplicationContext()).getSearchTrain(text);
            columns = new String[]{DbHelper.COL_TRAIN_NAME, DbHelper.COL_TRAIN_NO};
        }
        // Swaps the cursor and the mapping together, because the previous cursor may come from the
        // other table; the old cursor is closed by the adapter.
        mAdapter.changeCursorAndColumns(cursor, columns, new int[]{R.id.text_main_info, R.id.text_sub_info});
        mLayoutViewPager.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }
}
