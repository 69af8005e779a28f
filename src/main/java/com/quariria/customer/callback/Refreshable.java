/*
 * A single no-argument refresh hook that callers invoke on implementers.
 */
package com.quariria.customer.callback;

public interface Refreshable {
    void refresh();
}
