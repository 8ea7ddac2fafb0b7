/*
 * Holds one public, writable authentication flag set at construction.
 */
package com.elvomex.runnincity.Service;

public class AuthenthicationEvent {

    public AuthenthicationEvent(boolean isAuth){
        isAuthenticated=isAuth;

    }

    public boolean isAuthenticated;

}
