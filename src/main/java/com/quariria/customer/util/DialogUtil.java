/*
 * Shows short toasts, one non-cancelable progress dialog, a confirm dialog with up to three
 * buttons, and a list picker, and passes button and item choices to listener callbacks. The
 * progress dialog lives in one static field, so showProgress and dismissProgress act on the dialog
 * shown last. Calling showProgress first closes any dialog still showing. Confirm and list dialogs
 * are built fresh on each call and keep no state between calls.
 */
package com.quariria.customer.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.callback.ProgressListener;

/**
 * 对话框，Toast；
 */
public class DialogUtil {

    /**
     * Holds the dialog from the latest showProgress call. It is reset to null only after a showing
     * dialog is dismissed.
     */
    private static ProgressDialog progressDialog;

    /**
     * 显示toast；
     *
     * @param context 上下文
     * @param msg     显示信息
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示进度dialog;
     *
     * @param context  上下文
     * @param progress 显示信息；
     */
    public static void showProgress(Context context, String progress) {
        // Closing the earlier dialog first keeps it from staying on screen once the field points
        // at the new one.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(progress);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * 关闭进度dialog;
     */
    public static void dismissProgress() {
        // A dialog that is no longer showing stays in the field untouched until the next
        // showProgress call replaces it.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 显示确认对话框；
     *
     * @param context       上下文
     * @param title         标题；
     * @param msg           信息
     * @param positiveBtn   积极按钮
     * @param neutralBtn    中性按钮；
     * @param negativeBtn   消极按钮；
     * @param loadListener  按钮点击回调；
     */
    public static void showConfirmDialog(Context context, String title, String msg, String positiveBtn,
                                         String neutralBtn, String negativeBtn, final LoadListener loadListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The positive button is always added and calls onStart. Back presses and outside touches
        // cannot close this dialog, so the user must press one of its buttons.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveBtn, (dialog, which) -> {
                    dialog.dismiss();
                    if (loadListener != null) {
                        loadListener.onStart();
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // Neutral and negative buttons appear only for non-empty labels, calling onComplete and
        // onReset respectively. Every button dismisses the dialog before calling back, and with a
        // null listener a button just closes it.
        if (!TextUtils.isEmpty(neutralBtn)) {
            builder.setNeutralButton(neutralBtn, (dialog, which) -> {
                dialog.dismiss();
                if (loadListener != null) {
                    loadListener.onComplete();
                }
            });
        }
        if (!TextUtils.isEmpty(negativeBtn)) {
            builder.setNegativeButton(negativeBtn, (dialog, which) -> {
                dialog.dismiss();
                if (loadListener != null) {
                    loadListener.onReset();
                }
            });
        }
        builder.show();
    }

    /**
     * 显示列表对话框
     * @param context           上下文
     * @param title             标题
     * @param items             列表数组项
     * @param cancelable        是否可取消
     * @param progressListener  列表项点击回调；
     */
    public static void showListDialog(Context context, String title, String[] items,
                                      boolean cancelable, final ProgressListener progressListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the zero-based index into items. progressListener is called
                        // directly here, so it must be non-null.
                        progressListener.onProgress(which);
                    }
                })
                .setCancelable(cancelable);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
