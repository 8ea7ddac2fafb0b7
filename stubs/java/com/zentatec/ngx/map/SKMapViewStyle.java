// Stand-in for the maps SDK (not served): the map style; only the day style exists.
package com.zentatec.ngx.map;

public class SKMapViewStyle {
    private final String styleFileName;

    public SKMapViewStyle(String styleFileName) {
        this.styleFileName = styleFileName;
    }

    public String getStyleFileName() {
        return styleFileName;
    }
}
