/*
 * Holds fixed values used across the app: intent extra keys, a request code, database version
 * numbers and a name, and preference keys.
 */
package com.ellalin.indiasmarttrain.common;

public class Constants {

    public static final boolean DEBUG_MODE = true;

    public static final int REQUEST_STN_MODE = 1001;

    public static final int READ_ONLY_DB_VER = 1;
    public static final int WRITABLE_DB_VER = 1;
    public static final String READ_ONLY_DB_NAME = "india";

    public static final String EXTRA_STN_MODE = "station_mode";
    public static final String EXTRA_TRAIN_ID = "train_id";
    public static final String EXTRA_STATION_ID = "station_id";
    public static final String EXTRA_LIVE_TRAIN_ARRAY = "live_train_array";
    public static final String EXTRA_LIVE_STN_ARRAY = "live_station_array";
    public static final String EXTRA_LIVE_TRAIN = "live_train";
    public static final String EXTRA_LIVE_STATION = "live_station";
    public static final String EXTRA_PNR_RESULT = "pnr_result";

    public static final String EXTRA_TRAIN = "train";
    public static final String EXTRA_STN = "station";
    public static final String EXTRA_TRAIN_NO = "train_no";

    /**
     * DbHelper.get reads these two keys from default shared preferences to pick the database file
     * and version, so whatever stores the database must write them under the same keys.
     */
    public static final String PREF_DB_VER = "dbVersion";
    public static final String PREF_DB_NAME = "dbName";
    public static final String PREF_IS_STN = "pref_is_station";
}
