package com.quariria.customer.callback;

/**
 * Result of a walking route search: the route's distance and duration, or why no route was found.
 */
public interface WalkRouteListener {
    void onRouteFailed(String message);
    void onRouteFound(String distance, String duration);
}
