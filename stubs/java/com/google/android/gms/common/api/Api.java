// Stand-in for Google Play services' API token (not in the served basement jar): names an API
// added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
    public interface ApiOptions {
        interface NoOptions extends ApiOptions {
        }

        interface HasOptions extends ApiOptions {
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
