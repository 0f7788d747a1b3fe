/*
 * Holds one saved station; the constructor fixes fullName once, so later changes to name or code
 * do not update it.
 */
package com.ellalin.indiasmarttrain.item;

public class FavoriteStationItem {

    public int id;
    String name;
    String code;
    public String fullName;

    public FavoriteStationItem(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
        // For example, name "Central" and code "CST" give "Central - CST".
        this.fullName = name + " - " + code;
    }
}
