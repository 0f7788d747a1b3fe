package com.ellalin.indiasmarttrain.item;

import java.io.Serializable;

/**
 * A station as the timetable and the user database hold it; Serializable so intents can carry it.
 */
public class StationItem implements Serializable {

    private int id;
    private String name;
    private String code;

    /**
     * The constructor leaves these at false and 0; callers set them directly.
     */
    public boolean favorite;
    public long time;

    public StationItem(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
