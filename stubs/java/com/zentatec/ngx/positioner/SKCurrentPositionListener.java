// Stand-in for the maps SDK (not served): receives the fixes of SKCurrentPositionProvider.
package com.zentatec.ngx.positioner;

public interface SKCurrentPositionListener {
    void onCurrentPositionUpdate(SKPosition position);
}
