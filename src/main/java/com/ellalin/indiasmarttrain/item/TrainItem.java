/*
 * Describes a train, with two construction paths. The five-argument constructor also turns the
 * comma-separated runningDays text into a list of integers. The three-argument one sets only id,
 * name and number, leaving trainType at 0 and both running-days fields null.
 */
package com.ellalin.indiasmarttrain.item;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainItem implements Serializable {

    private int id;
    private String name;
    private String trainNo;

    private int trainType;
    private String runningDays;
    private ArrayList<Integer> runningDaysArray;

    public boolean favorite;
    public long time;

    public TrainItem(int id, String name, String trainNo, String runningDays, int trainType) {
        this.id = id;
        this.name = name;
        this.trainNo = trainNo;
        this.trainType = trainType;
        this.runningDays = runningDays;

        // For example, "1,3,5" becomes [1, 3, 5] and "6" becomes [6]. Integer.parseInt throws
        // NumberFormatException for an empty string or for entries with spaces, such as "1, 3".
        runningDaysArray = new ArrayList<>();
        if (runningDays.contains(",")) {
            for (String day : runningDays.split(",")) {
                runningDaysArray.add(Integer.parseInt(day));
            }
        } else {
            runningDaysArray.add(Integer.parseInt(runningDays));
        }
    }

    public TrainItem(int idx, String name, String number) {
        this.id = idx;
        this.name = name;
        this.trainNo = number;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTrainNo() {
        return trainNo;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this item. It returns null
     * for items built with the three-argument constructor.
     */
    public ArrayList<Integer> getRunningDaysArray() {
        return runningDaysArray;
    }

    public int getTrainType() {
        return trainType;
    }

    public String getRunningDays() {
        return runningDays;
    }
}
