// Stand-in for the maps SDK (not served): the Android view shown for an annotation; each view has a
// unique reuse identifier.
package com.zentatec.ngx.map;

import android.view.View;

public class SKAnnotationView {
    private static int nextIdentifier = 1;

    private final int reuseIdentifier;
    private View view;

    public SKAnnotationView() {
        synchronized (SKAnnotationView.class) {
            reuseIdentifier = nextIdentifier++;
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getReuseIdentifierWithId() {
        return reuseIdentifier;
    }
}
