// Stand-in for the maps SDK's positioner (SDK not served): keeps the last reported position and
// hands it to the navigation manager.
package com.zentatec.ngx.positioner;

import com.zentatec.ngx.navigation.SKNavigationManager;

public class SKPositionerManager {
    private static final SKPositionerManager INSTANCE = new SKPositionerManager();

    private SKPosition currentGPSPosition;

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public void reportNewGPSPosition(SKPosition position) {
        currentGPSPosition = position;
        SKNavigationManager.getInstance().onNewPosition(position);
    }

    public SKPosition getCurrentGPSPosition() {
        return currentGPSPosition;
    }
}
