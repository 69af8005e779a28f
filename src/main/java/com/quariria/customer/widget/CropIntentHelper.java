/*
 * Turns a picked or shot photo into the image a screen reports. The screen starts the album or
 * camera intent itself and passes each onActivityResult here. The photo is read into a per-tag
 * file; with cropping on, a crop activity is started through the callback and the method returns.
 * The crop's result comes back as REQUEST_CROP, is read from the crop file, and is then reported
 * and optionally compressed. The callback is cast to Context, so it must be an Activity or other
 * Context.
 */
package com.quariria.customer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.ImageCompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds the album and camera intents (request codes 127 and 128), then crops (129) and compresses
 * the picked photo and reports it to the CropCallback. Files go to the app's external "image"
 * directory, named after the config's tag.
 */
public class CropIntentHelper {

    public static final int REQUEST_ALBUM = 127;
    public static final int REQUEST_CAMERA = 128;
    public static final int REQUEST_CROP = 129;

    public static Intent buildGalleryIntent(CropConfig config) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static Intent buildCameraIntent(CropConfig config) {
        // The cast throws ClassCastException when the config's callback is not a Context.
        Context context = (Context) config.getCallback();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight to tag_camera.jpg. handleActivityResult reads that file back,
        // so the tag passed there must equal this config's tag.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(context, file(context, config.getTag(), "camera")));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Takes every activity result first; results of other request codes are left alone.
     */
    public static void handleActivityResult(CropCallback callback, int requestCode, int resultCode, Intent data, String tag) {
        // Results of other request codes return without touching the callback, leaving them to the
        // screen.
        if (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA && requestCode != REQUEST_CROP) {
            return;
        }
        // Any non-OK result, a backed-out crop included, is reported as onCancel.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        Context context = (Context) callback;
        CropConfig config = callback.getCropConfig();
        try {
            File picked;
            if (requestCode == REQUEST_CROP) {
                picked = file(context, tag, "crop");
            } else if (requestCode == REQUEST_CAMERA) {
                picked = file(context, tag, "camera");
            } else {
                // The album answers with a content uri; a copy of its bytes is what gets cropped.
                picked = file(context, tag, "album");
                // A result without an intent or uri throws here and ends in onCropFailed.
                copy(context, data.getData(), picked);
            }
            // The REQUEST_CROP test keeps an already cropped photo from being sent to crop again.
            if (requestCode != REQUEST_CROP && config.cropEnabled) {
                Intent crop = new Intent("com.android.camera.action.CROP");
                crop.setDataAndType(shareUri(context, picked), "image/*");
                crop.putExtra("crop", "true");
                crop.putExtra("outputX", config.outputWidth);
                crop.putExtra("outputY", config.outputHeight);
                // The crop writes to tag_crop.jpg, the file the REQUEST_CROP branch above reads
                // back.
                crop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file(context, tag, "crop")));
                crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Nothing is reported yet; the rest of the flow waits for the crop's own result.
                callback.startCropActivity(crop, REQUEST_CROP);
                return;
            }
            Uri uri = Uri.fromFile(picked);
            // onCropUriReady always receives the uncompressed file, even when compression follows.
            callback.onCropUriReady(uri);
            if (config.compressEnabled) {
                Uri compressed = Uri.fromFile(file(context, tag, "compress"));
                // The compressed copy goes to its own tag_compress.jpg, leaving the cropped file
                // intact.
                ImageCompressor.compressImage(config, uri, compressed);
                uri = compressed;
            }
            callback.onPhotoSelected(uri);
        } catch (Exception e) {
            // Any exception, such as an I/O or compression error, is reported with its message,
            // which may be null.
            callback.onCropFailed(e.getMessage());
        }
    }

    private static File file(Context context, String tag, String step) {
        // For example, tag "avatar" and step "crop" give avatar_crop.jpg. Each new pick in the
        // same slot overwrites the previous file.
        return new File(FileUtil.getExternalDirectory(context, "image"), tag + "_" + step + ".jpg");
    }

    private static Uri shareUri(Context context, File file) {
        // From API 24 the file is shared as a content uri under the package name plus
        // ".fileprovider"; earlier versions get a plain file uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    private static void copy(Context context, Uri source, File target) throws Exception {
        // Try-with-resources closes both streams, also when a read or write fails.
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
