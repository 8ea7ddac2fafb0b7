// Stand-in for the maps SDK (not served): where a package's files are. With no map server these
// are file: URLs inside the package's install folder.
package com.zentatec.ngx.packages;

public class SKPackageURLInfo {
    private final String mapURL;
    private final String nameBrowserFilesURL;

    public SKPackageURLInfo(String mapURL, String nameBrowserFilesURL) {
        this.mapURL = mapURL;
        this.nameBrowserFilesURL = nameBrowserFilesURL;
    }

    public String getMapURL() {
        return mapURL;
    }

    public String getNameBrowserFilesURL() {
        return nameBrowserFilesURL;
    }
}
