// Stand-in for the maps SDK (not served): told of a finger going down and up on the map.
package com.zentatec.ngx.map.maplistener;

import com.zentatec.ngx.map.SKScreenPoint;

public interface SKMapActionListener {
    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);
}
