package com.zentatec.ngx.versioning;

import com.zentatec.ngx.Config;

/**
 * This class is responsible with managing both map versining and library versioning
 */
public class SKLibraryVersioningManager {

    /**
     * Singleton used in order to have access to the versioning manager instance
     */
    private static volatile SKLibraryVersioningManager instance = null;
    static
    {
        System.loadLibrary("ngnative");
    }

    /**
     * Returns the singleton instance of the versioning manager.
     */
    public static SKLibraryVersioningManager getInstance()
    {
        // Double-checked locking on the volatile field ensures only one instance is created under
        // concurrent first calls.
        if (instance == null) {
            synchronized (com.zentatec.ngx.versioning.SKLibraryVersioningManager.class) {
                if (instance == null) {
                    instance = new com.zentatec.ngx.versioning.SKLibraryVersioningManager();
                }
            }
        }
        return instance;
    }




    /**
     * Returns the file containing the service-map resource versions of the library map libraries.
     */
    public String getMapVersionFileName()
    {
        return Config.VERSION_FILE_NAME;
    }


    /**
     * Returns the type of environment
     */
    public String getEnvironment()
    {

        // The URL check comes first. A URL containing "ng-dev" reports "test" even when the
        // version file name contains "staging". Anything matching neither reports "production".
        if(Config.MAP_CHUNKS_URL.contains("ng-dev"))
        {
            return  "test";
        }
        else
        {
            if(getMapVersionFileName().contains("staging"))
            {
                return "staging";
            }
            else
            {
                return "production";
            }
        }

    }

    /**
     * Returns the library type, internal or publicSDK
     */
    public String getLibraryType() {

        return "publicSDK";
    }


    /**
     * Returns the Java SDK version used.
     */
    public String getSDKVersion()
    {

        return "3.2";
    }

    /**
     * Returns if traffic used
     */
    public String isTrafficUsed() {
        // The answer is returned as the string "false", not a boolean.
        return "false";
    }

}
