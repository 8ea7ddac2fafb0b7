// Stand-in for the maps SDK (not served): told of the map view holder once its view is attached.
package com.zentatec.ngx.map.maplistener;

import com.zentatec.ngx.map.SKMapViewHolder;

public interface SKMapSurfaceCreatedListener {
    void onSurfaceCreated(SKMapViewHolder mapHolder);
}
