// Stand-in for the maps SDK (not served): an installed offline map package (code and map version).
package com.zentatec.ngx.packages;

public class SKPackage {
    private final String name;
    private final int version;

    public SKPackage(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
