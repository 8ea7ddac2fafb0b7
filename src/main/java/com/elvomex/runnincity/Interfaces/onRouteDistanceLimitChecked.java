package com.elvomex.runnincity.Interfaces;

/**
 * Whether the runner is close enough to the route to start.
 */
public interface onRouteDistanceLimitChecked {
    void receiveTooFarFromSRNotification();

    void receiveCanStartSRNotification();
}
