// Stand-in for the maps SDK (not served): the folders and mode SKMaps is initialised with.
package com.zentatec.ngx;

public class SKMapsInitSettings {
    private String mapResourcesPath;
    private String preinstalledMapsPath;
    private int connectivityMode;

    public String getMapResourcesPath() {
        return mapResourcesPath;
    }

    /** A folder path ending with "/". */
    public void setMapResourcesPath(String mapResourcesPath) {
        this.mapResourcesPath = mapResourcesPath;
    }

    public String getPreinstalledMapsPath() {
        return preinstalledMapsPath;
    }

    public void setPreinstalledMapsPath(String preinstalledMapsPath) {
        this.preinstalledMapsPath = preinstalledMapsPath;
    }

    public int getConnectivityMode() {
        return connectivityMode;
    }

    public void setConnectivityMode(int connectivityMode) {
        this.connectivityMode = connectivityMode;
    }

    /** Where map data lives: <mapResourcesPath>Maps/ (packages under its downloads/ folder). */
    public String getMapsPath() {
        return mapResourcesPath + "Maps/";
    }
}
