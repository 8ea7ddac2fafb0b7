// Stand-in for the maps SDK (not served): told of taps on the compass.
package com.zentatec.ngx.map.maplistener;

public interface SKCompassListener {
    void onCompassSelected();
}
