// Stand-in for the maps SDK (not served): told of one-finger pans and two-finger rotations of the map.
package com.zentatec.ngx.map.maplistener;

public interface SKPanListener {
    void onActionPan();

    void onRotateMap();
}
