/*
 * Shrinks a source image file toward the output size in a CropConfig and writes it as JPEG to a
 * destination file. compressImage first decodes only the bounds, then passes them, with the
 * smaller output side and the output pixel count, to calculateInSampleSize. That method rounds the
 * raw factor from computeSampleRatio, and the image is then decoded again with it. Both Uris are
 * read through getPath, so they must name local files.
 */
package com.quariria.customer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quariria.customer.widget.CropConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩；
 */
public class ImageCompressor {

    /**
     * 根据参数压缩大小；
     * @param cropConfig 参数
     * @param sourceImageUri 资源
     * @param destImageUri 目标
     * @throws IOException 源图无法解析或目标无法写入
     */
    public static void compressImage(CropConfig cropConfig, Uri sourceImageUri, Uri destImageUri) throws IOException {
        Bitmap bitmap = null;
        FileOutputStream fileOutputStream = null;
        try{
            // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(sourceImageUri.getPath(), options);
            // 计算inSampleSize值
            options.inSampleSize = calculateInSampleSize(options,
                    cropConfig.outputWidth > cropConfig.outputHeight ? cropConfig.outputHeight : cropConfig.outputWidth,
                    cropConfig.outputWidth * cropConfig.outputHeight);
            // 使用获取到的inSampleSize值再次解析图片
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(sourceImageUri.getPath(), options);
            File destFile = new File(destImageUri.getPath());
            if(!destFile.exists()){
                destFile.createNewFile();
            }
            // 输出到文件；
            fileOutputStream = new FileOutputStream(destFile);
            // If decoding failed, the bitmap is null and this call throws. The catch wraps that,
            // like every other failure, as an IOException.
            bitmap.compress(Bitmap.CompressFormat.JPEG, cropConfig.quality, fileOutputStream);
        }catch (Exception e){
            throw new IOException(e);
        }finally {
            // The bitmap is recycled and the stream closed whether compression succeeded or not. A
            // close failure is ignored.
            if(bitmap != null){
                bitmap.recycle();
            }
            if(fileOutputStream != null){
                try{
                    fileOutputStream.close();
                }catch (IOException e){

                }
            }
        }
    }

    /**
     * 计算采样率；
     * 如果minSideLength和maxPixels都是-1，会直接返回1，即不进行采样；
     *
     * @param minSideLength 最短边长度（-1表示忽略）
     * @param maxPixels     最大像素数（-1表示忽略）
     * @return the sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxPixels) {
        final int ratio = computeSampleRatio(options, minSideLength, maxPixels);
        // 只能是2的幂；
        if(ratio <= 8){
            int sampleSize = 1;
            while (sampleSize < ratio) {
                sampleSize <<= 1;
            }
            return sampleSize;
        }
        // 8的整数倍；
        return (ratio + 7) / 8 * 8;
    }

    private static int computeSampleRatio(BitmapFactory.Options options, int minSideLength, int maxPixels) {
        final double widthPx = options.outWidth;
        final double heightPx = options.outHeight;

        // 按像素数得到的下限
        final int areaCeil;
        if(maxPixels == -1){
            areaCeil = 1;
        }else{
            // This is the smallest whole factor per side that keeps the pixel count at or under
            // maxPixels. For example, 4000x3000 with 480000 gives ceil(sqrt(25)) = 5.
            areaCeil = (int) Math.ceil(Math.sqrt(widthPx * heightPx / maxPixels));
        }
        // 按边长得到的上限
        final int widthHeightCeil;
        if(minSideLength == -1){
            widthHeightCeil = 128;
        }else{
            // This is the largest factor that keeps both sides at least minSideLength. For
            // 4000x3000 and 600 it is min(6, 5) = 5.
            widthHeightCeil = (int) Math.min(Math.floor(widthPx / minSideLength), Math.floor(heightPx / minSideLength));
        }
        // When the two bounds conflict, the pixel bound wins. Otherwise the side-based factor is
        // used, unless the side bound is being ignored.
        if(widthHeightCeil < areaCeil){
            return areaCeil;
        }
        if(maxPixels == -1 && minSideLength == -1){
            return 1;
        }
        if(minSideLength == -1){
            return areaCeil;
        }
        return widthHeightCeil;
    }
}
