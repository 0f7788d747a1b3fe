/*
 * Stores one train's arrival and departure times at a stop as plain integers.
 */
package com.ellalin.indiasmarttrain.item;

public class TrainTimeTableItem {

    public int trainId;
    public int arrTime;
    public int depTime;

    public TrainTimeTableItem(int trainId, int arrTime, int depTime) {
        this.trainId = trainId;
        this.arrTime = arrTime;
        this.depTime = depTime;
    }
}
