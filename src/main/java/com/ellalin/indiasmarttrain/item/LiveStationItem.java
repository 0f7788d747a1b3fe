/*
 * A Serializable record of one station's row in a live train status, held in public mutable fields
 * with no methods or validation.
 */
package com.ellalin.indiasmarttrain.item;

import java.io.Serializable;

public class LiveStationItem implements Serializable {

    /**
     * All seven flags default to false, and numbers default to 0, until a caller assigns them.
     */
    public boolean travelled, arr, dep, dvrtdStn, updWaitngDep, stoppingStn, updWaitngArr;
    public int pfNo;
    public String actArrDate, actDepDate, actArr, actDep;
    public int delayArr, delayDep;
    public String stnCode, schDepTime, schArrTime;
    public int schDayCnt, dayCnt, distance;
    public String journeyDate;
    public String dayDiff;
    public String idTrnSch;


}
