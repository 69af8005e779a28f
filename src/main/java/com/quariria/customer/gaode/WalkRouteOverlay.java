/*
 * Holds a walking path from the AMap route search together with its two ends. addToMap converts
 * every point to a map LatLng and adds one polyline, keeping it so that removeFromMap can take it
 * off the map.
 */
package com.quariria.customer.gaode;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.quariria.customer.R;

/**
 * Draws one walking route on the map: a line from the start through every step of the path to the
 * target.
 */
public class WalkRouteOverlay {

    private final Context context;
    private final AMap aMap;
    private final WalkPath walkPath;
    private final LatLonPoint start;
    private final LatLonPoint target;
    private Polyline polyline;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint target) {
        this.context = context;
        this.aMap = aMap;
        this.walkPath = walkPath;
        this.start = start;
        this.target = target;
    }

    public void addToMap() {
        // The line begins at the given start and ends at the target, with every point of every
        // step in between, in order.
        PolylineOptions options = new PolylineOptions().add(toLatLng(start));
        for (WalkStep step : walkPath.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                options.add(toLatLng(point));
            }
        }
        options.add(toLatLng(target));
        // Width 12 and the mapBlue colour resource set the line's look.
        options.width(12);
        options.color(context.getResources().getColor(R.color.mapBlue));
        polyline = aMap.addPolyline(options);
    }

    public void removeFromMap() {
        // Removing before addToMap, or twice, does nothing.
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    /**
     * Search results use LatLonPoint while the map takes LatLng; only latitude and longitude are
     * copied.
     */
    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
