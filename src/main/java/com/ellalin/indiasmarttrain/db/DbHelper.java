/*
 * Reads an existing SQLite database of trains, stations, per-stop timetable rows and running-day
 * names, turning rows into item objects or handing back raw cursors. A single instance comes from
 * get(), which takes the database name and version from default shared preferences, so both must
 * be stored before the first call. Search methods match names by substring and numbers or codes by
 * prefix, while lookup methods read one row by id, number or code. Timetable rows link a train id
 * to a station id with integer arrival and departure values, which the two location methods
 * compare against the current minute of the day.
 */
package com.ellalin.indiasmarttrain.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.ellalin.indiasmarttrain.common.Constants;
import com.ellalin.indiasmarttrain.common.Debug;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.StationTimeTableItem;
import com.ellalin.indiasmarttrain.item.TrainItem;
import com.ellalin.indiasmarttrain.item.TrainTimeTableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Set on the first get() call and returned by every later call.
     */
    private static DbHelper sDbHelper = null;

    private final String TABLE_RUNNING_DAYS = "indi_running_days";
    private final String TABLE_STATION = "indi_station_table";
    private final String TABLE_TRAIN = "indi_train_table";
    private final String TABLE_TRAIN_TIME = "indi_train_time_table";

    /**
     * Row key of the station, train and running-days tables, which the by-id lookups below match
     * against.
     */
    public static final String COL_ID = "_id";

    /**
     * The station, train and running-days tables each call their name column "name", so these
     * constants share one value.
     */
    public static final String COL_RUNNING_DAYS_NAME = "name";

    public static final String COL_STATION_NAME  = "name";
    public static final String COL_STATION_CODE = "code";

    public static final String COL_TRAIN_NAME = "name";
    public static final String COL_TRAIN_NO = "trainNo";
    /**
     * Column of the train table; COL_TRAIN_RUN_DAYS below is a separate column of the timetable
     * table.
     */
    public static final String COL_RUNNING_DAYS = "runningDays";
    public static final String COL_TRAIN_TYPE = "trainType";

    public static final String COL_TRAIN_ID = "trainId";
    /**
     * Each timetable row holds one station id here, read as an int and matched against the station
     * table's _id.
     */
    public static final String COL_TRAIN_STATION = "stations";
    public static final String COL_TRAIN_ARRIVAL = "arrival";
    public static final String COL_TRAIN_DEPARTURE = "departure";
    public static final String COL_TRAIN_DISTANCE = "distance";
    public static final String COL_TRAIN_RUN_DAYS = "runDays";

    /**
     * Private so instances are made only through get().
     */
    private DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Empty, as is onUpgrade: the helper creates and migrates no tables, so it only works on a
     * database file that already holds them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Not synchronized; the first caller's context and the preference values at that moment fix
     * the helper, and later changes to the stored name or version are ignored.
     */
    public static DbHelper get(Context context) {
        if (sDbHelper == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String dbName = pref.getString(Constants.PREF_DB_NAME, null);
            // A missing version is read as 0.
            int dbVer = pref.getInt(Constants.PREF_DB_VER, 0);

            // Only logs; the helper is still built with whatever name was read, null included.
            if (dbName == null) {
                Debug.HooLog(context.getClass(), "get", "db empty err");
            }

            sDbHelper = new DbHelper(context, dbName, null, dbVer);
        }

        return sDbHelper;
    }

    /**
     * Returns an open cursor over whole train rows, which the caller must close. Example with
     * "12": a row matches if its name contains "12" anywhere or its number starts with "12".
     */
    public Cursor getSearchTrain(String strParam) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s LIKE ? OR %s LIKE ?",
                TABLE_TRAIN,
                COL_TRAIN_NAME,
                COL_TRAIN_NO);
        SQLiteDatabase db = getReadableDatabase();
        // The search text is bound rather than formatted into the SQL, so quotes in it need no
        // escaping; % or _ typed by the user still act as LIKE wildcards.
        return db.rawQuery(selectSql, new String[]{"%" + strParam + "%", strParam + "%"});
    }

    /**
     * Same query as getSearchTrain, copied into TrainItem objects so the cursor can be closed
     * before returning.
     */
    public ArrayList<TrainItem> getTrainInfo(String strParam) {
        ArrayList<TrainItem> trainItems = new ArrayList<>();

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s LIKE ? OR %s LIKE ?",
                TABLE_TRAIN,
                COL_TRAIN_NAME,
                COL_TRAIN_NO);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, new String[]{"%" + strParam + "%", strParam + "%"});
        while (cursor.moveToNext()) {
            int index = cursor.getInt(cursor.getColumnIndex(COL_ID));
            String name = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NAME));
            String no = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NO));
            String runningDays = cursor.getString(cursor.getColumnIndex(COL_RUNNING_DAYS));
            int trainType = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_TYPE));

            TrainItem trainItem = new TrainItem(index, name, no, runningDays, trainType);

            // Rows with an empty name are left out of the list but were still read.
            if (!name.equals("")) {
                trainItems.add(trainItem);
            }
        }

        cursor.close();

        return trainItems;
    }

    /**
     * Same matching as the train search: substring on the station name, prefix on the code. The
     * caller closes the cursor.
     */
    public Cursor getSearchStation(String strParam) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s LIKE ? OR %s LIKE ?",
                TABLE_STATION,
                COL_STATION_NAME,
                COL_STATION_CODE);
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(selectSql, new String[]{"%" + strParam + "%", strParam + "%"});
    }

    /**
     * List form of getSearchStation; unlike getTrainInfo it keeps rows whatever their name.
     */
    public ArrayList<StationItem> getStnInfo(String strParam) {
        ArrayList<StationItem> stnItems = new ArrayList<>();

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s LIKE ? OR %s LIKE ?",
                                            TABLE_STATION,
                                            COL_STATION_NAME,
                                            COL_STATION_CODE);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, new String[]{"%" + strParam + "%", strParam + "%"});
        while (cursor.moveToNext()) {
            int index = cursor.getInt(cursor.getColumnIndex(COL_ID));
            String name = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));
            String code = cursor.getString(cursor.getColumnIndex(COL_STATION_CODE));

            StationItem stnItem = new StationItem(index, name, code);
            stnItems.add(stnItem);
        }

        cursor.close();

        return stnItems;
    }

    /**
     * The id is formatted with %d; Locale.US keeps the digits ASCII so SQLite reads a number
     * whatever the device locale. Rows come in ascending distance order, and the caller closes the
     * cursor.
     */
    public Cursor getTimeTableTrain(int trainId) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d ORDER BY %s",
                                            TABLE_TRAIN_TIME,
                                            COL_TRAIN_ID, trainId,
                                            COL_TRAIN_DISTANCE);
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(selectSql, null);
    }

    /**
     * List form of getTimeTableTrain, one item per stop in ascending distance order.
     */
    public ArrayList<StationTimeTableItem> getTrainTimeTable(int trainId) {
        ArrayList<StationTimeTableItem> stnTimeItems = new ArrayList<>();

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d ORDER BY %s",
                                            TABLE_TRAIN_TIME,
                                            COL_TRAIN_ID, trainId,
                                            COL_TRAIN_DISTANCE);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        while (cursor.moveToNext()) {
            // The item's first argument is the stop's station id, not the timetable row's own key.
            int index = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_STATION));
            int arrivalTime = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_ARRIVAL));
            int departureTime = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_DEPARTURE));
            int distance = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_DISTANCE));
            int runDays = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_RUN_DAYS));

            StationTimeTableItem stnTimeItem = new StationTimeTableItem(index, arrivalTime, departureTime, distance, runDays);

            stnTimeItems.add(stnTimeItem);
        }

        cursor.close();

        return stnTimeItems;
    }

    /**
     * All timetable rows at one station, earliest arrival first; the caller closes the cursor.
     */
    public Cursor getTimeTableStation(int stationId) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d ORDER BY %s",
                            TABLE_TRAIN_TIME,
                            COL_TRAIN_STATION, stationId,
                            COL_TRAIN_ARRIVAL);
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(selectSql, null);
    }

    /**
     * List form of getTimeTableStation, carrying the train id and the two times for each row.
     */
    public ArrayList<TrainTimeTableItem> getStationTimeTable(int stationId) {
        ArrayList<TrainTimeTableItem> trainTimeItems = new ArrayList<>();

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d ORDER BY %s",
                TABLE_TRAIN_TIME,
                COL_TRAIN_STATION, stationId,
                COL_TRAIN_ARRIVAL);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        while (cursor.moveToNext()) {
            int trainIndex = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_ID));
            int arrivalTime = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_ARRIVAL));
            int departureTime = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_DEPARTURE));

            TrainTimeTableItem trainTimeItem = new TrainTimeTableItem(trainIndex, arrivalTime, departureTime);

            trainTimeItems.add(trainTimeItem);
        }

        cursor.close();

        return trainTimeItems;
    }

    /**
     * Expects the id to exist: the first row is read without checking that there is one.
     */
    public String getStationName(int stationId) {
        String strStationName = null;

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_STATION,
                                            COL_ID, stationId);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        cursor.moveToFirst();
        strStationName = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));
        cursor.close();

        return strStationName;
    }

    /**
     * Returns null when no station has this code. A null code reaches the query as the text "null"
     * through String.valueOf.
     */
    public String getStationName(String stnCode) {
        String strStationName = null;

        String selectSql = String.format("SELECT * FROM %s WHERE %s = ?",
                                            TABLE_STATION,
                                            COL_STATION_CODE);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(stnCode)});
        if (cursor.moveToFirst()) {
            strStationName = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));
        }
        cursor.close();

        return strStationName;
    }

    /**
     * Returns null when no station has this id.
     */
    public String getStationCode(int id) {
        String strStationCode = null;

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d",
                                            TABLE_STATION,
                                            COL_ID, id);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        if (cursor.moveToFirst()) {
            strStationCode = cursor.getString(cursor.getColumnIndex(COL_STATION_CODE));
        }
        cursor.close();

        return strStationCode;
    }

    /**
     * Like getStationName(int), expects the id to exist since the first row is read unchecked.
     */
    public String getTrainName(int trainId) {
        String strTrainName = null;

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_TRAIN,
                COL_ID, trainId);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        cursor.moveToFirst();
        strTrainName = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NAME));
        cursor.close();

        return strTrainName;
    }

    /**
     * Expects the id to exist; the returned item carries the idx that was passed in rather than
     * one read back.
     */
    public TrainItem getTrainByIdx(int idx)
    {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_TRAIN, COL_ID, idx);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        cursor.moveToFirst();

        String name = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NAME));
        String no = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NO));
        String runningDays = cursor.getString(cursor.getColumnIndex(COL_RUNNING_DAYS));
        int trainType = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_TYPE));

        cursor.close();

        return new TrainItem(idx, name, no, runningDays, trainType);
    }

    /**
     * Returns null when no train has this number.
     */
    public TrainItem getTrainByNo(String trainNo) {
        // Exact match on the number, bound as a parameter; the given number is reused in the
        // returned item.
        String selectSql = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_TRAIN, COL_TRAIN_NO);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(trainNo)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        int idx = cursor.getInt(cursor.getColumnIndex(COL_ID));
        String name = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NAME));
        String runningDays = cursor.getString(cursor.getColumnIndex(COL_RUNNING_DAYS));
        int trainType = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_TYPE));

        cursor.close();

        return new TrainItem(idx, name, trainNo, runningDays, trainType);
    }

    /**
     * Returns 0 when no train has this number. The number is formatted in as an integer literal,
     * so the comparison leaves it to SQLite how a text-stored number compares with it.
     */
    public int getTrainId(int trainNo) {
        int trainId = 0;

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_TRAIN,
                                            COL_TRAIN_NO, trainNo);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        if (cursor.moveToFirst()) {
            trainId = cursor.getInt(cursor.getColumnIndex(COL_ID));
        }
        cursor.close();

        return trainId;
    }

    /**
     * Expects the id to exist, as the first row is read unchecked.
     */
    public StationItem getStnByIdx(int idx) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_STATION, COL_ID, idx);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        cursor.moveToFirst();

        String name = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));
        String code = cursor.getString(cursor.getColumnIndex(COL_STATION_CODE));

        cursor.close();

        return new StationItem(idx, name, code);
    }

    /**
     * Returns null when no station has this code; the given code is reused in the returned item.
     */
    public StationItem getStnByCode(String stnCode) {
        String selectSql = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_STATION, COL_STATION_CODE);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(stnCode)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        int idx = cursor.getInt(cursor.getColumnIndex(COL_ID));
        String name = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));

        cursor.close();

        return new StationItem(idx, name, stnCode);
    }

    /**
     * Looks a running-days name up by its id in the running-days table; the id must exist.
     */
    public String getRunningDays(int idx) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_RUNNING_DAYS, COL_ID, idx);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        cursor.moveToFirst();

        String name = cursor.getString(cursor.getColumnIndex(COL_RUNNING_DAYS_NAME));
        cursor.close();

        return name;
    }

    /**
     * Returns the number column of the train with this id, which must exist.
     */
    public String getTrainNo(int id) {
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TABLE_TRAIN,
                                            COL_ID, id);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        cursor.moveToFirst();

        String name = cursor.getString(cursor.getColumnIndex(COL_TRAIN_NO));
        cursor.close();

        return name;
    }

    /**
     * Returns the first stop whose arrival falls in a 120-minute window, or -1. Example at 10:00
     * with minusTime 0: 600 - 210 = 390, so arrivals in [390, 510) are considered. A window that
     * runs past midnight goes on from 0: at 03:00, [1410, 1440) and [0, 90).
     */
    public int getStnByTrainIdx(int trainIdx, String runDay, int minusTime) {
        Calendar calendar = Calendar.getInstance();
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);
        curMinute = curHour * 60 + curMinute;
        // minusTime moves the window earlier by that many minutes: at 10:00 with minusTime 60, 600
        // - 60 - 210 = 330 gives arrivals in [330, 450).
        curMinute = curMinute - minusTime;
        curMinute = curMinute - 30 * 7;
        // Wraps past midnight. The part of the window past 1440 is matched from 0 on.
        if (curMinute < 0) curMinute += 24 * 60;
        Debug.HooLog(getClass(), "minute", curMinute);

        // runDay is pasted into the SQL as it stands, so it must be a complete boolean condition.
        // When the window ends at or before 1440 the third bound is zero or negative (at 10:00,
        // 510 - 1440 = -930), so that branch matches no arrival of 0 or more.
        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d AND " + runDay + " AND (%s >= %d AND %s < %d OR %s < %d) ORDER BY %s",
                                            TABLE_TRAIN_TIME,
                                            COL_TRAIN_ID, trainIdx,
                                            COL_TRAIN_ARRIVAL, curMinute,
                                            COL_TRAIN_ARRIVAL, curMinute + 120,
                                            COL_TRAIN_ARRIVAL, curMinute + 120 - 24 * 60, COL_TRAIN_ARRIVAL);
        Debug.HooLog(getClass(), "sql", selectSql);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);

        // Stays -1 when no stop falls in the window. Otherwise the lowest arrival wins, so in a
        // wrapped window a stop just after midnight sorts ahead of one late in the evening.
        int stnIdx = -1;
        if (cursor.moveToFirst()) {
            stnIdx = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_STATION));
            Debug.HooLog(getClass(), "stnIdx", stnIdx);
            // Reads the station row a second time only to log its name.
            Debug.HooLog(getClass(), "stnName", getStationName(stnIdx));
        }

        cursor.close();

        return stnIdx;
    }

    /**
     * Returns station ids for a train on a given run day: the next stop at or after now, then past
     * stops spaced at least 480 minutes apart, latest first. runDay is pasted into the SQL as a
     * condition, as in getStnByTrainIdx.
     */
    public ArrayList<Integer> getStnItemByTrainIdx(int trainIdx, String runDay) {
        ArrayList<Integer> locItems = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);
        curMinute = curHour * 60 + curMinute;

        Debug.HooLog(getClass(), "curMinute", curMinute);

        String selectSql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d AND " + runDay + " ORDER BY %s DESC",
                TABLE_TRAIN_TIME,
                COL_TRAIN_ID, trainIdx,
                COL_TRAIN_ARRIVAL);
        Debug.HooLog(getClass(), "sql", selectSql);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectSql, null);
        // Starts at a full day so that, when no stop lies ahead, the latest past stop is always
        // taken.
        int lastMin = 24 * 60;
        int prevMin = 0;
        int interval = 8 * 60;
        int stnIdx = -1;

        ArrayList<Integer> timeItems = new ArrayList<>();

        // rows come latest-first; keep stations spaced at least `interval` minutes apart
        while (cursor.moveToNext()) {
            int arrTime = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_ARRIVAL));

            // Rows at or after now keep overwriting stnIdx and prevMin; since rows run
            // latest-first, they end on the earliest upcoming stop.
            if (arrTime >= curMinute) {
                stnIdx = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_STATION));
                prevMin = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_ARRIVAL));
                continue;
            }
            // On the first past row the held upcoming stop is added once, and the spacing is
            // measured from its arrival.
            if (stnIdx != -1) {
                locItems.add(stnIdx);
                timeItems.add(prevMin);
                lastMin = prevMin - interval;
                stnIdx = -1;
            }
            // Example at 10:00 (600) with arrivals 900, 700, 500, 300, 100: 700 is added and
            // lastMin becomes 220, 500 and 300 are skipped, 100 is added, giving two stations.
            if (lastMin >= arrTime) {
                int resultStnIdx = cursor.getInt(cursor.getColumnIndex(COL_TRAIN_STATION));
                locItems.add(resultStnIdx);
                timeItems.add(arrTime);
                lastMin = arrTime - interval;
            }
        }
        cursor.close();

        // When every stop is still ahead, only the earliest upcoming one is returned, with its
        // time logged as 0.
        if (locItems.size() == 0 && stnIdx != -1) {
            locItems.add(stnIdx);
            timeItems.add(0);
        }

        Debug.HooLog(getClass(), "arrayList.size", locItems.size());
        // The times list only feeds this log; callers get the station ids alone.
        for (int i = 0; i < locItems.size(); i++) {
            Debug.HooLog(getClass(), "id", locItems.get(i));

            Debug.HooLog(getClass(), "time", timeItems.get(i));
        }

        return locItems;
    }

}
