/*
 * Checks the server for a newer app version and downloads an APK with progress reporting and an
 * install prompt. checkAppUpdate follows the shared presenter steps and maps the token_invalid
 * error code to onLoginExpired. downloadApk uses xUtils to fetch the file into a timestamp-named
 * path under the app's apk directory. It turns percentage updates into increments for the view's
 * progress bar by way of the progress field, asks the user whether to install on success, and
 * hides the download dialog when the request ends.
 */
package com.quariria.customer.presenter;

import java.io.File;

import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.ClickUtils;
import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.AppUpdateView;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppUpdatePresenter extends BasePresenter<AppUpdateView> {
    /**
     * Last whole percentage already reported to the view; it is reset at the start of each
     * download and raised only by onLoading.
     */
    private int progress;

    /**
     * 检查版本更新
     */
    public void checkAppUpdate() {
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetAppNewVerModel")
                .addBodyParameter("appId", "8001")
                .addBodyParameter("sysType", "2")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // A token_invalid code goes to onLoginExpired instead of a toast; any
                        // other code shows the server message.
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject obj) {
                        getView().onAppVersionLoaded(obj);
                    }

                    @Override
                    public void onFailure(String message) {
                        getView().showToast(message);
                    }
                });
    }

    /**
     * 下载新版本
     * @param downloadUrl
     */
    public void downloadApk(String downloadUrl) {
        // Reset first; otherwise a second download would add no progress until it passed the
        // previous run's percentage.
        progress = 0;
        // A millisecond timestamp gives each download its own file name, and the final path is
        // captured for the install step.
        final String apkPath = FileUtil.getExternalDirectory(getView().getContext(), "apk") + "/"
                + System.currentTimeMillis() + ".apk";
        RequestParams params = new RequestParams(downloadUrl);
        // Auto-resume lets an interrupted transfer continue into the same save path.
        params.setAutoResume(true);//断点下载
        params.setSaveFilePath(apkPath);

        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
                LogUtil.log("下载apk", "等待下载");
            }

            @Override
            public void onStarted() {
                LogUtil.log("下载apk", "开始下载");
                getView().showDownloadDialog("正在下载");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Percentage of bytes received so far, truncated toward zero: 50 of 200 bytes
                // gives 25.
                int pro = (int) ((current * 100) / total);
                LogUtil.log("下载apk", "正在下载" + pro + "%");
                // The view gets the gain since the last update, not the total. Moving from 25 to
                // 30 adds 5 and sets progress to 30; an equal or lower value adds nothing.
                if (isDownloading && pro > progress) {
                    getView().addDownloadProgress(pro - progress);
                    progress = pro;
                }
            }

            @Override
            public void onSuccess(File result) {
                getView().showDialog("提示", "下载完成,是否安装?", "安装", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        // Installs from apkPath, the same path the download was saved to.
                        ClickUtils.installApk(getView().getContext(), apkPath);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                LogUtil.log("下载apk", "下载失败");
                getView().showToast("下载失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.log("下载apk", "下载取消");
            }

            @Override
            public void onFinished() {
                // Closes the dialog opened in onStarted once the request has ended.
                getView().hideDownloadDialog();
                LogUtil.log("下载apk", "下载完成");
            }
        });
    }
}
