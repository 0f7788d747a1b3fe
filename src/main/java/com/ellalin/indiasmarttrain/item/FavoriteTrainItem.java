/*
 * Holds one saved train; fullName joins name and number once, at construction.
 */
package com.ellalin.indiasmarttrain.item;

public class FavoriteTrainItem {

    public int id;
    public String name;
    public String number;
    public String fullName;


    public FavoriteTrainItem(int id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
        // Because fullName is built here, assigning name or number afterwards leaves fullName
        // stale.
        this.fullName = name + " - " + number;
    }
}
