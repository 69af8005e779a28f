package com.quariria.customer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quariria.customer.R;
import com.quariria.customer.bean.UserInfo;
import com.quariria.customer.broadcast.UserBroadcastReceiver;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.Refreshable;
import com.quariria.customer.config.App;
import com.quariria.customer.view.BaseView;

import org.xutils.x;

/**
 * Base of the screens: injects the xUtils-annotated views, fills the title bar, shows toasts,
 * loading and dialogs, and holds the shared preferences and the user session.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView {

    protected String tag = getClass().getSimpleName();
    protected SharedPreferences preferences;
    /**
     * editor and preferencesEditor are the app's one editor, the same one the models and UserInfo
     * write through.
     */
    protected SharedPreferences.Editor editor;
    protected SharedPreferences.Editor preferencesEditor;

    private ProgressDialog loadingDialog;
    private ProgressDialog progressDialog;
    private UserBroadcastReceiver userReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = App.getInstance().getPreferences();
        editor = App.getInstance().getPreferencesEditor();
        preferencesEditor = editor;
        x.view().inject(this);
    }

    /**
     * Each time the screen shows, it is redrawn from the session.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        hideDownloadDialog();
        super.onDestroy();
    }

    public void initTitle(String title) {
        initTitle(title, null, null, null);
    }

    /**
     * The back arrow goes back as the back key does; the right text (with its optional icon) runs onRight.
     */
    public void initTitle(String title, String rightText, Drawable rightIcon, final Refreshable onRight) {
        TextView titleText = findViewById(R.id.tv_title);
        if (titleText != null) {
            titleText.setText(title);
        }
        View back = findViewById(R.id.iv_title_back);
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
        TextView rightView = findViewById(R.id.tv_title_right);
        if (rightView != null && onRight != null) {
            rightView.setVisibility(View.VISIBLE);
            rightView.setText(rightText);
            rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
            rightView.setOnClickListener(v -> onRight.refresh());
        }
    }

    /**
     * Screens with a handler get it told, by message 3, when a push has refreshed the user.
     */
    public void setHandler(Handler handler) {
        releaseHandler();
        userReceiver = new UserBroadcastReceiver(handler);
        registerReceiver(userReceiver, new IntentFilter("UPDATE_USER"));
    }

    public void releaseHandler() {
        if (userReceiver != null) {
            unregisterReceiver(userReceiver);
            userReceiver = null;
        }
    }

    @Override
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void showLoading() {
        showLoading("加载中");
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * A cancel text that is empty gives a dialog with the one button.
     */
    @Override
    public void showDialog(String title, String msg, String ok, String cancel, DialogListener listener) {
        showDialog(title, msg, ok, cancel, false, listener);
    }

    /**
     * cancelable lets the user close the dialog without choosing either button.
     */
    @Override
    public void showDialog(String title, String msg, String ok, String cancel, boolean cancelable, final DialogListener listener) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(ok, (DialogInterface dialog, int which) -> listener.onConfirm());
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, (DialogInterface dialog, int which) -> listener.onCancel());
        }
        builder.show();
    }

    @Override
    public void showDialog(String title, String msg, DialogListener listener) {
        showDialog(title, msg, "确定", "", listener);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Download progress: percent is the number of percent points gained since the last call.
     */
    @Override
    public void addDownloadProgress(int percent) {
        if (progressDialog != null) {
            progressDialog.incrementProgressBy(percent);
        }
    }

    /**
     * Opens the download progress dialog with msg as its text.
     */
    @Override
    public void showDownloadDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
        }
        progressDialog.setMessage(msg);
        progressDialog.setProgress(0);
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Closes the download progress dialog.
     */
    @Override
    public void hideDownloadDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The token is no longer valid (or the user logged out): the session is cleared and the log-in
     * screen replaces every open screen.
     */
    @Override
    public void onLoginExpired() {
        UserInfo session = getRequestManager();
        session.setLoginToken("");
        session.setUserId("");
        editor.remove("user").apply();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Redraws the screen from the session; screens that show session data override it.
     */
    @Override
    public void refreshView() {
    }

    @Override
    public UserInfo getRequestManager() {
        return App.getInstance().getUserSession();
    }
}
