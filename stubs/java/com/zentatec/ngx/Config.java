// Stand-in for the maps SDK's build configuration (SDK not served). Read by the SDK classes kept in
// src/main/java (versioning.SKLibraryVersioningManager). The stand-in has no map server.
package com.zentatec.ngx;

public final class Config {
    /** Name of the file holding the local map version, inside <mapResourcesPath>/Maps/. */
    public static String VERSION_FILE_NAME = "version.txt";
    /** No map chunk server: map data is only what the stand-in download manager installs. */
    public static String MAP_CHUNKS_URL = "";

    private Config() {
    }
}
