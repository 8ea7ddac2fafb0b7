package com.elvomex.runnincity.Model.Point;

/**
 * One points rule ("P0".."P3"): its localized name, how many points it gives and whether it can be
 * earned only once. Filled in place by Points.fetchData.
 */
public class PointHolder {

    private final String key;
    private String name = "";
    private int numberOfPoints = 0;
    private boolean unique = false;

    public PointHolder(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumberOfPoints() {
        return numberOfPoints;
    }

    public void setNumberOfPoints(int numberOfPoints) {
        this.numberOfPoints = numberOfPoints;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Null counts as not unique.
     */
    public void setUnique(Boolean unique) {
        this.unique = unique != null && unique;
    }
}
