package com.ebanx.swipebtn;

/**
 * Stand-in for swipe-button's OnActiveListener (not served by any registry): told when a swipe
 * goes across the button.
 */
public interface OnActiveListener {

    void onActive();
}
