/*
 * Stores the user's favorite and recently viewed trains and stations in a local SQLite database
 * with four tables, one for each kind of item and each list. Callers get the one shared helper
 * through get, then insert, delete, test or list items, and each call opens the database through
 * the inherited getWritableDatabase or getReadableDatabase. A history insert runs three steps in a
 * fixed order: it deletes any earlier row for the same item id, writes the new row with the
 * current time, then trims the table once it passes ten rows. Lists come back newest first, with
 * favorites flagged and history rows carrying their access time.
 */
package com.ellalin.indiasmarttrain.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellalin.indiasmarttrain.common.Constants;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainItem;

import java.util.ArrayList;
import java.util.Locale;

public class WritableDbHelper extends SQLiteOpenHelper {

    private static WritableDbHelper sDbHelper = null;
    private static final String DB_NAME = "UserDatabase";

    private final String TBL_FAVORITE_TRAIN = "favorite_train";
    private final String TBL_FAVORITE_STN = "favorite_station";
    private final String TBL_HISTORY_TRAIN = "history_train";
    private final String TBL_HISTORY_STN = "history_station";

    /**
     * Row key that SQLite fills on insert; CLM_ID below holds the item's own train or station id,
     * and the two are not related.
     */
    private final String CLM_INDEX = "_id";

    private final String CLM_ID = "id";

    private final String CLM_NAME = "name";

    private final String CLM_TRAIN_NO = "trainNo";
    private final String CLM_TRAIN_DAYS = "runningDays";
    private final String CLM_TRAIN_TYPE = "trainType";

    private final String CLM_STATION_CODE = "code";

    /**
     * Epoch milliseconds from System.currentTimeMillis, present only in the two history tables.
     */
    private final String CLM_TIME = "recent_access_time";

    private WritableDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Builds the helper on the first call and returns that same instance afterwards; the context
     * passed to any later call is not used.
     */
    public static WritableDbHelper get(Context context) {
        if(sDbHelper == null) {
            sDbHelper = new WritableDbHelper(context, DB_NAME, null, Constants.WRITABLE_DB_VER);
        }
        return sDbHelper;
    }

    /**
     * SQLiteOpenHelper calls this only when the database is first created, and it makes all four
     * tables; the favorite tables have no time column.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        // Each table keeps its own autoincrement _id beside the item id, so _id order gives
        // insertion order for sorting and trimming. Train numbers are text, so a leading zero
        // stays.
        sql = String.format("CREATE TABLE %s(%s " +
                "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s INTEGER, " +
                "%s TEXT, %s TEXT, " +
                "%s TEXT, %s INTEGER)",
                TBL_FAVORITE_TRAIN,
                CLM_INDEX,
                CLM_ID,
                CLM_NAME,
                CLM_TRAIN_NO,
                CLM_TRAIN_DAYS,
                CLM_TRAIN_TYPE);
        db.execSQL(sql);

        sql = String.format("CREATE TABLE %s(%s " +
                        "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s INTEGER, " +
                        "%s TEXT, %s TEXT)",
                TBL_FAVORITE_STN,
                CLM_INDEX,
                CLM_ID,
                CLM_NAME,
                CLM_STATION_CODE);
        db.execSQL(sql);

        // LONG matches none of SQLite's type-name rules, so this column gets numeric affinity and
        // still stores the millisecond values as integers.
        sql = String.format("CREATE TABLE %s(%s " +
                        "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s INTEGER, " +
                        "%s TEXT, %s TEXT, " +
                        "%s TEXT, %s INTEGER, " +
                        "%s LONG)",
                TBL_HISTORY_TRAIN,
                CLM_INDEX,
                CLM_ID,
                CLM_NAME,
                CLM_TRAIN_NO,
                CLM_TRAIN_DAYS,
                CLM_TRAIN_TYPE,
                CLM_TIME);
        db.execSQL(sql);

        sql = String.format("CREATE TABLE %s(%s " +
                        "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s INTEGER, " +
                        "%s TEXT, %s TEXT, %s LONG)",
                TBL_HISTORY_STN,
                CLM_INDEX,
                CLM_ID,
                CLM_NAME,
                CLM_STATION_CODE,
                CLM_TIME);
        db.execSQL(sql);
    }

    /**
     * Does nothing when the version changes, so raising Constants.WRITABLE_DB_VER keeps existing
     * tables and rows as they are, and onCreate does not run again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // 정보 추가
    public void insertTrain(TrainItem item, boolean history) {
        String sql;
        Object[] args;

        // The old row is deleted first, so an item viewed again gets a fresh _id and moves to the
        // top. Example: A, B, C inserted in turn read back as C, B, A; inserting B again removes
        // its row and adds a new one, giving B, C, A.
        if (history) {
            checkSameHistory(item.getId(), true);

            long time = System.currentTimeMillis();
            // Id, type and time are written in with %d under Locale.US, which keeps the digits
            // ASCII on any device locale; the three text values are bound as ? arguments.
            sql = String.format(Locale.US, "INSERT INTO %s(%s, %s, %s, %s, %s, %s) VALUES(%d, ?, ?, ?, %d, %d)",
                    TBL_HISTORY_TRAIN,
                    CLM_ID,
                    CLM_NAME,
                    CLM_TRAIN_NO,
                    CLM_TRAIN_DAYS,
                    CLM_TRAIN_TYPE,
                    CLM_TIME,
                    item.getId(),
                    item.getTrainType(),
                    time);
        } else {
            sql = String.format(Locale.US, "INSERT INTO %s(%s, %s, %s, %s, %s) VALUES(%d, ?, ?, ?, %d)",
                    TBL_FAVORITE_TRAIN,
                    CLM_ID,
                    CLM_NAME,
                    CLM_TRAIN_NO,
                    CLM_TRAIN_DAYS,
                    CLM_TRAIN_TYPE,
                    item.getId(),
                    item.getTrainType());
        }
        // These fill the ? placeholders in order for both tables: name, train number, running
        // days.
        args = new Object[]{item.getName(), item.getTrainNo(), item.getRunningDays()};
        getWritableDatabase().execSQL(sql, args);

        // Trimming runs after the insert, so the row count it sees already includes the new row.
        if (history) checkMaxSize(true);
    }

    // 즐겨찾기 정보 삭제
    public void deleteFavoriteTrain(TrainItem item) {
        // Removes every favorite row with this id, duplicates included.
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", TBL_FAVORITE_TRAIN, CLM_ID, item.getId());
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Same steps as insertTrain, with two bound values, name and code; the station id and the time
     * are formatted into the SQL.
     */
    public void insertStn(StationItem item, boolean history) {
        String sql;
        Object[] args;

        if (history) {
            checkSameHistory(item.getId(), false);

            long time = System.currentTimeMillis();
            sql = String.format(Locale.US, "INSERT INTO %s(%s, %s, %s, %s) VALUES(%d, ?, ?, %d)",
                    TBL_HISTORY_STN,
                    CLM_ID,
                    CLM_NAME,
                    CLM_STATION_CODE,
                    CLM_TIME,
                    item.getId(),
                    time);
        } else {
            sql = String.format(Locale.US, "INSERT INTO %s(%s, %s, %s) VALUES(%d, ?, ?)",
                    TBL_FAVORITE_STN,
                    CLM_ID,
                    CLM_NAME,
                    CLM_STATION_CODE,
                    item.getId());
        }
        args = new Object[]{item.getName(), item.getCode()};
        getWritableDatabase().execSQL(sql, args);

        if (history) checkMaxSize(false);
    }

    public void deleteFavoriteStation(StationItem item) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", TBL_FAVORITE_STN, CLM_ID, item.getId());
        getWritableDatabase().execSQL(sql);
    }

    /**
     * True when at least one favorite row has this id, because moveToFirst returns false on an
     * empty result.
     */
    public boolean isFavoriteTrain(int idx) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TBL_FAVORITE_TRAIN, CLM_ID, idx);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);

        boolean result = cursor.moveToFirst();

        cursor.close();
        return result;
    }

    /**
     * Station counterpart of isFavoriteTrain, checking the favorite station table.
     */
    public boolean isFavoriteStation(int idx) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", TBL_FAVORITE_STN, CLM_ID, idx);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);

        boolean result = cursor.moveToFirst();

        cursor.close();
        return result;
    }

    /**
     * Reads the favorite or the history train table. Favorites come back with favorite set to
     * true, history items get their stored access time, and their favorite field stays as the
     * TrainItem constructor sets it.
     */
    public ArrayList<TrainItem> getTrain(boolean history) {
        String tbl;
        if (history) tbl = TBL_HISTORY_TRAIN;
        else tbl = TBL_FAVORITE_TRAIN;

        ArrayList<TrainItem> list = new ArrayList<>();
        // Descending _id puts the latest insert first; an empty table gives an empty list.
        String sql = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC", tbl, CLM_INDEX);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            int idx = cursor.getInt(cursor.getColumnIndex(CLM_ID));
            String name = cursor.getString(cursor.getColumnIndex(CLM_NAME));
            String trainNo = cursor.getString(cursor.getColumnIndex(CLM_TRAIN_NO));
            String runningDays = cursor.getString(cursor.getColumnIndex(CLM_TRAIN_DAYS));
            int trainType = cursor.getInt(cursor.getColumnIndex(CLM_TRAIN_TYPE));

            TrainItem item = new TrainItem(idx, name, trainNo, runningDays, trainType);

            if (history) {
                item.time = cursor.getLong(cursor.getColumnIndex(CLM_TIME));
            } else {
                item.favorite = true;
            }
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Station version of getTrain, building each item from id, name and code.
     */
    public ArrayList<StationItem> getStn(boolean history) {
        String tbl;
        if (history) tbl = TBL_HISTORY_STN;
        else tbl = TBL_FAVORITE_STN;

        ArrayList<StationItem> list = new ArrayList<>();
        String sql = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC", tbl, CLM_INDEX);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            int idx = cursor.getInt(cursor.getColumnIndex(CLM_ID));
            String name = cursor.getString(cursor.getColumnIndex(CLM_NAME));
            String code = cursor.getString(cursor.getColumnIndex(CLM_STATION_CODE));

            StationItem item = new StationItem(idx, name, code);

            if (history) {
                item.time = cursor.getLong(cursor.getColumnIndex(CLM_TIME));
            } else {
                item.favorite = true;
            }
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes every history row with this id, if there is one; the select only tests whether such
     * a row exists.
     */
    private void checkSameHistory(int idx, boolean train) {
        String table;
        if (train) table = TBL_HISTORY_TRAIN;
        else table = TBL_HISTORY_STN;

        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = %d", table, CLM_ID, idx);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);

        boolean result = cursor.moveToFirst();
        cursor.close();

        if (result) {
            sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", table, CLM_ID, idx);
            getWritableDatabase().execSQL(sql);
        }
    }

    /**
     * Deletes one row when the table holds more than ten. Each history insert adds one row and
     * then calls this, so the table settles at ten: with ten rows, an insert makes eleven and one
     * row is removed.
     */
    private void checkMaxSize(boolean train) {
        String tbl;
        if (train) tbl = TBL_HISTORY_TRAIN;
        else tbl = TBL_HISTORY_STN;

        String sql = String.format("SELECT * FROM %s", tbl);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);

        if (cursor.getCount() > 10) {
            // The row removed is the first one this query returns; it has no ORDER BY, and its _id
            // is read before the cursor is closed.
            cursor.moveToFirst();

            int rowId = cursor.getInt(cursor.getColumnIndex(CLM_INDEX));
            cursor.close();

            sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = %d", tbl, CLM_INDEX, rowId);
            getWritableDatabase().execSQL(sql);
        } else {
            cursor.close();
        }
    }
}
