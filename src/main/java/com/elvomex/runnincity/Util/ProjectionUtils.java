package com.elvomex.runnincity.Util;

import android.location.Location;

/**
 * Result of CoordinateUtils.projectOnNewReference: the foot of the perpendicular in latitude and
 * longitude, the point in the frame of the segment, and whether the foot lies on the segment.
 */
public class ProjectionUtils {

    private final Location projectionCoordinate;
    private final Location parentProjectionCoordinateInNewReference;
    private final Boolean onPlot;

    public ProjectionUtils(Location projectionCoordinate, Location parentProjectionCoordinateInNewReference, Boolean onPlot) {
        this.projectionCoordinate = projectionCoordinate;
        this.parentProjectionCoordinateInNewReference = parentProjectionCoordinateInNewReference;
        this.onPlot = onPlot;
    }

    public Location getProjectionCoordinate() {
        return projectionCoordinate;
    }

    public Location getParentProjectionCoordinateInNewReference() {
        return parentProjectionCoordinateInNewReference;
    }

    public Boolean getOnPlot() {
        return onPlot;
    }
}
