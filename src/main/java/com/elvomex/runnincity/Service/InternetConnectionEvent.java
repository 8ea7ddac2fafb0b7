package com.elvomex.runnincity.Service;

/**
 * Event that contains status of Internet connection
 */

public class InternetConnectionEvent {

    /**
     * True if the device was connected when the event was created.
     */
    public boolean isConnectedtoInternet;

    public InternetConnectionEvent(boolean isConnectedtoInternet) {
        this.isConnectedtoInternet = isConnectedtoInternet;
    }
}
