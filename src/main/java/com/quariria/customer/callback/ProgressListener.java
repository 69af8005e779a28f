package com.quariria.customer.callback;

/**
 * Item callback of DialogUtil.showListDialog: onProgress gets the index of the item chosen.
 */
public interface ProgressListener<T> {

    void onProgress(int progress);
}
