/*
 * Stores one station's entry in a train's timetable as plain integers, passed through unchanged
 * from the constructor arguments.
 */
package com.ellalin.indiasmarttrain.item;

public class StationTimeTableItem {

    public int stationId;
    public int arrTime;
    public int depTime;
    public int distance;
    public int runDays;

    /**
     * The parameter names arrival and departure map to arrTime and depTime.
     */
    public StationTimeTableItem(int stationId, int arrival, int departure, int distance, int runDays) {
        this.stationId = stationId;
        this.arrTime = arrival;
        this.depTime = departure;
        this.distance = distance;
        this.runDays = runDays;
    }
}
