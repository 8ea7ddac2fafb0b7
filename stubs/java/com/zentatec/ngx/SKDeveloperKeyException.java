// Stand-in for the maps SDK (not served): the unchecked error of a missing developer key. The
// stand-in needs no key, so it is never thrown; the app only catches it.
package com.zentatec.ngx;

public class SKDeveloperKeyException extends RuntimeException {
    public SKDeveloperKeyException(String message) {
        super(message);
    }
}
