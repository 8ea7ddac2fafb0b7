/*
 * Event carrying one user position value, set through its constructor.
 */
package com.elvomex.runnincity.Service;

import com.zentatec.ngx.positioner.SKPosition;

public class PositionerServiceEvent {

    public SKPosition userLocation;

    public PositionerServiceEvent(SKPosition userLocation) {
        this.userLocation = userLocation;
    }
}
