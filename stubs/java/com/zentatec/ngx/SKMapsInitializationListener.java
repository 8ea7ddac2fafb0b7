// Stand-in for the maps SDK (not served): told once SKMaps.initializeSKMaps has finished.
package com.zentatec.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean isSuccessful);
}
