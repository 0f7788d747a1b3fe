/*
 * A serializable record of one train's number, name, current station and list of live station
 * entries.
 */
package com.ellalin.indiasmarttrain.etc;

import com.ellalin.indiasmarttrain.item.LiveStationItem;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveTrain implements Serializable {

    public String trainNo;
    public String trainName;
    public String curStn;
    public ArrayList<LiveStationItem> stations;

}
