package com.quariria.customer.widget;

import android.content.Intent;
import android.net.Uri;

/**
 * Implemented by the screens that pick a photo through CropIntentHelper. The helper reports each
 * step back here and launches its follow-up activities through startCropActivity, so their results
 * come back to the screen's onActivityResult.
 */
public interface CropCallback {

    CropConfig getCropConfig();

    /**
     * The picked photo after cropping; the original when cropping is off.
     */
    void onCropUriReady(Uri uri);

    /**
     * The final image: the compressed copy when compression is on, otherwise the same uri as
     * onCropUriReady.
     */
    void onPhotoSelected(Uri uri);

    void onCancel();

    void onCropFailed(String message);

    void startCropActivity(Intent intent, int requestCode);
}
