/*
 * Two no-argument callbacks for a dialog: onConfirm and onCancel.
 */
package com.quariria.customer.callback;

public interface DialogListener {
    void onConfirm();
    void onCancel();
}
