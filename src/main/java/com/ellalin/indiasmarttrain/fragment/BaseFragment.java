/*
 * Base fragment that holds a station-or-train mode flag and helpers that turn a train's running
 * days into day offsets from today and into a query condition. getNow builds the offsets, using
 * changeDay to map each running-day code to a Calendar weekday, and getRunDayString joins such a
 * list into an OR clause.
 */
package com.ellalin.indiasmarttrain.fragment;

import android.support.v4.app.Fragment;

import com.ellalin.indiasmarttrain.common.Debug;
import com.ellalin.indiasmarttrain.item.TrainItem;

import java.util.ArrayList;
import java.util.Calendar;

public class BaseFragment extends Fragment {

    public boolean stnMode;

    public void changeMode(boolean stnMode) {
        this.stnMode = stnMode;

    }

    /**
     * Needs a non-empty list, since get(0) throws on an empty one. Example: [1, 3] gives "(runDays
     * = 1 OR runDays = 3)".
     */
    public String getRunDayString(ArrayList<Integer> days) {
        String str = "(runDays = " + String.valueOf(days.get(0));

        for (int i = 1; i < days.size(); i++) {
            str += " OR runDays = " + String.valueOf(days.get(i));
        }
        str += ")";

        Debug.HooLog(getClass(), "str", str);
        return str;
    }

    /**
     * Each entry is the number of days from the running day to today plus one, wrapped into 1..7.
     * Example: today is Monday (Calendar 2) and the mapped day is 3, so 2 - 3 + 1 = 0, which wraps
     * to 7; a mapped day equal to today gives 1. A running-days string of exactly "1" yields just
     * [1].
     */
    public ArrayList<Integer> getNow(TrainItem item) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        ArrayList<Integer> possibleDays = new ArrayList<>();

        Debug.HooLog(getClass(), "train idx", item.getId());
        Debug.HooLog(getClass(), "trainNo", item.getTrainNo());

        if (item.getRunningDays().equals("1")) possibleDays.add(1);
        else {
            for (int i = 0; i < item.getRunningDaysArray().size(); i++) {
                int dbDay = changeDay(item.getRunningDaysArray().get(i));
                int runDay = day - dbDay + 1;
                if (runDay <= 0) runDay += 7;
                possibleDays.add(runDay);
            }
        }
        return possibleDays;
    }

    /**
     * Maps running-day codes 2 to 8 to Calendar.DAY_OF_WEEK values, where 1 is Sunday; any other
     * code returns 0.
     */
    public int changeDay(int runningDay) {
        int calendarDay = 0;

        switch (runningDay) {

            case 2: calendarDay = 3; break;
            case 3: calendarDay = 4; break;
            case 4: calendarDay = 6; break;
            case 5: calendarDay = 1; break;
            case 6: calendarDay = 5; break;
            case 7: calendarDay = 7; break;
            case 8: calendarDay = 2; break;
        }
        return calendarDay;
    }

}
