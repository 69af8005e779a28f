/*
 * Two callbacks that each receive a string: onValue and onSelected.
 */
package com.quariria.customer.callback;

public interface ValueListener {
    void onValue(String value);
    void onSelected(String value);
}
