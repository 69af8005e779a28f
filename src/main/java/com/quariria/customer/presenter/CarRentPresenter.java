/*
 * Backs the rent screen with calls to the server. It checks for and downloads a new app version,
 * and loads the user profile, balance, real-name status, nearby cars, school regions and car
 * details. It also runs the rent order steps: create, query, lock or unlock, submit to return the
 * car, and pay. Most methods follow one pattern: return if no view is attached, stop when the
 * network type reads 0, optionally show loading, post through a model from ModelFactory, and send
 * the result to a CarRentView callback. Across all server calls except uploadCarLog, the error
 * code token_invalid goes to onLoginExpired. lastPercent is the only state kept between calls.
 */
package com.quariria.customer.presenter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.quariria.customer.callback.RequestCallback;
import com.quariria.customer.model.ModelFactory;
import com.quariria.customer.util.ClickUtils;
import com.quariria.customer.util.FileUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.util.NetworkUtil;
import com.quariria.customer.view.CarRentView;

public class CarRentPresenter extends BasePresenter<CarRentView> {

    /**
     * 检查app新版本
     */
    public void checkAppUpdate() {
        // Asks the server for the newest version; the version JSON goes to onAppVersionLoaded
        // unparsed.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // Loading is shown before the post and hidden in onStart rather than in the result
        // callbacks, so how long the indicator lasts depends on when the model invokes onStart.
        getView().showLoading();
        // appId and sysType are fixed values, sent as strings.
        ModelFactory.create("com.quariria.customer.model.GetAppNewVerModel").addBodyParameter("appId", "8001").addBodyParameter("sysType", "2").requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject version) {
                getView().onAppVersionLoaded(version);
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            // Errors other than token_invalid are dropped without a toast here, while onFailure
            // does show its message.
            @Override
            public void onError(String code, String msg) {
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
            }
        });
    }

    /**
     * The last whole percent reported to the view. downloadApk resets it to 0 and onLoading only
     * raises it, so the view gets increments, not absolute values.
     */
    private int lastPercent;

    /**
     * 下载最新版本apk
     *
     * @param downloadUrl
     */
    public void downloadApk(String downloadUrl) {
        // Downloads the APK with xUtils into a file under the app's apk directory named after the
        // current millisecond time, shows a progress dialog and installs the file on success.
        // Unlike the other methods, it does no attached-view or network check. The reset must come
        // before the request so progress from an earlier download is not carried over.
        this.lastPercent = 0;
        String savePath = FileUtil.getExternalDirectory(getView().getContext(), "apk") + "/" + System.currentTimeMillis() + ".apk";
        RequestParams params = new RequestParams(downloadUrl);
        // Auto-resume lets xUtils continue a partial download. The save path is fixed before the
        // request, so onSuccess installs from the same path.
        params.setAutoResume(true);
        params.setSaveFilePath(savePath);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
                LogUtil.log("下载apk", "等待下载");
            }

            @Override
            public void onStarted() {
                LogUtil.log("下载apk", "开始下载");
                // The dialog opens only once xUtils reports the transfer has started, not when the
                // request is queued.
                getView().showDownloadDialog("正在下载");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // The multiply happens in long arithmetic before the cast, e.g. current 4,500,000
                // of total 9,000,000 gives 450,000,000 / 9,000,000 = 50.
                int percent = (int) (current * 100 / total);
                LogUtil.log("下载apk", "正在下载" + percent + "%");
                if (isDownloading) {
                    // Only forward steps are sent. If lastPercent is 30 and percent is 35, the
                    // view gets 5 and lastPercent becomes 35; a repeated or lower value sends
                    // nothing.
                    if (percent > lastPercent) {
                        getView().addDownloadProgress(percent - lastPercent);
                        lastPercent = percent;
                    }
                }
            }

            @Override
            public void onSuccess(File result) {
                // Installs from the savePath captured when the request was built, not from the
                // returned File.
                ClickUtils.installApk(getView().getContext(), savePath);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The error is logged and the user gets a toast; the dialog itself is closed in
                // onFinished.
                ThrowableExtension.printStackTrace(ex);
                LogUtil.log("下载apk", "下载失败");
                getView().showToast("下载失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtil.log("下载apk", "下载取消");
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after the final callback, so the dialog is closed after
                // success, error and cancel alike.
                getView().hideDownloadDialog();
                LogUtil.log("下载apk", "下载完成");
            }
        });
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo(final boolean withFlag) {
        // Loads the user profile. withFlag is not sent to the server; it is passed back with the
        // result so onUserInfoLoaded can branch on it.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            // Offline, the refresh indicator is closed as well as the toast being shown, so a
            // pull-to-refresh that called this does not stay open.
            getView().onRefreshFinished();
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetUserInfoModel").requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject user) {
                getView().onUserInfoLoaded(user, withFlag);
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            @Override
            public void onError(String code, String msg) {
                // Refresh is ended on both error paths, here and in onFailure. On success only
                // onUserInfoLoaded is called, so ending refresh is left to the view.
                getView().onRefreshFinished();
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
                getView().onRefreshFinished();
            }
        });
    }

    /**
     * 请求接口，查询用户余额
     */
    public void getDeposit() {
        // Posts with no body parameters and passes the balance JSON to onDepositLoaded.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetDepositNowModel").requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                getView().onDepositLoaded(jsonObject);
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            @Override
            public void onError(String code, String msg) {
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
            }
        });
    }

    /**
     * 请求网络，获取用户实名认证状态
     */
    public void getUserRealInfo() {
        // Posts with no body parameters and passes the real-name status JSON to
        // onUserRealInfoLoaded.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.GetUserRealInfoModel").requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                getView().onUserRealInfoLoaded(jsonObject);
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            @Override
            public void onError(String code, String msg) {
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
            }
        });
    }

    /**
     * 获取该经纬度上的电动车列表
     */
    public void getCarListByCoord(double lng, double lat) {
        // Loads cars near a point. No loading dialog is shown; only the refresh indicator is used,
        // and it is closed in onStart.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().onRefreshFinished();
            getView().showToast("请先打开网络");
            return;
        }
        // Coordinates are sent as Java double strings, e.g. 113.5 becomes "113.5", together with a
        // fixed radius value. The reply is a JSON array that goes straight to onCarListLoaded.
        ModelFactory.create("com.quariria.customer.model.GetCarListByCoordModel")
                .addBodyParameter("lng", lng + "")
                .addBodyParameter("lat", lat + "")
                .addBodyParameter("radius", "1")
                .requestPost(new RequestCallback<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray array) {
                        getView().onCarListLoaded(array);
                    }

                    @Override
                    public void onStart() {
                        getView().onRefreshFinished();
                    }

                    @Override
                    public void onError(String code, String msg) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(msg);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        getView().showToast(msg);
                    }
                });
    }

    /**
     * 获取学校的区域列表
     */
    public void getSchoolRegionList(int schoolId, final boolean withFlag) {
        // Loads the regions of a school and returns them with withFlag, which is not sent to the
        // server.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // A schoolId of 0 ends the call with no request and no message. This check comes after the
        // network check, so being offline with id 0 still shows the toast.
        if (schoolId == 0) {
            return;
        }
        ModelFactory.create("com.quariria.customer.model.GetSchoolRegionListModel").addBodyParameter("schoolId", schoolId + "").requestPost(new RequestCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray array) {
                getView().onSchoolRegionsLoaded(array, withFlag);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(String code, String msg) {
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
            }
        });
    }

    /**
     * 获取车辆信息
     */
    public void getCarInfo(String carNum, final int rentPriceFlag, final int type) {
        // type picks the loading UI and the error reporting. 4 shows no loading and keeps error
        // messages from the user, 5 shows a returning-car message, and any other value shows the
        // default loading. type is handed back to onCarInfoLoaded; rentPriceFlag is only sent to
        // the server.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().onRefreshFinished();
            getView().showToast("请先打开网络");
            return;
        }
        switch (type) {
            case 4:
                break;
            case 5:
                getView().showLoading("还车中");
                break;
            default:
                getView().showLoading();
                break;
        }
        ModelFactory.create("com.quariria.customer.model.GetCarInfoModel")
                .addBodyParameter("carNum", carNum)
                .addBodyParameter("rentPriceFlag", rentPriceFlag + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject map) {
                        getView().onCarInfoLoaded(map, type);
                    }

                    // Nothing in this callback ends loading or refresh on success, so that is left
                    // to onCarInfoLoaded.
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(String code, String msg) {
                        // Loading and refresh end on every error, even for type 4, which showed no
                        // loading; for type 4 only the toast is held back.
                        getView().hideLoading();
                        getView().onRefreshFinished();
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            // type 4 requests stay silent on errors
                            if (type != 4) {
                                getView().showToast(msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // On failure, type 4 skips every UI call, including hideLoading and
                        // onRefreshFinished. Other types end both and show the message.
                        if (type != 4) {
                            getView().hideLoading();
                            getView().onRefreshFinished();
                            getView().showToast(msg);
                        }
                    }
                });
    }

    /**
     * 语音命令查找车辆
     */
    public void findCarByVoice(String carNum) {
        // Sends a command to locate carNum. Success only confirms with a toast; the reply body is
        // not read.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.VoiceFindCarModel").addBodyParameter("carNum", carNum).requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                getView().showToast("发送命令成功");
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            @Override
            public void onError(String code, String msg) {
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
            }
        });
    }

    /**
     * 生成租车订单
     *
     * @param carNum 电单车编号
     */
    public void createRentOrder(String carNum) {
        // Creates an order for carNum and passes the order JSON to onRentOrderLoaded, the same
        // callback queryRentOrder uses, so the view treats a new order and a looked-up order
        // alike.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.CreateRentOrderModel").addBodyParameter("carNum", carNum).requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                getView().onRentOrderLoaded(object);
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            @Override
            public void onError(String code, String msg) {
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
            }
        });
    }

    /**
     * 查询租车订单信息
     */
    public void queryRentOrder(String orderNum) {
        // Looks up an order by number. Offline and error paths also close the refresh indicator,
        // which may be pending from a pull-to-refresh.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().onRefreshFinished();
            getView().showToast("请先打开网络");
            return;
        }
        getView().showLoading();
        ModelFactory.create("com.quariria.customer.model.QueryRentOrderModel").addBodyParameter("orderNum", orderNum).requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                getView().onRentOrderLoaded(object);
            }

            @Override
            public void onStart() {
                getView().hideLoading();
            }

            @Override
            public void onError(String code, String msg) {
                getView().onRefreshFinished();
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().onRefreshFinished();
                getView().showToast(msg);
            }
        });
    }

    /**
     * 远程开关锁车
     */
    public void operCarByGPS(String carNum, int command) {
        // command decides both the operType sent and the UI. 0 and 1 are sent as-is with an unlock
        // or temporary-lock message. 2 and 3 send 1, and 4 sends 0, with no loading shown. Any
        // other value is sent as-is with the default loading. For example, command 3 posts
        // operType "1" with no dialog.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        final int operType;
        switch (command) {
            case 0:
                operType = command;
                getView().showLoading("解锁中");
                break;
            case 1:
                operType = command;
                getView().showLoading("临时锁车中");
                break;
            case 2:
            case 3:
                operType = 1;
                break;
            case 4:
                operType = 0;
                break;
            default:
                operType = command;
                getView().showLoading();
                break;
        }
        ModelFactory.create("com.quariria.customer.model.OperCarByGPSModel").addBodyParameter("carNum",
                carNum).addBodyParameter("operType", operType + "").requestPost(new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The original command, not operType, chooses the success handling, so commands 1,
                // 2 and 3 all send operType 1 but are handled differently here.
                switch (command) {
                    case 0:
                    case 1:
                        // For 0 and 1, the xUtils task handler notifies the view and hides loading
                        // after a 3000 ms delay, so the unlock or lock message stays up three
                        // seconds after the server replies.
                        x.task().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getView().onCarOperated(command);
                                getView().hideLoading();
                            }
                        }, 3000);
                        break;
                    case 2:
                    case 3:
                        // Commands 2 and 3 notify the view at once with the original command
                        // value, e.g. onCarOperated(3).
                        getView().onCarOperated(command);
                        break;
                    // Command 4, and values outside 0 to 4, end here with no view call.
                    case 4:
                        break;
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onError(String code, String msg) {
                // Every error hides loading, including for commands 2, 3 and 4, which never showed
                // it.
                getView().hideLoading();
                if (code.equals("token_invalid")) {
                    getView().onLoginExpired();
                } else {
                    getView().showToast(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                getView().showToast(msg);
                getView().hideLoading();
            }
        });
    }

    /**
     * 提交租车订单，还车
     */
    public void submitRentOrder(String orderNum, double carLng, double carLat, double userLng, double userLat, int userCoordFlag) {
        // Returns the car by posting the order number, car and user coordinates, and
        // userCoordFlag. This method shows no loading itself, but onStart still hides loading and
        // ends refresh, which closes any indicator the caller opened.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        ModelFactory.create("com.quariria.customer.model.SubmitRentOrderModel")
                .addBodyParameter("orderNum", orderNum)
                .addBodyParameter("userCoordFlag", userCoordFlag + "")
                .addBodyParameter("carLng", carLng + "")
                .addBodyParameter("carLat", carLat + "")
                .addBodyParameter("userLng", userLng + "")
                .addBodyParameter("userLat", userLat + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // The reply body is not read; the view only learns that the submit
                        // succeeded.
                        getView().onRentOrderSubmitted();
                    }

                    @Override
                    public void onStart() {
                        getView().hideLoading();
                        getView().onRefreshFinished();
                    }

                    @Override
                    public void onError(String code, String msg) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            // Code fail with exactly this server message is the out-of-return-area
                            // case and goes to onOutOfReturnArea instead of a toast. Any other
                            // wording, even with code fail, is shown as a toast.
                            if (code.equals("fail") && msg.equals("电单车不在还车区域！")) {
                                getView().onOutOfReturnArea();
                            } else {
                                getView().showToast(msg);
                            }

                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        getView().showToast(msg);
                    }
                });
    }

    /**
     * 支付租车订单
     */
    public void payRentOrder(String orderNum, final int payType, String carCouponId) {
        // Pays an order. The reply is typed String rather than JSON and reaches onRentOrderPaid
        // unparsed, together with payType. No loading is shown here, though onStart hides it.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            getView().showToast("请先打开网络");
            return;
        }
        // The carCouponId argument is posted under the field name userCouponId.
        ModelFactory.create("com.quariria.customer.model.PayRentOrderModel").addBodyParameter("orderNum", orderNum)
                .addBodyParameter("payType", payType + "")
                .addBodyParameter("userCouponId", carCouponId)
                .requestPost(new RequestCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        getView().onRentOrderPaid(s, payType);
                    }

                    @Override
                    public void onStart() {
                        getView().hideLoading();
                    }

                    @Override
                    public void onError(String code, String msg) {
                        if (code.equals("token_invalid")) {
                            getView().onLoginExpired();
                        } else {
                            getView().showToast(msg);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        getView().showToast(msg);
                    }
                });
    }

    /**
     * 上传车辆操作日志
     */
    public void uploadCarLog(String carNum, int operType) {
        // Reports a car operation as fire-and-forget. Offline, it returns without a toast, and
        // every callback is empty, so the view never hears the outcome.
        if (!isViewAttached()) return;
        if (NetworkUtil.getNetworkType(getView().getContext()) == 0) {
            return;
        }
        ModelFactory.create("com.quariria.customer.model.UploadCarLogByBtOperModel")
                .addBodyParameter("carNum", carNum)
                .addBodyParameter("operType", operType + "")
                .requestPost(new RequestCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject s) {
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailure(String msg) {
                    }

                    @Override
                    public void onError(String code, String msg) {
                    }
                });
    }
}
