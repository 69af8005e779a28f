/*
 * Handles file-system chores: finding or creating public and app-specific external directories,
 * creating and deleting single files, deleting directory trees, turning a file or content Uri into
 * a path, and copying files byte for byte. The methods share no state. Most report failure through
 * return values (an empty string, null, false or -1) instead of exceptions, while createFile only
 * logs its failure.
 */
package com.quariria.customer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件；
 */
public class FileUtil {

    /**
     * 获取公共目录或创建公共目录(外部存储)；
     *
     * @param dir 目录名称
     * @return 返回结果的目录路径
     */
    public static String getPublicDirectory(String dir) {
        String result = "";
        // 获得外部存储目录（.../内部存储/dir）；
        File directory = Environment.getExternalStoragePublicDirectory(dir);
        // An empty result means the directory neither existed nor could be created.
        if (directory.exists()) {
            result = directory.getAbsolutePath();
        } else if (directory.mkdirs()) {
            result = directory.getAbsolutePath();
        }
        return result;
    }

    /**
     * 删除文件和文件夹；
     *
     * @param directory 根据目录
     * @return 返回true表示目录删除成功
     */
    public static boolean deleteDirectory(File directory) {
        //判断是否是文件夹；
        if ((directory != null) && (directory.exists()) && (directory.isDirectory())) {
            //获得文件列表
            File files[] = directory.listFiles();
            // listFiles returns null on an I/O error, and the directory is then left in place.
            if (files == null) {
                return false;
            }
            // Failures to delete single children are ignored here. They show only as a false
            // result from the final delete, because a directory that still has entries cannot be
            // removed.
            for (File file : files) {
                if (file.isFile()) {
                    // 如果是文件则直接删除
                    file.delete();
                } else if (file.isDirectory()) {
                    // 如果是文件夹，递归删除此文件夹（会删除文件）；
                    deleteDirectory(file);
                }
            }
            // 删除目录
            return directory.delete();
        }
        // Nothing to delete counts as success: a null argument, a missing path or a plain file all
        // return true, and nothing is removed.
        return true;
    }

    /**
     * 创建文件（如果不存在会创建）；
     *
     * @param dir      文件所在的目录；如：...../媒体/dir1；
     * @param fileName 文件名称；
     * @return 返回文件的路径，如：...../媒体/dir/fileName
     */
    public static String createFile(String dir, String fileName) {
        // For example, "/a" and "b.txt" give "/a/b.txt". This path is returned even when creation
        // failed.
        String filePath = dir + "/" + fileName;
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                //.../dir1/fileName
                file.createNewFile();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return filePath;
    }

    /**
     * 删除文件；
     * @param file 文件
     * @return 返回true表示文件删除成功
     */
    public static boolean deleteFile(File file) {
        if ((file != null) && (file.exists()) && (file.isFile())) {
            return file.delete();
        }
        // A null, missing or non-file argument returns true without deleting anything.
        return true;
    }

    /**
     * 获取外部应用程序文件目录；
     * @param context 上下文
     * @param directory 目录名称
     * @return 返回应用程序文件目录路径
     */
    public static String getExternalDirectory(Context context, String directory) {
        String cache = "";
        File file = context.getExternalFilesDir(directory);
        // getExternalFilesDir returns null when shared storage is unavailable, which gives an
        // empty string.
        if (file == null) {
            return cache;
        }
        if (file.exists()) {
            cache = file.getAbsolutePath();
        } else if (file.mkdirs()) {
            cache = file.getAbsolutePath();
        }
        return cache;
    }

    /**
     * 根据Uri获取文件所在路径；
     *
     * @param context 上下文
     * @param uri     文件的Uri
     * @return 返回文件的路径
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String filePath = null;

        String scheme = uri.getScheme();
        // A Uri with no scheme or the file scheme already carries the path. Content Uris are
        // resolved through the DATA column, and any other scheme yields null.
        if (scheme == null) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // getColumnIndex returns -1 when the provider has no such column, leaving
                    // filePath null.
                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * 复制文件；
     * @param sourcePath 源文件路径
     * @param targetPath 目标文件路径
     * @return 成功返回0，失败返回-1
     */
    public static int copyFile(String sourcePath, String targetPath) {
        // FileOutputStream truncates an existing target. Both streams are closed when the block
        // exits, and any failure returns -1.
        try (//输入流
             InputStream inputStream = new FileInputStream(sourcePath);
             //输出流
             OutputStream outputStream = new FileOutputStream(targetPath)) {
            int byteRead;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, so the loop copies chunks of up to 1024 bytes
            // until then.
            while ((byteRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteRead);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
