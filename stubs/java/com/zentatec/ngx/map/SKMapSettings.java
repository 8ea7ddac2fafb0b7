// Stand-in for the maps SDK (not served): display, label-language and gesture settings of a map view. Kept; panning
// off stops pan callbacks; nothing is drawn.
package com.zentatec.ngx.map;

public class SKMapSettings {
    public enum SKHeadingMode { NONE, ROTATING_MAP, ROUTE }

    public enum SKMapDisplayMode { MODE_2D, MODE_3D }

    private boolean compassShown;
    private SKHeadingMode headingMode = SKHeadingMode.NONE;
    private boolean mapPanningEnabled = true;
    private boolean mapRotationEnabled = true;
    private boolean mapZoomingEnabled = true;
    private boolean followPositions;
    private SKMapDisplayMode mapDisplayMode = SKMapDisplayMode.MODE_2D;
    private final SKMapViewStyle mapStyle = new SKMapViewStyle("daystyle.json");
    private SKMapInternationalizationSettings mapInternationalizationSettings = new SKMapInternationalizationSettings();

    public SKMapInternationalizationSettings getMapInternationalizationSettings() {
        return mapInternationalizationSettings;
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) {
        this.mapInternationalizationSettings = settings;
    }

    public boolean isCompassShown() {
        return compassShown;
    }

    public void setCompassShown(boolean compassShown) {
        this.compassShown = compassShown;
    }

    public SKHeadingMode getHeadingMode() {
        return headingMode;
    }

    public void setHeadingMode(SKHeadingMode headingMode) {
        this.headingMode = headingMode;
    }

    public boolean isMapPanningEnabled() {
        return mapPanningEnabled;
    }

    public void setMapPanningEnabled(boolean mapPanningEnabled) {
        this.mapPanningEnabled = mapPanningEnabled;
    }

    public boolean isMapRotationEnabled() {
        return mapRotationEnabled;
    }

    public void setMapRotationEnabled(boolean mapRotationEnabled) {
        this.mapRotationEnabled = mapRotationEnabled;
    }

    public boolean isMapZoomingEnabled() {
        return mapZoomingEnabled;
    }

    /**
     * Kept only: no touch in this stub changes the zoom, so the flag has no effect.
     */
    public void setMapZoomingEnabled(boolean mapZoomingEnabled) {
        this.mapZoomingEnabled = mapZoomingEnabled;
    }

    public boolean isFollowPositions() {
        return followPositions;
    }

    public void setFollowPositions(boolean followPositions) {
        this.followPositions = followPositions;
    }

    public SKMapDisplayMode getMapDisplayMode() {
        return mapDisplayMode;
    }

    public void setMapDisplayMode(SKMapDisplayMode mapDisplayMode) {
        this.mapDisplayMode = mapDisplayMode;
    }

    public SKMapViewStyle getMapStyle() {
        return mapStyle;
    }
}
