// Stand-in for the maps SDK's callout bubble (SDK not served): a FrameLayout inside SKMapViewHolder
// with a left image and a custom view, shown above a map coordinate (placed with the map view's
// projection) or hidden.
package com.zentatec.ngx.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentatec.ngx.SKCoordinate;

public class SKCalloutView extends FrameLayout {
    private final SKMapSurfaceView mapView;
    private final LinearLayout content;
    private final ImageView leftImage;
    private View customView;
    private float verticalOffset;
    private SKCoordinate location;

    SKCalloutView(Context context, SKMapSurfaceView mapView) {
        super(context);
        this.mapView = mapView;
        content = new LinearLayout(context);
        leftImage = new ImageView(context);
        content.addView(leftImage);
        addView(content);
        setVisibility(GONE);
    }

    public void setLeftImage(Drawable drawable) {
        leftImage.setImageDrawable(drawable);
    }

    public void setCustomView(View view) {
        if (customView != null) {
            content.removeView(customView);
        }
        customView = view;
        content.addView(view);
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public void showAtLocation(SKCoordinate location, boolean animated) {
        this.location = location;
        SKScreenPoint point = mapView.coordinateToPoint(location);
        setX(point.getX() - getWidth() / 2f);
        setY(point.getY() - getHeight() - verticalOffset);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public SKCoordinate getLocation() {
        return location;
    }
}
