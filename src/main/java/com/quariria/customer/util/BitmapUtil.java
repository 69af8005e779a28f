/*
 * Decodes the image file at a path into a Bitmap, using try-with-resources to close the stream.
 */
package com.quariria.customer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 位图工具；
 */
public class BitmapUtil {

    public static Bitmap decodeFile(String path){
        Bitmap bitmap = null;
        try(FileInputStream fileInputStream = new FileInputStream(path)){
            bitmap = BitmapFactory.decodeStream(fileInputStream);
        }catch (IOException e){
            // An I/O failure is only logged, and null is returned. decodeStream also yields null
            // for a file it cannot decode.
            ThrowableExtension.printStackTrace(e);
        }
        return bitmap;
    }
}
