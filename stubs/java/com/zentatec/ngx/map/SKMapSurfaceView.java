// Stand-in for the maps SDK's map surface (SDK not served): a plain View that draws no map. It keeps
// what the app puts on it (annotations by id, polylines, camera centre and zoom, heading, settings),
// projects coordinates linearly around the camera (256 px per 360 degrees at zoom 0, longitude span
// scaled by cos(latitude)), turns touches into action, pan, rotate and annotation-selected callbacks
// of its SKMapViewHolder (a tap on the shown compass, a 48 dp square in the top-right corner, selects the
// compass), and draws itself into a Bitmap for screenshots.
package com.zentatec.ngx.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.positioner.SKPositionerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SKMapSurfaceView extends View {
    private static final float TILE = 256f;
    private static WeakReference<SKMapSurfaceView> shownMapView = new WeakReference<>(null);
    private static boolean preserveGLContext = true;

    private SKMapViewHolder holder;
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final List<SKPolyline> polylines = new ArrayList<>();
    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoom = 1;
    private float heading;
    private float downX;
    private float downY;
    private boolean panning;

    public SKMapSurfaceView(Context context) {
        super(context);
    }

    public SKMapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
    }

    /**
     * Stored and never read here: this stub is a plain View with no GL context to keep.
     */
    public static void setPreserveGLContext(boolean preserve) {
        preserveGLContext = preserve;
    }

    /** The map view most recently attached to a window (used to zoom on a calculated route). */
    public static SKMapSurfaceView getShownMapView() {
        return shownMapView.get();
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    /**
     * animationSettings is ignored here, where nothing is drawn or animated; the annotation is
     * stored at once under its id.
     */
    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animationSettings) {
        annotations.put(annotation.getUniqueID(), annotation);
    }

    public boolean deleteAnnotation(int uniqueId) {
        return annotations.remove(uniqueId) != null;
    }

    public List<SKAnnotation> getAllAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.add(polyline);
    }

    public List<SKPolyline> getAllPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clearAllOverlays() {
        polylines.clear();
    }

    /**
     * durationMillis is ignored here: the centre jumps to the location at once and the zoom stays
     * as it was.
     */
    public void animateToLocation(SKCoordinate location, int durationMillis) {
        center = new SKCoordinate(location.getLatitude(), location.getLongitude());
    }

    public void centerOnCurrentPosition(float zoomLevel, boolean animated, int durationMillis) {
        zoom = zoomLevel;
        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();
        if (position != null) {
            animateToLocation(position.getCoordinate(), durationMillis);
        }
    }

    /** Sets the camera so that the box fills the view less the given paddings (pixels). */
    public void fitBoundingBox(SKBoundingBox box, int left, int top, int right, int bottom) {
        double north = box.getTopLeft().getLatitude();
        double south = box.getBottomRight().getLatitude();
        double west = box.getTopLeft().getLongitude();
        double east = box.getBottomRight().getLongitude();
        center = new SKCoordinate((north + south) / 2, (west + east) / 2);
        double innerWidth = Math.max(viewWidth() - left - right, 1);
        double innerHeight = Math.max(viewHeight() - top - bottom, 1);
        double lonSpan = Math.max(Math.abs(east - west), 1e-6);
        double latSpan = Math.max(Math.abs(north - south), 1e-6) / Math.cos(Math.toRadians(center.getLatitude()));
        double scale = Math.min(innerWidth / lonSpan, innerHeight / latSpan) * 360 / TILE;
        zoom = (float) (Math.log(scale) / Math.log(2));
    }

    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double degreesPerPixel = 360 / (TILE * Math.pow(2, region.getZoomLevel()));
        double halfLon = viewWidth() / 2.0 * degreesPerPixel;
        double halfLat = viewHeight() / 2.0 * degreesPerPixel * Math.cos(Math.toRadians(region.getCenter().getLatitude()));
        SKCoordinate c = region.getCenter();
        return new SKBoundingBox(new SKCoordinate(c.getLatitude() + halfLat, c.getLongitude() - halfLon),
                new SKCoordinate(c.getLatitude() - halfLat, c.getLongitude() + halfLon));
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(center, zoom);
    }

    public void reportNewHeading(float heading) {
        this.heading = heading;
    }

    public float getHeading() {
        return heading;
    }

    /** Draws this view into a bitmap and hands it to the holder's screenshot listener (main looper). */
    public void requestScreenshot(boolean includeAnnotations) {
        // includeAnnotations is ignored here: the bitmap holds only what View.draw paints, since
        // no map or pins are rendered.
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                if (holder != null && holder.screenshotListener != null) {
                    holder.screenshotListener.onScreenshotReady(bitmap);
                }
            }
        });
    }

    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double degreesPerPixel = 360 / (TILE * Math.pow(2, zoom));
        double x = viewWidth() / 2.0 + (coordinate.getLongitude() - center.getLongitude()) / degreesPerPixel;
        double y = viewHeight() / 2.0 - (coordinate.getLatitude() - center.getLatitude())
                / (degreesPerPixel * Math.cos(Math.toRadians(center.getLatitude())));
        return new SKScreenPoint((float) x, (float) y);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shownMapView = new WeakReference<>(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (holder == null) {
            return false;
        }
        SKScreenPoint point = new SKScreenPoint(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                panning = false;
                if (holder.actionListener != null) {
                    holder.actionListener.onMapActionDown(point);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    if (mapSettings.isMapRotationEnabled() && holder.panListener != null) {
                        holder.panListener.onRotateMap();
                    }
                } else if (mapSettings.isMapPanningEnabled()
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    panning = true;
                    if (holder.panListener != null) {
                        holder.panListener.onActionPan();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (holder.actionListener != null) {
                    holder.actionListener.onMapActionUp(point);
                }
                float compassSize = 48 * getResources().getDisplayMetrics().density;
                if (!panning && mapSettings.isCompassShown() && holder.compassListener != null
                        && event.getX() >= getWidth() - compassSize && event.getY() <= compassSize) {
                    holder.compassListener.onCompassSelected();
                } else if (!panning) {
                    SKAnnotation tapped = annotationAt(event.getX(), event.getY());
                    if (tapped != null && holder.annotationListener != null) {
                        holder.annotationListener.onAnnotationSelected(tapped);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** The annotation nearest to the point, within 24 dp. */
    private SKAnnotation annotationAt(float x, float y) {
        double best = 24 * getResources().getDisplayMetrics().density;
        SKAnnotation found = null;
        for (SKAnnotation annotation : annotations.values()) {
            if (annotation.getLocation() == null) {
                continue;
            }
            SKScreenPoint p = coordinateToPoint(annotation.getLocation());
            double distance = Math.hypot(p.getX() - x, p.getY() - y);
            if (distance <= best) {
                best = distance;
                found = annotation;
            }
        }
        return found;
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : (int) TILE;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : (int) TILE;
    }
}
