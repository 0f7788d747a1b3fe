/*
 * Drives the main screen's search box and train/station toggle, then checks the timetable screens
 * opened from it and the favourites tabs, all against the app's test timetable. searchRow types a
 * query, checks that the result list has replaced the tab pager and returns one built row.
 * tapSearchRow clicks that position, and openTrain or openStation chain the two and then open the
 * started screen. Favourite stars are read through star, which asks Robolectric which drawable
 * resource the star image was created from. Expected ids such as 3 for 12001, 4 for 12269, 9 for
 * BPL and 10 for JHS are the records these queries match.
 */
package com.ellalin.indiasmarttrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ellalin.indiasmarttrain.common.App;
import com.ellalin.indiasmarttrain.common.Constants;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimetableTest extends AppTestCase {

    /**
     * Setting the text is enough to run the search, since the list's visibility and count are
     * checked straight after. A query matching any other number of rows than expectedCount fails
     * here, before position is used. getView is given a null convertView, so it builds a fresh row
     * that is not a child of the list.
     */
    private static View searchRow(MainActivity main, String typed, int expectedCount, int position) {
        ((EditText) main.findViewById(R.id.edit)).setText(typed);
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_viewpager).getVisibility());
        assertEquals(expectedCount, list.getAdapter().getCount());
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapSearchRow(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // A null view is passed, so the item-click listener only gets the position and the
        // adapter's id for it. Call this after searchRow has filled the adapter, or getItemId has
        // no row to read.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static int star(View parent) {
        // Holds only while the star was set from a resource id. Callers compare the result with
        // R.drawable.favorite_btn_select or favorite_btn_normal.
        return shadowOf(((ImageView) parent.findViewById(R.id.image_favorite)).getDrawable()).getCreatedFromResId();
    }

    private static TimeTableTrainActivity openTrain(MainActivity main, String typed) {
        // Train mode is assumed, so on a screen already switched to stations this would search
        // stations instead. The query must match exactly one row.
        searchRow(main, typed, 1, 0);
        tapSearchRow(main, 0);
        return open(main, TimeTableTrainActivity.class);
    }

    private static TimeTableStationActivity openStation(MainActivity main, String typed) {
        ((ToggleButton) main.findViewById(R.id.toggle)).setChecked(true);
        searchRow(main, typed, 1, 0);
        tapSearchRow(main, 0);
        return open(main, TimeTableStationActivity.class);
    }

    @Test
    public void mainSearchListsTrainsOrStationsAndOpensTheirTimetable() {
        MainActivity main = startApp();
        EditText edit = (EditText) main.findViewById(R.id.edit);
        ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggle);

        View row = searchRow(main, "telangana", 1, 0);
        assertEquals("TELANGANA EXPRESS", text(row, R.id.text_main_info));
        assertEquals("12723", text(row, R.id.text_sub_info));
        // "1200" matches two trains, and row 1 is 12001, whose id 3 travels in the intent below.
        row = searchRow(main, "1200", 2, 1);
        assertEquals("12001", text(row, R.id.text_sub_info));
        tapSearchRow(main, 1);
        // Robolectric records the intent instead of starting the screen, so the extras can be read
        // directly.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeTableTrainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra(Constants.EXTRA_TRAIN_ID, 0));

        // The click both flips the search mode and stores it in the PREF_IS_STN preference, with
        // the hint text following.
        toggle.performClick();
        assertTrue(App.get().getPrefBool(Constants.PREF_IS_STN, false));
        assertEquals(main.getString(R.string.hint_stn), edit.getHint().toString());
        // "NGP" matches by station code and lower-case "jhansi" by name, so both fields are
        // searched without regard to case.
        assertEquals("NAGPUR", text(searchRow(main, "NGP", 1, 0), R.id.text_main_info));
        assertEquals("JHS", text(searchRow(main, "jhansi", 1, 0), R.id.text_sub_info));
        tapSearchRow(main, 0);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeTableStationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, intent.getIntExtra(Constants.EXTRA_STATION_ID, 0));

        // Clearing the query hides the results and brings the tab pager back.
        edit.setText("");
        assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_viewpager).getVisibility());
    }

    @Test
    public void trainTimetableListsStopsStarsAndOpensStations() {
        MainActivity main = startApp();
        TimeTableTrainActivity train = openTrain(main, "duronto");
        assertEquals("Train Timetable", text(train.getWindow().getDecorView(), R.id.text_title));
        assertEquals("12269 - MAS NZM DURONTO", text(train.getWindow().getDecorView(), R.id.text_info));
        assertEquals("Running Days : Tue, Fri", text(train.getWindow().getDecorView(), R.id.text_days));

        RecyclerView recycler = (RecyclerView) train.findViewById(R.id.recycler);
        // Seven stops; row 3 is Bhopal on day 2, the only one of these checked with both an
        // arrival and a departure time.
        assertEquals(7, recycler.getAdapter().getItemCount());
        View first = row(recycler, 0);
        assertEquals("MGR CHENNAI CENTRAL / MAS", text(first, R.id.text_item_main));
        assertEquals("Dep.06:35    Day 1", text(first, R.id.text_item_sub));
        View bhopal = row(recycler, 3);
        assertEquals("BHOPAL JN / BPL", text(bhopal, R.id.text_item_main));
        assertEquals("Arr.04:00    Dep.04:10    Day 2", text(bhopal, R.id.text_item_sub));
        // The delay section stays hidden in timetable rows.
        assertEquals(View.GONE, bhopal.findViewById(R.id.layout_delay).getVisibility());

        View favorite = train.findViewById(R.id.layout_favorite);
        // Each click flips both the stored favourite for train 4 and the star, so two clicks
        // return to the start.
        favorite.performClick();
        assertTrue(WritableDbHelper.get(train).isFavoriteTrain(4));
        assertEquals(R.drawable.favorite_btn_select, star(train.getWindow().getDecorView()));
        favorite.performClick();
        assertFalse(WritableDbHelper.get(train).isFavoriteTrain(4));
        assertEquals(R.drawable.favorite_btn_normal, star(train.getWindow().getDecorView()));

        // A stop row opens that stop's station timetable.
        row(recycler, 3).performClick();
        TimeTableStationActivity station = open(train, TimeTableStationActivity.class);
        assertEquals("BPL - BHOPAL JN", text(station.getWindow().getDecorView(), R.id.text_info));

        // Started with no train extra, the screen finishes itself during setup.
        assertTrue(Robolectric.buildActivity(TimeTableTrainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void stationTimetableListsTrainsStarsAndOpensTrains() {
        MainActivity main = startApp();
        TimeTableStationActivity station = openStation(main, "BPL");
        View screen = station.getWindow().getDecorView();
        assertEquals("Station Timetable", text(screen, R.id.text_title));
        assertEquals("BPL - BHOPAL JN", text(screen, R.id.text_info));
        assertEquals(View.GONE, station.findViewById(R.id.nothing).getVisibility());

        // Trains in order of arrival at the station
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // Rajdhani arrives at 03:00 and Duronto at 04:00, so they take rows 0 and 1.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("SC NZM RAJDHANI / 12437", text(row(recycler, 0), R.id.text_item_main));
        assertEquals("Arr.03:00    Dep.03:10", text(row(recycler, 0), R.id.text_item_sub));
        assertEquals("MAS NZM DURONTO / 12269", text(row(recycler, 1), R.id.text_item_main));
        assertEquals("Arr.04:00    Dep.04:10", text(row(recycler, 1), R.id.text_item_sub));
        assertEquals("TELANGANA EXPRESS / 12723", text(row(recycler, 4), R.id.text_item_main));

        station.findViewById(R.id.layout_favorite).performClick();
        // BPL is station id 9; the second click removes it again.
        assertTrue(WritableDbHelper.get(station).isFavoriteStation(9));
        assertEquals(R.drawable.favorite_btn_select, star(screen));
        station.findViewById(R.id.layout_favorite).performClick();
        assertFalse(WritableDbHelper.get(station).isFavoriteStation(9));

        row(recycler, 1).performClick();
        TimeTableTrainActivity train = open(station, TimeTableTrainActivity.class);
        assertEquals("12269 - MAS NZM DURONTO", text(train.getWindow().getDecorView(), R.id.text_info));

        // A fresh main screen, because the current one has moved on to other screens; openStation
        // switches it to stations again.
        TimeTableStationActivity katra = openStation(startApp(), "katra");
        // A station with no trains shows the empty-state view and an empty list.
        assertEquals(View.VISIBLE, katra.findViewById(R.id.nothing).getVisibility());
        assertEquals(0, ((RecyclerView) katra.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void favouriteTabsListStarredTrainsAndStations() {
        MainActivity main = startApp();
        // Train first: openStation switches the same screen to stations, after which openTrain
        // would no longer find trains.
        openTrain(main, "duronto").findViewById(R.id.layout_favorite).performClick();
        openStation(main, "NGP").findViewById(R.id.layout_favorite).performClick();

        // Opened again, the main screen lists them under their tabs.
        main = startApp();
        // Page 0 holds starred trains and page 1 starred stations.
        RecyclerView trains = recycler(page(main, 0));
        assertEquals(1, trains.getAdapter().getItemCount());
        View row = row(trains, 0);
        assertEquals("MAS NZM DURONTO", text(row, R.id.text_list_main_info));
        assertEquals("12269", text(row, R.id.text_list_sub_info));
        assertEquals(R.drawable.favorite_btn_select, star(row));
        // Unstarring from the list deletes the favourite but keeps the row, now with the normal
        // star, so it can be starred again in place.
        row.findViewById(R.id.image_favorite).performClick();
        assertFalse(WritableDbHelper.get(main).isFavoriteTrain(4));
        assertEquals(R.drawable.favorite_btn_normal, star(row(trains, 0)));
        row(trains, 0).findViewById(R.id.image_favorite).performClick();
        assertTrue(WritableDbHelper.get(main).isFavoriteTrain(4));
        row(trains, 0).performClick();
        // The row opens the train timetable with id 4, that of 12269.
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra(Constants.EXTRA_TRAIN_ID, 0));

        RecyclerView stations = recycler(page(main, 1));
        assertEquals(1, stations.getAdapter().getItemCount());
        assertEquals("NGP", text(row(stations, 0), R.id.text_list_sub_info));
        row(stations, 0).performClick();
        TimeTableStationActivity station = open(main, TimeTableStationActivity.class);
        assertEquals("NGP - NAGPUR", text(station.getWindow().getDecorView(), R.id.text_info));
    }
}
