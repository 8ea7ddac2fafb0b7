// Stand-in for the maps SDK's map container (SDK not served): a FrameLayout (usable from XML) that
// holds an SKMapSurfaceView and an SKCalloutView and keeps the map listeners. Once attached to a
// window it tells SKMapSurfaceCreatedListener, on the main looper, that the surface exists.
package com.zentatec.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentatec.ngx.map.maplistener.SKAnnotationListener;
import com.zentatec.ngx.map.maplistener.SKCompassListener;
import com.zentatec.ngx.map.maplistener.SKMapActionListener;
import com.zentatec.ngx.map.maplistener.SKMapScreenshotListener;
import com.zentatec.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.zentatec.ngx.map.maplistener.SKPanListener;

public class SKMapViewHolder extends FrameLayout {
    private final SKMapSurfaceView mapSurfaceView;
    private final SKCalloutView calloutView;
    private SKMapSurfaceCreatedListener surfaceCreatedListener;
    SKMapScreenshotListener screenshotListener;
    SKAnnotationListener annotationListener;
    SKPanListener panListener;
    SKMapActionListener actionListener;
    SKCompassListener compassListener;
    private boolean surfaceCreated;
    private boolean scaleViewEnabled = true;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context, this);
        addView(mapSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        calloutView = new SKCalloutView(context, mapSurfaceView);
        addView(calloutView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        return calloutView;
    }

    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
        announceSurface();
    }

    public void setMapScreenshotListener(SKMapScreenshotListener listener) {
        screenshotListener = listener;
    }

    public void setMapAnnotationListener(SKAnnotationListener listener) {
        annotationListener = listener;
    }

    public void setPanListener(SKPanListener listener) {
        panListener = listener;
    }

    public void setMapActionListener(SKMapActionListener listener) {
        actionListener = listener;
    }

    public void setCompassListener(SKCompassListener listener) {
        this.compassListener = listener;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleViewEnabled = enabled;
    }

    public boolean isScaleViewEnabled() {
        return scaleViewEnabled;
    }

    public void onResume() {
        announceSurface();
    }

    public void onPause() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        announceSurface();
    }

    /** Posts onSurfaceCreated once, when attached and a listener is set. */
    private void announceSurface() {
        if (!isAttachedToWindow() || surfaceCreated || surfaceCreatedListener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!surfaceCreated && surfaceCreatedListener != null) {
                    surfaceCreated = true;
                    surfaceCreatedListener.onSurfaceCreated(SKMapViewHolder.this);
                }
            }
        });
    }
}
