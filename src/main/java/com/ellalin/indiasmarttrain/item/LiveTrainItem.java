/*
 * Holds a running train's status as strings set through setters; only setStartDate transforms its
 * input, and the rest store values unchanged. The public static names are text keys matching the
 * field names.
 */
package com.ellalin.indiasmarttrain.item;

import com.ellalin.indiasmarttrain.common.Debug;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveTrainItem implements Serializable {

    public static String TRAIN_NO = "trainNo";
    public static String START_DATE = "startDate";
    public static String TRAIN_NAME = "trainName";
    public static String TRAIN_SRC = "trainSrc";
    public static String TRAIN_DSTN = "trainDstn";
    public static String ACT_ARR = "actArr";
    public static String DELAY_ARR = "delayArr";
    public static String ACT_DEP = "actDep";
    public static String DELAY_DEP = "delayDep";
    private String trainNo;
    /**
     * Package-private, unlike the other fields, so classes in this package can read or write it
     * without going through the setter.
     */
    String startDate;
    private String trainName;
    private String trainSrc;
    private String trainDstn;
    private String delayArr;
    private String actArr;
    private String delayDep;
    private String actDep;

    public void setTrainNo(String trainNo) {
        this.trainNo = trainNo;
    }

    /**
     * Parses a date written as day, English short month name and four-digit year, such as "05
     * Mar", and stores it as day/month-number/year, such as "05/03". The US locale keeps English
     * month names working on devices set to other languages.
     */
    public void setStartDate(String startDate) {
        SimpleDateFormat getFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        SimpleDateFormat toFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        // Serves as the fallback: if parsing fails, the failure is logged and the current date is
        // stored instead of the input. Only ParseException is caught here.
        Date date = new Date();
        try {
            date = getFormat.parse(startDate);
        } catch (ParseException e) {
            Debug.HooLog(this.getClass(), "ParseException", e);
            e.printStackTrace();
        }

        this.startDate = toFormat.format(date);
    }

    public void setTrainName(String trainName) {
        this.trainName = trainName;
    }

    public void setTrainSrc(String trainSrc) {
        this.trainSrc = trainSrc;
    }

    public void setTrainDstn(String trainDstn) {
        this.trainDstn = trainDstn;
    }

    public void setActArr(String actArr) {
        this.actArr = actArr;
    }

    public void setDelayArr(String delayArr) {
        this.delayArr = delayArr;
    }

    public void setActDep(String actDep) {
        this.actDep = actDep;
    }

    public void setDelayDep(String delayDep) {
        this.delayDep = delayDep;
    }

    public String getTrainNo() {
        return trainNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTrainName() {
        return trainName;
    }

    public String getTrainSrc() {
        return trainSrc;
    }

    public String getTrainDstn() {
        return trainDstn;
    }

    public String getActArr() {
        return actArr;
    }

    public String getDelayArr() {
        return delayArr;
    }

    public String getActDep() {
        return actDep;
    }

    public String getDelayDep() {
        return delayDep;
    }
}
