/*
 * Runs the rider's home screen: a map of bikes under one bottom sheet whose content follows the
 * state field through five panels (idle, tapped bike, nearby bike, riding, bill payment). Answers
 * from CarRentPresenter arrive as the CarRentView callbacks. User info decides the next step
 * through dispatchUserStatus (deposit, identity check, QR scan, home map or the open order), and
 * car and order answers fill fields that the show*Panel methods copy into views when setState
 * switches panels. Unlock, temporary lock and return go either through server GPS commands,
 * answered in onCarOperated, or over Bluetooth: FastBle GATT writes for bleType 2 and the
 * Rk4103ApiService power commands for bleType 3. A completed return ends in resetRentState and a
 * user info reload. The Handler brings the refresh button and the Alipay result back to the main
 * thread, and onDestroy detaches the presenter and empties the handler's queue.
 */
package com.quariria.customer.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.amap.api.maps.MapView;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;
import com.quariria.customer.R;
import com.quariria.customer.bean.BikeInfo;
import com.quariria.customer.callback.BikeInfoCallback;
import com.quariria.customer.callback.DialogListener;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.callback.WalkRouteListener;
import com.quariria.customer.callback.Refreshable;
import com.quariria.customer.config.App;
import com.quariria.customer.pay.PayResult;
import com.quariria.customer.presenter.CarRentPresenter;
import com.quariria.customer.util.ClickUtils;
import com.quariria.customer.util.DateUtil;
import com.quariria.customer.util.DensityUtil;
import com.quariria.customer.util.DeviceUtil;
import com.quariria.customer.util.DialogUtil;
import com.quariria.customer.util.EncryptUtil;
import com.quariria.customer.util.JsonUtil;
import com.quariria.customer.util.LogUtil;
import com.quariria.customer.util.MapManager;
import com.quariria.customer.view.CarRentView;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.garvatec.ble.toolbox.protocol.Rk4103ApiService;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import rx.android.schedulers.AndroidSchedulers;

/**
 * 首页
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements CarRentView{

    /**
     * Attached in initPresenter before the first request in onCreate. Every server call in this
     * class except the Alipay payment goes through it, and its answers return through the
     * overridden CarRentView methods below.
     */
    private CarRentPresenter presenter = new CarRentPresenter();    //业务

    /**
     * Name used as the FastBle scan filter. initBle fills it from the bike: bleName for bleType 2,
     * deviceName for bleType 3. resetRentState empties it.
     */
    private String bleName = "";    //蓝牙名称
    /**
     * MAC found by scanBle and kept, so a later unlock or temporary lock on the same ride skips
     * the scan. A return (command 3) always scans again, and resetRentState empties it.
     */
    private String bleMac = "";     //蓝牙MAC
    /**
     * Set when scanAndConnect connects and set to null in onDisConnected and resetRentState.
     * writeCommand writes to whatever device this holds at that moment.
     */
    private BleDevice bleDevice;    //连接成功的蓝牙
    /**
     * Only initAuthCode assigns it, and only for bleType 3 bikes in initBle. sendPowerCommand
     * calls it, so the riding state must have been reached for such a bike before any power
     * command.
     */
    private Rk4103ApiService apiService;
    /**
     * Built by EncryptUtil from the bike's bleName and deviceName. The auth-code creator
     * registered in initAuthCode reads this field each time it runs.
     */
    private String authCode;        //蓝牙验证
    /**
     * Bluetooth command in progress for bleType 3 bikes: 1 unlock, 2 temporary lock, 3 return. Set
     * in startBleFlow and back to 0 once the power command finishes, a return is submitted or a
     * forced return completes.
     */
    private int pendingCommand;     //待执行指令

    //主页面板
    private static final int STATE_IDLE = 0;
    /**
     * Values for state. setState, refreshCar, the map refresh callback and the sheet callback all
     * switch on them. The bill panel is the literal 6 in those switches.
     */
    private static final int STATE_SELECTED = 1;
    private static final int STATE_NEARBY = 2;
    private static final int STATE_RIDING = 3;
    /**
     * Written only by setState, right after hideAllPanels, so it names the panel currently shown
     * in the sheet.
     */
    private int state = STATE_IDLE;

    /**
     * True from an active order (onRentOrderLoaded status 0) until a bill arrives, the return is
     * submitted or the forced return screen succeeds. timeRunnable reposts itself only while it is
     * true.
     */
    private boolean isRiding = false;           //是否骑行
    /**
     * Incremented once per timeRunnable run. When tickCount % 300 == 0 the car info is refreshed
     * with code 4, so with one run per second that happens at 0 s, 300 s, 600 s and so on.
     */
    private long tickCount = 0;

    //会被使用到的数据
    private String carNum;
    /**
     * Display strings built in onCarInfoLoaded. The show*Panel methods only copy them, so they
     * must be set before setState switches to the panel that shows them.
     */
    private String priceText;
    private String distanceText;
    private String rangeText;
    private String rentTimeHint;
    /**
     * Total of a finished rental, from onRentOrderLoaded status 1. The amount shown on the button
     * and checked against the balance is orderAmount minus couponAmount.
     */
    private double orderAmount;
    private String rentUseDuration;
    private String dayPriceText;
    /**
     * Order creation time from onRentOrderLoaded. timeRunnable passes it to
     * DateUtil.getTimeRemaining and formats the result as the ride clock.
     */
    private Long rentStartTime;
    private String rentStartTimeText;

    /**
     * nowTime of the last car info. onCarInfoLoaded stores local minus server time in
     * DateUtil.serverTimeOffset.
     */
    private long serverTime;            //服务器时间
    /**
     * 0 pays from the account balance, 1 pays through Alipay. It is preselected when a bill loads
     * and again after a coupon is chosen, and the user can change it by tapping either option.
     */
    private int payMethod;              //支付方式
    /**
     * Set to an empty string for each new bill, replaced by the coupon list result (request 4),
     * and sent with payRentOrder.
     */
    private String couponId;            //优惠券标识
    /**
     * Subtracted from orderAmount for the button text and every payment check. It is 0 until a
     * coupon is chosen.
     */
    private double couponAmount;        //优惠券金额

    /**
     * schoolId and carType of the billed order. They are sent to CouponListActivity together with
     * orderAmount.
     */
    private int schoolId;               //校区
    private int carType;                //车型

    /**
     * Counts out-of-area return answers. The first one raises it from 0 to 1 and asks for a retry.
     * The second finds it above 0 and offers a forced return. Unlock, temporary lock and every
     * forced-return offer reset it to 0.
     */
    private int lockRetryCount = 0;     //还车失败次数

    /**
     * Reason passed to ForceReturnCarActivity as the errorMsg extra. It is set each time a forced
     * return is offered: offline GPS, stale GPS or a Bluetooth failure.
     */
    private String errorMsg = "";       //设备故障提示
    /**
     * Passed to ForceReturnCarActivity. It goes to 0 before each return request and to 1 when a
     * FastBle connection or a bleType 3 return lock succeeds.
     */
    private int userCoordFlag = 0;      //用户是否有坐标

    /**
     * Cleared by dispatchUserStatus the first time it reaches the home branch, before
     * checkAppUpdate is queued.
     */
    private boolean firstCheck = true;  //第一次检查更新
    /**
     * True when the car number came from a scanned QR code. onRentOrderLoaded then sends GPS
     * command 4 once and clears it. A typed number sets it to false.
     */
    private boolean fromQrScan = false; //是否扫码租车

    @ViewInject(R.id.iv_personal)
    private ImageView personalIcon;     //个人信息按钮

    @ViewInject(R.id.iv_activity)
    private ImageView activityIcon;     //活动按钮

    @ViewInject(R.id.tv_msg_title)
    private TextView msgTitleText;      //实名信息

    /**
     * Owns the map, the user's location, markers and regions. showSelected and showEnd receive the
     * tapped and the ridden bike, and getSelectedItem and getEndItem are read back for ringing,
     * Bluetooth, notifications and returns.
     */
    private MapManager mapManager;      //地图管理

    @ViewInject(R.id.map)
    private MapView mapView;            //地图

    @ViewInject(R.id.bs_top)
    private ConstraintLayout topLayout; //地图顶部布局

    @ViewInject(R.id.iv_repair)
    private ImageView repairIcon;       //报修按钮

    @ViewInject(R.id.iv_refresh)
    private ImageView refreshIcon;      //刷新按钮

    @ViewInject(R.id.cl_ranges)
    private ConstraintLayout rangesLayout;  //还车区域按钮布局

    /**
     * Behavior of mainSheet, created in initBottomSheet. setState drives it, so initPresenter
     * calls initBottomSheet before the first setState.
     */
    private BottomSheetBehavior bottomSheet;  //底部弹窗

    //面板1
    @ViewInject(R.id.bs_main)
    private LinearLayout mainSheet;     //主布局

    @ViewInject(R.id.bs_click_car)
    private LinearLayout clickCarSheet; //包含点击车辆、扫码布局

    @ViewInject(R.id.ll_qr)
    private LinearLayout qrLayout;      //二维码布局

    //面板2
    @ViewInject(R.id.cl_click_car)
    private ConstraintLayout clickCarLayout;    //点击车辆布局

    @ViewInject(R.id.tv_click_car_number)
    private TextView clickCarNumberText;        //车牌号

    @ViewInject(R.id.iv_click_car_voice)
    private ImageView clickCarVoiceIcon;        //振铃

    @ViewInject(R.id.tv_click_car_rent_money)
    private TextView clickCarRentMoneyText;     //计费

    @ViewInject(R.id.iv_click_car_rent_money)
    private ImageView clickCarRentMoneyIcon;    //计费提示

    @ViewInject(R.id.tv_click_car_walk)
    private TextView clickCarWalkText;          //距离

    @ViewInject(R.id.tv_click_car_battery)
    private TextView clickCarBatteryText;       //续航

    //面板3
    @ViewInject(R.id.bs_search_car)
    private ConstraintLayout searchCarLayout;           //附近电单车页面

    @ViewInject(R.id.tv_search_car_car_number)
    private TextView searchCarNumberText;               //车牌号

    @ViewInject(R.id.iv_search_car_rent_money)
    private ImageView searchRentMoneyIcon;              //计费提示

    @ViewInject(R.id.tv_search_car_price)
    private TextView searchPriceText;                   //计费

    @ViewInject(R.id.tv_search_car_battery)
    private TextView searchBatteryText;                 //续航

    @ViewInject(R.id.swipe_rent)
    private SwipeButton swipeRentButton;                //租赁按钮

    @ViewInject(R.id.tv_rent_protocol)
    private TextView rentProtocolText;                  //租赁协议

    //面板4
    @ViewInject(R.id.bs_rent_car)
    private ConstraintLayout rentCarLayout;             //租赁页面

    @ViewInject(R.id.tv_car_number)
    private TextView rentCarNumberText;                 //车牌号

    @ViewInject(R.id.tv_use_time)
    private TextView useTimeText;                       //骑行时间

    @ViewInject(R.id.tv_remain)
    private TextView remainText;                        //续航

    @ViewInject(R.id.iv_return_car)
    private ImageView returnCarIcon;                    //还车

    @ViewInject(R.id.tv_return_car)
    private TextView returnCarText;                     //还车

    @ViewInject(R.id.iv_unlock)
    private ImageView unlockIcon;                       //开锁

    @ViewInject(R.id.tv_unlock)
    private TextView unlockText;                        //开锁

    @ViewInject(R.id.iv_lock)
    private ImageView lockIcon;                         //锁车

    @ViewInject(R.id.tv_lock)
    private TextView lockText;                          //锁车

    //面板5
    @ViewInject(R.id.bs_pay_order)
    private ConstraintLayout payOrderLayout;            //账单支付

    @ViewInject(R.id.tv_money)
    private TextView moneyText;                         //计费

    @ViewInject(R.id.tv_rent_time)
    private TextView rentTimeText;                      //时间

    @ViewInject(R.id.cl_coupon)
    private ConstraintLayout couponLayout;              //优惠券按钮

    @ViewInject(R.id.tv_coupon_money)
    private TextView couponMoneyText;                   //优惠券

    @ViewInject(R.id.cl_yu_e)
    private ConstraintLayout balanceLayout;             //余额支付

    @ViewInject(R.id.tv_now_yu_e)
    private TextView balanceText;                       //余额

    @ViewInject(R.id.iv_yu_e)
    private ImageView balanceCheckIcon;                 //余额选择

    @ViewInject(R.id.cl_alipay)
    private ConstraintLayout alipayLayout;              //支付宝支付

    @ViewInject(R.id.iv_alipay)
    private ImageView alipayCheckIcon;                  //支付宝选择

    @ViewInject(R.id.btn_pay)
    private Button payButton;                           //支付

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map's refresh callback only acts while a bike is tapped or nearby: it returns to the
        // idle panel and reloads markers around the current location. Riding and paying are left
        // untouched.
        mapManager = new MapManager(this, mapView, savedInstanceState, new Refreshable() {
            @Override
            public void refresh() {
                switch (state) {
                    case STATE_SELECTED:
                        setState(STATE_IDLE);
                        loadCarPosition();
                        break;
                    case STATE_NEARBY:
                        setState(STATE_IDLE);
                        loadCarPosition();
                        break;
                    default:
                        break;
                }
            }
        });
        // Attaches the presenter, builds the bottom sheet and shows the idle panel before any
        // answer can arrive.
        initPresenter();
        // The answer reaches onUserInfoLoaded, where dispatchUserStatus picks the first real
        // screen. scan is false, so no camera opens at start.
        presenter.getUserInfo(false);
        // Hands handler to BaseActivity. The matching releaseHandler call is in onDestroy.
        setHandler(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first switch runs whatever the result code; the second one handles only RESULT_OK.
        // Request codes used in this class: 0 deposit, 1 identity check, 2 QR scanner, 3 car
        // number input, 4 coupon list, 5 Bluetooth enable, 6 location settings, 7 forced return.
        switch (requestCode) {
            case 0:
            case 1:
                //缴纳押金、实名认证
                mapManager.enableMyLocation();
                if (resultCode == RESULT_OK) {
                    //成功后刷新用户信息
                    presenter.getUserInfo(false);
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    showToast("打开蓝牙成功");
                } else if (resultCode == RESULT_CANCELED) {
                    showToast("打开蓝牙失败");
                }
                break;
            case 6:
                // The result code is ignored for the settings screen. The location setting is read
                // again instead to decide which toast to show.
                if (ClickUtils.isLocationEnabled(this)) {
                    showToast("打开定位信息成功");
                } else {
                    showToast("打开定位信息失败");
                }
                break;
            default:
                break;
        }
        // Any result other than RESULT_OK stops here, so a cancelled scanner, input, coupon or
        // forced return screen leaves every field as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2:
                // The scanner reports is_qr false when the user switched to manual entry, and the
                // number input screen then opens with request code 3.
                boolean isQr = data.getBooleanExtra("is_qr", false);
                if (isQr) {
                    String qr = data.getStringExtra("result");
                    // Only text containing one of the two download URL prefixes is accepted.
                    // Removing both prefixes leaves the car number, which is fetched with code 2
                    // and shown in the nearby panel.
                    if (qr.contains("http://www.rental-one.example/index.php/download/") || qr.contains("http://www.rental-two.example/download.php/")) {
                        String newNum = qr.replace("http://www.rental-one.example/index.php/download/", "").replace("http://www.rental-two.example/download.php/", "");
                        fromQrScan = true;
                        presenter.getCarInfo(newNum, 1, 2);
                    } else {
                        showToast("请扫描正确的示例骑行二维码");
                    }
                } else {
                    startActivityForResult(new Intent(this, InputCarNumberActivity.class), 3);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            case 3:
                //输入框页面
                fromQrScan = false;
                String result = data.getStringExtra("result");
                presenter.getCarInfo(result, 1, 2);
                break;
            case 4:
                //我的优惠券
                couponId = data.getStringExtra("userCouponId");
                couponAmount = data.getDoubleExtra("couponAmount", 0);
                payButton.setText("立即付款" + (orderAmount - couponAmount) + "元");
                couponMoneyText.setText("-" + couponAmount + "元");
                // Example: order 12.5, coupon 2, balance 5 plus free account 3. The net amount
                // 10.5 exceeds 8, so Alipay is preselected.
                if (orderAmount - couponAmount > getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount()) {
                    payMethod = 1;
                    balanceCheckIcon.setBackgroundResource(R.mipmap.btn_choose_off);
                    alipayCheckIcon.setBackgroundResource(R.mipmap.btn_choose_on);
                } else {
                    payMethod = 0;
                    balanceCheckIcon.setBackgroundResource(R.mipmap.btn_choose_on);
                    alipayCheckIcon.setBackgroundResource(R.mipmap.btn_choose_off);
                }
                break;
            case 7:
                //强制还车页面
                App.getInstance().getNotifications().cancel(Integer.valueOf(mapManager.getEndItem().getCarNum()));
                resetRentState();
                //回到主页
                isRiding = false;
                pendingCommand = 0;
                presenter.getUserInfo(false);
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view needs its lifecycle events forwarded. This override and the resume, pause
        // and destroy overrides below pass each one on to MapManager.
        mapManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapManager.onDestroy();
        presenter.detachView();
        releaseHandler();
        // The success dialog still waiting after a payment does not open on a closed screen.
        handler.removeCallbacksAndMessages(null);
    }

    private void initPresenter() {
        // The view is attached before initBottomSheet, and initBottomSheet must come before
        // setState because setState reads bottomSheet on every call.
        presenter.attachView(this);
        initBottomSheet();
        setState(STATE_IDLE);
    }

    //设置底部滑动弹窗
    private void initBottomSheet() {
        // BottomSheetBehavior.from reads mainSheet's layout params and throws unless the layout
        // gives the sheet a bottom sheet behavior.
        bottomSheet = BottomSheetBehavior.from(mainSheet);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View sheet, int newState) {
                //偏移状态切换
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        LogUtil.log(tag, "STATE_DRAGGING");
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        LogUtil.log(tag, "STATE_SETTLING");
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        LogUtil.log(tag, "STATE_EXPANDED");
                        // In a content state the peek height grows to the full sheet height, so a
                        // later collapse still shows the whole panel. In the idle state an
                        // expansion is treated as a request to rent: the sheet snaps back and user
                        // info is reloaded with scan true, which opens the QR scanner through
                        // dispatchUserStatus.
                        if (state != STATE_IDLE) {
                            bottomSheet.setPeekHeight(mainSheet.getHeight());
                        } else {
                            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            presenter.getUserInfo(true);
                        }
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        LogUtil.log(tag, "STATE_COLLAPSED");
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        LogUtil.log(tag, "STATE_HIDDEN");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View sheet, float slideOffset) {
                //偏移数值变化
                LogUtil.log(tag, "偏移量：" + slideOffset);
                // A NaN offset is recognised by its string form and treated as 0, so the padding
                // below is always computed from a finite number.
                if (("" + slideOffset).equals("NaN")) {
                    slideOffset = 0;
                }
                // Below the peek position the padding scales the peek height: peek 100 px at
                // offset -0.5 gives 50. Above it the padding runs from peek to full height: sheet
                // 400 px, peek 100 px, offset 0.5 gives 300 × 0.5 + 100 = 250.
                if (slideOffset < 0) {
                    topLayout.setPadding(0, 0, 0, (int) (bottomSheet.getPeekHeight() * (slideOffset + 1)));
                } else {
                    topLayout.setPadding(0, 0, 0, (int) ((mainSheet.getHeight() - bottomSheet.getPeekHeight()) * slideOffset + bottomSheet.getPeekHeight()));
                }
            }
        });
        // Registering a listener, even an empty one, makes the sheet clickable, so taps on it are
        // consumed instead of reaching the map below.
        mainSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * xUtils binds these view ids to this method through the Event annotation. A view whose id is
     * not listed never reaches the switch.
     */
    @Event({R.id.iv_school_range, R.id.iv_refresh, R.id.iv_repair, R.id.iv_lock, R.id.tv_lock, R.id.iv_personal, R.id.cl_alipay,
            R.id.iv_unlock, R.id.tv_unlock, R.id.tv_return_car, R.id.iv_return_car, R.id.cl_coupon, R.id.btn_pay, R.id.iv_search_car_rent_money,
            R.id.cl_yu_e, R.id.ll_qr, R.id.iv_click_car_rent_money, R.id.iv_click_car_voice, R.id.tv_rent_protocol, R.id.iv_activity
    })
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_school_range:
                //还车范围
                if (mapManager.getSchoolId() == 0) {
                    showToast("暂无还车区域信息");
                } else {
                    presenter.getSchoolRegionList(mapManager.getSchoolId(), true);
                }
                break;
            case R.id.iv_refresh:
                //刷新
                handler.sendEmptyMessage(MSG_REFRESH);
                break;
            case R.id.iv_repair:
                //报修
                startActivity(new Intent(this, ServerActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.iv_personal:
                //个人信息
                startActivity(new Intent(this, PersonalActivity.class));
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
            case R.id.tv_unlock:
            case R.id.iv_unlock:
                //开锁
                if (ClickUtils.isFastClick()) {
                    return;
                } else {
                    // A new unlock attempt restarts the count of out-of-area return failures.
                    lockRetryCount = 0;
                    // Only a bleType 2 bike without a bleName gets the GPS-only dialog. Any other
                    // bike gets a dialog whose cancel button starts Bluetooth command 1 on the end
                    // item instead of closing.
                    if (mapManager.getEndItem().getBleType() == 2 && TextUtils.isEmpty(mapManager.getEndItem().getBleName())) {
                        //非蓝牙
                        showDialog("警告", "在还车区域外停放请不要忘记点击【临时锁车】，临时锁车期间依然计费；使用完请将电单车停放在还车区域内，不要忘记点击【还车】哦，确定要解锁？",
                                "我要解锁", "取消", new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        presenter.operCarByGPS(carNum, 0);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        showDialog("警告", "在还车区域外停放请不要忘记点击【临时锁车】，临时锁车期间依然计费；使用完请将电单车停放在还车区域内，不要忘记点击【还车】哦，确定要解锁？",
                                "我要解锁", "试一试蓝牙解锁？", true, new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        //GPS开锁
                                        presenter.operCarByGPS(carNum, 0);
                                    }

                                    @Override
                                    public void onCancel() {
                                        //蓝牙开锁
                                        startBleFlow(mapManager.getEndItem(), 1);
                                    }
                                });
                    }
                }
                break;
            case R.id.tv_lock:
            case R.id.iv_lock:
                //临锁
                if (ClickUtils.isFastClick()) {
                    return;
                } else {
                    // Same split as unlock: GPS command 1 on confirm, and Bluetooth command 2 from
                    // the cancel button when the bike has Bluetooth data.
                    lockRetryCount = 0;
                    if (mapManager.getEndItem().getBleType() == 2 && TextUtils.isEmpty(mapManager.getEndItem().getBleName())) {
                        //非蓝牙，GPS临锁
                        showDialog("警告", "请将电单车停放整齐，临时锁车期间依然计费，确定要临时锁车？",
                                "我要临时锁车", "取消", new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        presenter.operCarByGPS(carNum, 1);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        //蓝牙临锁
                        showDialog("警告", "请将电单车停放整齐，临时锁车期间依然计费，确定要临时锁车？",
                                "我要临时锁车", "试一试蓝牙临时锁车？", true, new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        //GPS临锁
                                        presenter.operCarByGPS(carNum, 1);
                                    }

                                    @Override
                                    public void onCancel() {
                                        //蓝牙临锁
                                        startBleFlow(mapManager.getEndItem(), 2);
                                    }
                                });
                    }
                }
                break;
            case R.id.tv_return_car:
            case R.id.iv_return_car:
                //还车
                if (ClickUtils.isFastClick()) {
                    return;
                } else {
                    showDialog("警告", "请在蓝色还车区域内停放整齐，并将电单车上锁后点击还车，避免电单车被别人骑走从而导致您的损失，确定要还车？", "我要还车", "取消",
                            new DialogListener() {
                                @Override
                                public void onConfirm() {
                                    // The flag is reset before the return check. requestReturnCar
                                    // asks for fresh car info with code 5 and the decision
                                    // continues in onCarInfoLoaded.
                                    userCoordFlag = 0;
                                    requestReturnCar();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                break;
            case R.id.cl_yu_e:
                // A manual choice only switches the two check icons. Whether the balance is enough
                // is checked again when the pay button is pressed.
                payMethod = 0;
                balanceCheckIcon.setBackgroundResource(R.mipmap.btn_choose_on);
                alipayCheckIcon.setBackgroundResource(R.mipmap.btn_choose_off);
                break;
            case R.id.cl_alipay:
                payMethod = 1;
                balanceCheckIcon.setBackgroundResource(R.mipmap.btn_choose_off);
                alipayCheckIcon.setBackgroundResource(R.mipmap.btn_choose_on);
                break;
            case R.id.cl_coupon:
                // type 1 and the order data go to CouponListActivity, which answers with request
                // code 4 carrying userCouponId and couponAmount.
                Intent couponIntent = new Intent(this, CouponListActivity.class);
                couponIntent.putExtra("type", 1);
                couponIntent.putExtra("orderAmount", orderAmount);
                couponIntent.putExtra("schoolId", schoolId);
                couponIntent.putExtra("carType", carType);
                startActivityForResult(couponIntent, 4);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btn_pay:
                if (ClickUtils.isFastClick()) {
                    return;
                } else {
                    // Without an unfinished order number there is nothing to pay, so user info is
                    // reloaded instead and dispatchUserStatus picks the panel.
                    if (TextUtils.isEmpty(getRequestManager().getUnfinishedOrderNum())) {
                        presenter.getUserInfo(false);
                    } else {
                        // Balance payment is refused when the net amount exceeds balance plus free
                        // account. Alipay is refused when the net amount is exactly 0: an order of
                        // 5 with a coupon of 5 must go through the balance.
                        if (payMethod == 0 && orderAmount - couponAmount > getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount()) {
                            showToast("账户余额不足");
                        } else if (payMethod == 1 && orderAmount - couponAmount == 0) {
                            showToast("请选择账户余额支付");
                        } else {
                            // The server answer arrives in onRentOrderPaid, where type 0 is a
                            // finished balance payment and type 1 carries the Alipay order string.
                            presenter.payRentOrder(getRequestManager().getUnfinishedOrderNum(), payMethod, couponId);
                        }
                    }
                }
                break;
            case R.id.iv_search_car_rent_money:
            case R.id.iv_click_car_rent_money:
                //计费规则
                Intent intent = new Intent(this, ShowDayRentMsgActivity.class);
                // dayPriceText is filled only by car info codes 1 and 2, so this screen shows the
                // daily cap of the last bike viewed.
                intent.putExtra("dayPrice", dayPriceText);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.ll_qr:
                //扫一扫
                switch (state) {
                    // Idle: expanding the sheet triggers the sheet callback's idle branch, which
                    // collapses it and reloads user info with scan true. A tapped bike calls that
                    // reload directly. Every other state ignores the button.
                    case STATE_IDLE:
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        break;
                    case STATE_SELECTED:
                        presenter.getUserInfo(true);
                        break;
                    default:
                        break;
                }
                break;
            // Rings the bike stored as the map's selected item, which is the bike whose
            // tapped-bike panel is open.
            case R.id.iv_click_car_voice:
                //振铃
                presenter.findCarByVoice(mapManager.getSelectedItem().getCarNum());
                break;
            case R.id.tv_rent_protocol:
                Intent protocolIntent = new Intent(this, ProtocolActivity.class);
                protocolIntent.putExtra("title", "租赁服务协议");
                startActivity(protocolIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.iv_activity:
                startActivity(new Intent(this, ActionActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
        }
    }

    //设置面板状态
    private void setState(int newState) {
        //隐藏所有面板
        hideAllPanels();

        // State 6 is the pay panel. It has no named constant and is entered from onRentOrderLoaded.
        state = newState;
        // Each case fills the views from stored fields first and then moves the sheet. Idle
        // collapses to a 100 dp peek, the three content states ask for expansion through a task
        // posted with a 200 ms argument, and the bill panel is handled separately below.
        switch (state) {
            case STATE_IDLE:
                //主页状态
                showIdlePanel();
                // The map padding and the peek height get the same 100 dp, the same pair that
                // onSlide keeps in step while the sheet is dragged.
                topLayout.setPadding(0, 0, 0, DensityUtil.dp2px(this, 100));
                bottomSheet.setPeekHeight(DensityUtil.dp2px(this, 100));
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case STATE_SELECTED:
                //已选中
                showSelectedPanel();
                // The peek height is not changed here. The sheet callback sets it to the full
                // sheet height once the expansion reaches STATE_EXPANDED.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }, 200);
                break;
            case STATE_NEARBY:
                //附近车
                showNearbyPanel();
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }, 200);
                break;
            case STATE_RIDING:
                //骑行中
                showRidingPanel();
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }, 200);
                break;
            case 6:
                //账单支付
                showPayPanel();
                // A sheet that is already expanded is collapsed and expanded again through a task
                // posted with a 200 ms argument. A collapsed sheet is expanded directly.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    x.task().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }, 200);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides every panel container and the walking distance. rangesLayout is left alone, so each
     * show method sets its visibility itself.
     */
    private void hideAllPanels() {
        clickCarSheet.setVisibility(View.GONE);
        qrLayout.setVisibility(View.GONE);
        clickCarLayout.setVisibility(View.GONE);
        clickCarWalkText.setVisibility(View.GONE);
        searchCarLayout.setVisibility(View.GONE);
        rentCarLayout.setVisibility(View.GONE);
        payOrderLayout.setVisibility(View.GONE);
    }

    //显示主页
    private void showIdlePanel() {
        // clickCarLayout is hidden again here, so the idle panel shows only the scan area of the
        // shared clickCarSheet.
        clickCarSheet.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.VISIBLE);
        clickCarLayout.setVisibility(View.GONE);
        rangesLayout.setVisibility(View.VISIBLE);
    }

    //显示已选中
    private void showSelectedPanel() {
        // Uses carNum, priceText, distanceText and rangeText. onCarInfoLoaded code 1 sets all four
        // before switching to this state.
        clickCarSheet.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.VISIBLE);
        clickCarLayout.setVisibility(View.VISIBLE);
        clickCarWalkText.setVisibility(View.VISIBLE);
        clickCarNumberText.setText("NO." + carNum);
        clickCarRentMoneyText.setText(priceText);
        clickCarWalkText.setText(distanceText);
        clickCarBatteryText.setText(rangeText);
        rangesLayout.setVisibility(View.VISIBLE);
    }

    //显示附近车
    private void showNearbyPanel() {
        // Filled by onCarInfoLoaded code 2, used for scanned or typed car numbers.
        searchCarLayout.setVisibility(View.VISIBLE);
        //车牌号
        searchCarNumberText.setText("NO." + carNum);
        //费用
        searchPriceText.setText(priceText);
        //续航
        searchBatteryText.setText(rangeText);
        // The listener reads the carNum field when the swipe completes, not when the panel opens,
        // so it rents whatever car is stored at that moment.
        swipeRentButton.setOnActiveListener(new OnActiveListener() {
            @Override
            public void onActive() {
                presenter.createRentOrder(carNum);
            }
        });
        rangesLayout.setVisibility(View.VISIBLE);
    }

    //显示骑行
    private void showRidingPanel() {
        // useTimeText starts from rentTimeHint, and timeRunnable overwrites it every second with
        // the running clock.
        rentCarLayout.setVisibility(View.VISIBLE);
        rentCarNumberText.setText("NO." + carNum);
        useTimeText.setText(rentTimeHint);
        remainText.setText(rangeText);
        rangesLayout.setVisibility(View.VISIBLE);
    }

    //显示支付
    private void showPayPanel() {
        // The amount shown is the gross order total. The coupon line starts empty and, like the
        // button text, is rewritten when a coupon comes back with request code 4.
        payOrderLayout.setVisibility(View.VISIBLE);
        moneyText.setText("" + orderAmount);
        rentTimeText.setText(rentUseDuration);
        // The balance shown is balance plus free account, the same sum the payment checks compare
        // with.
        balanceText.setText("当前余额:" + (getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount()) + "元");
        payButton.setText("立即付款" + orderAmount + "元");
        couponMoneyText.setText("");
        // INVISIBLE rather than GONE keeps the space the return area button occupies in the
        // layout.
        rangesLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUserInfoLoaded(JSONObject jsonObject, boolean scan) {
        // The request manager is updated first because refreshView and dispatchUserStatus both
        // read auth, deposit, balance and order state from it.
        getRequestManager().updateFromJson(jsonObject);
        refreshView();
        dispatchUserStatus(scan);
    }

    @Override
    public void refreshView() {
        // The isUpdate flag is cleared before the reload, so the refreshView that the reload
        // triggers does not start another one.
        if (preferences.getBoolean("isUpdate", false)) {
            preferencesEditor.putBoolean("isUpdate", false);
            preferencesEditor.apply();
            presenter.getUserInfo(false);
        }
        // Banner text and tap action follow authStatus: 0 not verified, 1 verified, 2 rejected, 3
        // under review. These are the same values dispatchUserStatus switches on.
        switch (getRequestManager().getAuthStatus()) {
            case 0:
                // An unpaid deposit comes first: the banner starts the deposit request. With a
                // deposit paid it opens identity verification with request code 1.
                if (getRequestManager().getDepositAccount() == 0) {
                    msgTitleText.setVisibility(View.VISIBLE);
                    msgTitleText.setText(getString(R.string.not_bond_msg));
                    msgTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.getDeposit();
                        }
                    });
                } else {
                    msgTitleText.setVisibility(View.VISIBLE);
                    msgTitleText.setText(getString(R.string.not_priority));
                    msgTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(MainActivity.this, VerifyIdCardActivity.class), 1);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });
                }
                break;
            case 1:
                // Deposit-free users and verified users with a paid deposit get the lock reminder.
                // Only verified users without a deposit are sent to the deposit request.
                if (getRequestManager().getDepositFreeStatus() == 1) {
                    //显示临锁
                    msgTitleText.setVisibility(View.VISIBLE);
                    msgTitleText.setText("临时停放请点击【临时锁车】,使用完不要忘记点击【还车】哦!");
                    msgTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                } else {
                    if (getRequestManager().getDepositAccount() == 0) {
                        msgTitleText.setVisibility(View.VISIBLE);
                        msgTitleText.setText(getString(R.string.not_bond_msg));
                        msgTitleText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                presenter.getDeposit();
                            }
                        });
                    } else {
                        msgTitleText.setVisibility(View.VISIBLE);
                        msgTitleText.setText("临时停放请点击【临时锁车】,使用完不要忘记点击【还车】哦!");
                        msgTitleText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                return;
                            }
                        });
                    }
                }
                //给个推设置标签
                if (!preferences.getBoolean("isSetTag", false)) {
                    // The push tag is the school id and is set once per installation. The isSetTag
                    // preference, written inside the task, stops later refreshes from sending it
                    // again.
                    x.task().run(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.log("个推标签", "设置标签");
                            Tag tag = new Tag();
                            tag.setName("" + getRequestManager().getSchoolId());
                            PushManager.getInstance().setTag(MainActivity.this, new Tag[]{tag}, getRequestManager().getPushSn());
                            preferencesEditor.putBoolean("isSetTag", true).apply();
                        }
                    });
                }
                break;
            case 2:
                // A rejected user always sees the banner, and tapping it reopens identity
                // verification with request code 1.
                msgTitleText.setVisibility(View.VISIBLE);
                // Keeps a rejection reason already written by onUserRealInfoLoaded instead of replacing
                // it with the generic text.
                if (!msgTitleText.getText().toString().trim().contains("认证失败"))
                    msgTitleText.setText("实名认证审核未通过，点我重新认证！");
                msgTitleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(MainActivity.this, VerifyIdCardActivity.class), 1);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
                break;
            case 3:
                msgTitleText.setVisibility(View.VISIBLE);
                // While under review the banner's click listener is an empty one.
                msgTitleText.setText(getString(R.string.wait_priority));
                msgTitleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                break;
            default:
                break;
        }
    }

    //根据用户状态派发下一步行动
    public void dispatchUserStatus(boolean scan) {
        // Chooses the next screen from the same status fields refreshView displays. scan is true
        // when the user asked to rent and false for an ordinary reload.
        switch (getRequestManager().getAuthStatus()) {
            case 0:
                //未认证
                if (getRequestManager().getDepositAccount() == 0) {
                    // The deposit answer reaches onDepositLoaded, which opens the recharge screen
                    // with request code 0.
                    presenter.getDeposit();
                } else {
                    Intent intent = new Intent(this, VerifyIdCardActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            // Verified users continue only when deposit-free or with a deposit paid. Otherwise the
            // deposit request starts. Both continuing branches run the same no-order and
            // open-order logic.
            case 1:
                //已认证
                if (getRequestManager().getDepositFreeStatus() == 1) {
                    // With no unfinished order every notification is cancelled. With scan the
                    // camera opens. Otherwise the update check runs once and the home panel plus
                    // markers follow through a task posted with a 600 ms argument.
                    if (TextUtils.isEmpty(getRequestManager().getUnfinishedOrderNum())) {
                        App.getInstance().getNotifications().cancelAll();
                        //跳转到扫一扫页面
                        if (scan) {
                            openQrScanner();
                        } else {
                            //跳转到首页
                            if (firstCheck) {
                                // The update check runs once per activity instance, on the main thread
                                // (it shows the loading dialog).
                                firstCheck = false;
                                x.task().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.checkAppUpdate();
                                    }
                                });
                            }
                            // Moving to the idle panel here also replaces any bill or riding panel
                            // left from a finished order.
                            x.task().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setState(STATE_IDLE);
                                    loadCarPosition();
                                }
                            }, 600);
                        }
                    } else {
                        //查找进行中的订单
                        presenter.queryRentOrder(getRequestManager().getUnfinishedOrderNum());
                    }
                } else {
                    // Same steps as the deposit-free branch above, reached only when a deposit is
                    // on the account.
                    if (getRequestManager().getDepositAccount() == 0) {
                        presenter.getDeposit();
                    } else {
                        if (TextUtils.isEmpty(getRequestManager().getUnfinishedOrderNum())) {
                            App.getInstance().getNotifications().cancelAll();
                            //跳转到扫一扫页面
                            if (scan) {
                                openQrScanner();
                            } else {
                                //跳转到首页
                                if (firstCheck) {
                                    firstCheck = false;
                                    x.task().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            presenter.checkAppUpdate();
                                        }
                                    });
                                }
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setState(STATE_IDLE);
                                        loadCarPosition();
                                    }
                                }, 600);
                            }
                        } else {
                            //查找进行中的订单
                            presenter.queryRentOrder(getRequestManager().getUnfinishedOrderNum());
                        }
                    }
                }
                break;
            case 2:
                // The server's rejection remark is fetched and onUserRealInfoLoaded shows it.
                presenter.getUserRealInfo();
                break;
            case 3:
                showToast("正在审核中，请等待审核通过");
                // Renting is blocked while under review. The map's location is still turned on,
                // through a task posted with a 500 ms argument.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapManager.enableMyLocation();
                    }
                }, 500);
                break;
            default:
                break;
        }
    }

    //打开扫一扫
    private void openQrScanner() {
        // Asks for the camera permission. Granted opens the scanner with request code 2. The
        // rationale dialog lets the user continue or cancel the request. A permanent denial offers
        // the app's system settings.
        AndPermission.with(this).runtime()
                .permission(Manifest.permission.CAMERA)
                .rationale((context, permissions, executor) -> {
                    DialogUtil.showConfirmDialog(MainActivity.this, "警告", "请开启"
                            + TextUtils.join(",", Permission.transformText(context, permissions))
                            + "权限保证服务正常运行", "好的", "", "拒绝", new LoadListener() {
                        @Override
                        public void onStart() {
                            executor.execute();
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onReset() {
                            executor.cancel();
                        }
                    });
                })
                .onGranted(permissions -> {
                    // The scanner's answer comes back as request code 2 in onActivityResult.
                    startActivityForResult(new Intent(this, ZbarActivity.class), 2);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                })
                .onDenied(permissions -> {
                    // Only a denial marked as permanent shows the settings dialog. An ordinary
                    // denial ends without a message.
                    if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                        DialogUtil.showConfirmDialog(this, "警告", "请在设置中开启"
                                        + TextUtils.join(",", Permission.transformText(this, permissions))
                                        + "权限保证服务正常运行",
                                "好的", "", "拒绝", new LoadListener() {
                                    @Override
                                    public void onStart() {
                                        // The onComeback callback is empty, so returning from
                                        // settings does not reopen the scanner. The user has to
                                        // tap scan again.
                                        AndPermission.with(MainActivity.this).runtime().setting().onComeback(() -> {

                                        }).start();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onReset() {
                                        showToast("拒绝去设置中开启");
                                    }
                                });
                    }
                })
                .start();
    }

    //刷新车辆
    private void refreshCar() {
        // The refresh animation starts here. The load callbacks stop it through onRefreshFinished
        // when they finish.
        refreshIcon.setBackgroundResource(R.drawable.refresh_anim);
        ((AnimationDrawable) refreshIcon.getBackground()).start();
        // Each state reloads its own data. Idle relocates and reloads markers, a tapped bike is
        // fetched again with code 1, a nearby bike with code 2, and riding or paying reload user
        // info, which reaches the open order again.
        switch (state) {
            case STATE_IDLE:
                //主页面
                mapManager.enableMyLocation();
                loadCarPosition();
                break;
            case STATE_SELECTED:
                //点击选择
                presenter.getCarInfo(mapManager.getSelectedItem().getCarNum(), 1, 1);
                break;
            case STATE_NEARBY:
                //附近选择
                presenter.getCarInfo(carNum, 1, 2);
                break;
            case STATE_RIDING:
                //骑行
                presenter.getUserInfo(false);
                break;
            // Paying also turns location back on before reloading, the same pair of steps the
            // deposit and identity results use.
            case 6:
                //支付
                mapManager.enableMyLocation();
                presenter.getUserInfo(false);
                break;
            default:
                break;
        }
    }

    //停止刷新动画
    @Override
    public void onRefreshFinished() {
        // Whether or not the animation is found running, the button ends with the location icon as
        // its background.
        refreshIcon.setBackgroundResource(R.drawable.refresh_anim);
        if (((AnimationDrawable) refreshIcon.getBackground()).isRunning()) {
            ((AnimationDrawable) refreshIcon.getBackground()).stop();
            refreshIcon.setBackgroundResource(R.mipmap.location);
        } else {
            refreshIcon.setBackgroundResource(R.mipmap.location);
        }
    }

    //加载车辆位置
    private void loadCarPosition() {
        // A missing fix or a coordinate of exactly 0 counts as no location. No request is made and
        // the markers stay as they are.
        if (mapManager.getCurrentLatLng() == null
                || mapManager.getCurrentLatLng().longitude == 0
                || mapManager.getCurrentLatLng().latitude == 0) {
            return;
        }
        // The answer reaches onCarListLoaded. The longitude is passed before the latitude.
        presenter.getCarListByCoord(mapManager.getCurrentLatLng().longitude, mapManager.getCurrentLatLng().latitude);
    }

    //申请还车
    private void requestReturnCar() {
        // Code 5 makes onCarInfoLoaded check the bike's GPS before sending return command 2, or
        // else offer a forced return.
        presenter.getCarInfo(carNum, 0, 5);
    }

    //支付宝支付
    private void payWithAlipay(String orderInfo) {
        // An empty order string starts no payment thread and sends no result message.
        if (TextUtils.isEmpty(orderInfo)) {
            return;
        }
        // PayTask.payV2 blocks until the payment screen returns. It therefore runs on its own
        // thread, and the result map goes back to the main thread as MSG_ALIPAY_RESULT.
        new Thread(() -> {
            // payV2 blocks until the payment screen closes. Its result map holds the status that
            // handleMessage checks.
            Map<String, String> result = new PayTask(this).payV2(orderInfo, true);
            Message message = new Message();
            message.what = MSG_ALIPAY_RESULT;
            message.obj = result;
            // The handler was created on the main thread, so handleMessage runs there even though
            // this line runs on the worker thread.
            handler.sendMessage(message);
        }).start();
    }

    @Override
    public void onDepositLoaded(JSONObject jsonObject) {
        //用户未缴纳押金
        Intent intent = new Intent(this, RechargeBondActivity.class);
        // optDouble returns NaN when amount is missing. The value goes to the recharge screen as
        // it is, and that screen answers with request code 0.
        intent.putExtra("bond_amount", jsonObject.optDouble("amount"));
        startActivityForResult(intent, 0);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onUserRealInfoLoaded(JSONObject jsonObject) {
        //实名认证结果
        int authStatus = jsonObject.optInt("authStatus");
        // authStatus 2 writes the remark into the banner, where refreshView keeps it, and offers
        // to verify again with request code 1. Any other status reloads user info so the banner
        // and the next step follow the new state.
        if (authStatus == 2) {
            msgTitleText.setText("身份认证失败：" + jsonObject.optString("remark"));
            showDialog("提示", "身份认证失败：" + jsonObject.optString("remark"),
                    "重新认证", "取消", new DialogListener() {
                        @Override
                        public void onConfirm() {
                            //重新认证
                            startActivityForResult(new Intent(MainActivity.this, VerifyIdCardActivity.class), 1);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            //重新获取用户状态
            presenter.getUserInfo(false);
        }
    }

    @Override
    public void onCarListLoaded(JSONArray array) {
        // An empty list clears the map. Otherwise markers are drawn, and a marker tap fetches that
        // bike with code 1 so it opens in the tapped-bike panel.
        if (array.length() == 0) {
            mapManager.clearAll();
        } else {
            mapManager.showItems(array, new BikeInfoCallback() {
                @Override
                public void onBikeInfo(BikeInfo bike) {
                    //获取车辆信息
                    presenter.getCarInfo(bike.getCarNum(), 1, 1);
                }
            });

            // Regions are requested with flag false after each non-empty car list, using the
            // school id the map holds.
            x.task().run(new Runnable() {
                @Override
                public void run() {
                    presenter.getSchoolRegionList(mapManager.getSchoolId(), false);
                }
            });
        }
    }

    @Override
    public void onSchoolRegionsLoaded(JSONArray array, boolean flag) {
        // An empty region list leaves the map's regions as they were.
        if (array.length() == 0) {
            return;
        }
        // flag is true only for requests from the return area button, and false for the automatic
        // loads.
        mapManager.showRegions(JsonUtil.toList(array), flag);
    }

    @Override
    public void onCarInfoLoaded(JSONObject data, int code) {
        // Every car info answer updates carNum and the clock offset first. code then decides what
        // happens: 1 tapped bike, 2 scanned or typed bike, 3 start of the riding panel, 4 periodic
        // ride refresh, 5 return check.
        BikeInfo bike = new BikeInfo(data);
        carNum = bike.getCarNum();
        serverTime = data.optLong("nowTime");
        // The offset is local minus server time. A local clock of 1,000,500 ms against a server
        // time of 1,000,000 ms gives 500.
        DateUtil.serverTimeOffset = System.currentTimeMillis() - serverTime;

        // A code outside 1 to 5 stops after these updates, with no panel change.
        switch (code) {
            case 1:
                //点击选择
                priceText = "计费标准:" + bike.getUnitPrice() + "元/" + bike.getUnitMinute() + "分钟";
                rangeText = "续航约" + bike.getMileRange() + "km";
                dayPriceText = "每24小时最高收费" + bike.getDayPrice() + "元";
                mapManager.showSelected(bike);
                // The panel waits for the walking route. Success stores "distance/duration" and
                // zooms the map to the bike. Failure stores zero values. Both paths switch to the
                // tapped-bike state and stop the loading and refresh indicators.
                mapManager.searchWalkRoute(mapManager.getCurrentLatLng(), bike.toLatLng(), new WalkRouteListener() {
                    @Override
                    public void onRouteFound(String distance, String duration) {
                        mapManager.animateToPointWithZoom(bike.toLatLng(), 18);
                        MainActivity.this.distanceText = distance + "/" + duration;
                        setState(STATE_SELECTED);
                        hideLoading();
                        onRefreshFinished();
                    }

                    @Override
                    public void onRouteFailed(String message) {
                        MainActivity.this.distanceText = "0米/0分钟";
                        setState(STATE_SELECTED);
                        hideLoading();
                        onRefreshFinished();
                    }
                });

                break;
            case 2:
                //附近车
                priceText = bike.getUnitPrice() + "元/" + bike.getUnitMinute() + "分钟";
                // Unlike code 1, the nearby price text has no label prefix.
                rangeText = "续航约" + bike.getMileRange() + "km";
                dayPriceText = "每24小时最高收费" + bike.getDayPrice() + "元";
                mapManager.showStart(bike);
                setState(STATE_NEARBY);
                //请求获取还车区域
                if (mapManager.getRoutePoints() == null || mapManager.getRoutePoints().size() == 0) {
                    // Regions are requested only while the map has no route points, so a bike
                    // fetched again on refresh does not reload them.
                    x.task().run(new Runnable() {
                        @Override
                        public void run() {
                            presenter.getSchoolRegionList(mapManager.getSchoolId(), false);
                        }
                    });
                }
                hideLoading();
                onRefreshFinished();
                break;
            case 3:
                //骑单车中
                carNum = bike.getCarNum();
                rangeText = "续航约" + bike.getMileRange() + "km";
                // Starts the ride clock. timeRunnable then reposts itself every second while
                // isRiding is true.
                handler.postDelayed(timeRunnable, 100);
                mapManager.showEnd(bike);
                setState(STATE_RIDING);
                // initBle prepares the scan rule and, for bleType 3, the auth code and API
                // service. Bluetooth unlock or lock only works after this step.
                initBle(bike);
                hideLoading();
                onRefreshFinished();
                break;
            case 4:
                //GPS解锁成功
                carNum = bike.getCarNum();
                // Periodic ride refresh from timeRunnable: only the fields and the end marker are
                // updated, and the panel is not switched.
                rangeText = "续航约" + bike.getMileRange() + "km";
                mapManager.showEnd(bike);
                hideLoading();
                onRefreshFinished();

                break;
            case 5:
                //申请还车
                mapManager.showEnd(bike);
                // A fresh return check starts with userCoordFlag at 0, and a later Bluetooth
                // success can raise it to 1.
                userCoordFlag = 0;
                //GPS设备离线或信息超过10分钟未更新
                if (bike.getOfflineFlag() == 1) {
                    //显示强制还车
                    hideLoading();
                    onRefreshFinished();
                    // GPS offline (flag 1) offers a forced return with GPS command 3. Its answer
                    // opens ForceReturnCarActivity through onCarOperated.
                    lockRetryCount = 0;
                    errorMsg = "GPS设备离线";
                    showDialog("警告", "检测到电单车设备故障，是否需要强制还车？", "我要强制还车", "不需要",
                            new DialogListener() {
                                @Override
                                public void onConfirm() {
                                    presenter.operCarByGPS(carNum, 3);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    // A fix older than 10 minutes is also treated as a fault. nowTime 1,000,000 ms
                    // and gpsUpdateTime 300,000 ms differ by 700,000 ms, which is above 600,000,
                    // so the dialog appears. Otherwise return command 2 is sent.
                    if (bike.getNowTime() - bike.getGpsUpdateTime() > 10 * 60 * 1000) {
                        //显示强制还车
                        hideLoading();
                        onRefreshFinished();
                        lockRetryCount = 0;
                        errorMsg = "GPS设备信息超时";
                        showDialog("警告", "检测到电单车设备故障，是否需要强制还车？", "我要强制还车", "不需要",
                                new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        //强制还车
                                        presenter.operCarByGPS(carNum, 3);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        //GPS非故障
                        presenter.operCarByGPS(carNum, 2);
                    }
                }
                break;
        }
    }

    @Override
    public void onNoticeLoaded(JSONObject jsonObject) {
        //调用个人信息接口
        presenter.getUserInfo(false);
    }

    @Override
    public void onRentOrderLoaded(JSONObject data) {
        // status 0 is a rental in progress and status 1 a finished ride waiting for payment. Any
        // other value is ignored.
        int status = data.optInt("status");
        // The notification shown for status 0 uses the car number as its id, the same id that is
        // cancelled on return.
        switch (status) {
            case 0:
                //消息通知
                App.getInstance().getNotifications().show(
                        data.optInt("carNum"),
                        "正在使用" + data.optInt("carNum") + "号车", "请注意安全骑行,用完不要忘记还车哦！");
                //骑行订单
                isRiding = true;
                // The order number is stored before the car fetch, because return and payment read
                // it from the request manager.
                getRequestManager().setUnfinishedOrderNum(data.optString("orderNum"));
                // Code 3 leads to the riding panel, the ride clock and initBle in onCarInfoLoaded.
                presenter.getCarInfo(data.optString("carNum"), 2, 3);
                // createTime is what timeRunnable counts from. rentStartTimeText keeps the
                // server's formatted start.
                rentStartTime = data.optLong("createTime");
                rentStartTimeText = data.optString("rentStartTime");
                x.task().run(new Runnable() {
                    @Override
                    public void run() {
                        // operCarByGPS sends the carNum field, which for a scanned rental was set
                        // when the scanned bike loaded with code 2. Clearing fromQrScan first
                        // limits command 4 to a single send.
                        if (fromQrScan) {
                            fromQrScan = false;
                            presenter.operCarByGPS(carNum, 4);
                        }
                    }
                });
                // The regions reload through a task posted with a 600 ms argument, using the
                // school id the map holds at that point.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        presenter.getSchoolRegionList(mapManager.getSchoolId(), false);
                    }
                }, 600);
                break;
            case 1:
                //清除通知
                App.getInstance().getNotifications().cancelAll();
                onRefreshFinished();
                //显示账单支付
                isRiding = false;
                // Each bill starts without a coupon, so the coupon line, couponId and couponAmount
                // are all back to empty or 0.
                couponId = "";
                orderAmount = data.optDouble("orderAmount");
                rentUseDuration = "骑行时长:" + data.optString("rentUseDuration");
                schoolId = data.optInt("schoolId");
                carType = data.optInt("carType");
                couponAmount = 0;
                // The method is preselected by comparing the total with balance plus free account.
                // A total of 3 against 2 + 2 = 4 selects the balance.
                if (orderAmount - couponAmount > getRequestManager().getBalanceAccount() + getRequestManager().getFreeAccount()) {
                    payMethod = 1;
                    balanceCheckIcon.setBackgroundResource(R.mipmap.btn_choose_off);
                    alipayCheckIcon.setBackgroundResource(R.mipmap.btn_choose_on);
                } else {
                    payMethod = 0;
                    balanceCheckIcon.setBackgroundResource(R.mipmap.btn_choose_on);
                    alipayCheckIcon.setBackgroundResource(R.mipmap.btn_choose_off);
                }
                // State 6 shows the bill panel filled from the fields set just above.
                setState(6);
                break;
        }
    }

    @Override
    public void onCarOperated(int tabPosition) {
        // tabPosition 0 and 1 only confirm that the command was sent. 2 submits the return and 3
        // opens the forced return screen with request code 7.
        switch (tabPosition) {
            case 0:
                showToast("发送解锁成功");
                break;
            case 1:
                showToast("发送临时锁车成功");
                break;
            case 2:
                //申请还车
                LogUtil.log("还车时间", "" + System.currentTimeMillis());
                LogUtil.log("还车定位时间", "" + mapManager.getLocationTime());
                // A location fix more than 10,000 ms old submits with a last argument of 0, a
                // fresher one with 1. A fix taken 12 s ago gives 0. Both send the end item's
                // position and the phone's current position.
                if (System.currentTimeMillis() - mapManager.getLocationTime() > 10000) {
                    LogUtil.log("还车", "定位时间太久啦");
                    //定位时间超过设定值
                    presenter.submitRentOrder(getRequestManager().getUnfinishedOrderNum(),
                            mapManager.getEndItem().getLongitude(),
                            mapManager.getEndItem().getLatitude(),
                            mapManager.getCurrentLatLng().longitude,
                            mapManager.getCurrentLatLng().latitude,
                            0);
                } else {
                    presenter.submitRentOrder(getRequestManager().getUnfinishedOrderNum(),
                            mapManager.getEndItem().getLongitude(),
                            mapManager.getEndItem().getLatitude(),
                            mapManager.getCurrentLatLng().longitude,
                            mapManager.getCurrentLatLng().latitude,
                            1);
                }
                break;
            case 3:
                //强制还车
                Intent intent = new Intent(this, ForceReturnCarActivity.class);
                intent.putExtra("errorMsg", errorMsg);
                // The bike is passed as the end item's toString text, together with errorMsg and
                // userCoordFlag.
                intent.putExtra("car", mapManager.getEndItem().toString());
                intent.putExtra("userCoordFlag", userCoordFlag);
                startActivityForResult(intent, 7);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onRentOrderSubmitted() {
        // Return finished: the ride notification is cancelled, Bluetooth state is dropped,
        // isRiding is cleared so timeRunnable stops reposting, and user info is reloaded to choose
        // the next panel.
        App.getInstance().getNotifications().cancel(Integer.valueOf(mapManager.getEndItem().getCarNum()));
        resetRentState();
        //回到主页
        isRiding = false;
        // Clearing pendingCommand here ends a bleType 3 return that completed through
        // submitRentOrder.
        pendingCommand = 0;
        presenter.getUserInfo(false);
    }

    @Override
    public void onOutOfReturnArea() {
        //电单车不在还车范围内
        pendingCommand = 0;
        // The first out-of-area answer asks for a retry and raises the count to 1. The second
        // finds it above 0 and offers a forced return, which resets the count to 0.
        if (lockRetryCount > 0) {
            showForceReturnDialog("检测到您已经还车失败两次", "电单车不在还车范围内");
        } else {
            showToast("电单车不在还车范围内,请15秒后重试");
            lockRetryCount++;
        }
    }

    @Override
    public void onRentOrderPaid(String res, int type) {
        // Type 0 (balance) is already settled, so the home panel returns and user info reloads.
        // Type 1 passes res, the order string, to payWithAlipay. Other types do nothing.
        switch (type) {
            case 0:
                //余额支付
                setState(STATE_IDLE);
                presenter.getUserInfo(false);
                showToast("支付成功");
                break;
            case 1:
                //支付宝支付
                payWithAlipay(res);
                break;
        }
    }

    @Override
    public void onAppVersionLoaded(JSONObject res) {
        // Versions are compared after removing the dots: appVer "2.1.0" becomes 210, which beats a
        // versionCode of 205, so the dialog shows. Integer.valueOf throws on an empty or
        // non-numeric appVer.
        if (Integer.valueOf(res.optString("appVer").replace(".", "")) > DeviceUtil.getVersionCode(this)) {
            showDialog("提示", res.optString("updateInfo"), "下载安装", "取消", new DialogListener() {
                @Override
                public void onConfirm() {
                    presenter.downloadApk(res.optString("fileUrl"));
                }

                @Override
                public void onCancel() {
                    // Declining closes the activity only when forcedFlag is 1 and forcedVer,
                    // compared the same way, is at least the installed versionCode.
                    if (res.optInt("forcedFlag") == 1) {
                        //强制更新
                        if (Integer.valueOf(res.optString("forcedVer").replace(".", "")) >= DeviceUtil.getVersionCode(MainActivity.this)) {
                            finish();
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }
            });
        }
    }

    //蓝牙开关锁流程
    private void startBleFlow(BikeInfo bike, int command) {
        //1.先检测设备是否支持蓝牙、开关是否开启
        if (!BleManager.getInstance().isSupportBle()) {
            // Without Bluetooth LE support the flow ends with a toast. No fallback to GPS is
            // offered here.
            showToast("手机不支持蓝牙");
            hideLoading();
        } else {
            // The checks run in order: adapter enabled (otherwise request code 5), location
            // permissions, then location services (otherwise request code 6). A step that fails
            // stops the flow, and the user must tap again.
            if (!BleManager.getInstance().isBlueEnable()) {
                hideLoading();
                showDialog("提示", "请打开蓝牙", "好的", "取消", new DialogListener() {
                    @Override
                    public void onConfirm() {
                        Intent openIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(openIntent, 5);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                // The location permissions are requested because Android requires them for
                // Bluetooth LE scanning.
                AndPermission.with(this).runtime()
                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        .rationale((context, permissions, executor) -> {
                            hideLoading();
                            showDialog("警告", "请开启"
                                            + TextUtils.join(",", Permission.transformText(context, permissions))
                                            + "权限保证服务正常运行",
                                    "好的", "拒接", new DialogListener() {
                                        @Override
                                        public void onConfirm() {
                                            executor.execute();
                                        }

                                        @Override
                                        public void onCancel() {
                                            executor.cancel();
                                        }
                                    });
                        })
                        .onGranted(permissions -> {
                            // Location services must be on as well as the permission, or scans
                            // find no devices. The settings screen answers with request code 6.
                            if (ClickUtils.isLocationEnabled(this)) {
                                //一切准备就绪、开始扫描连接蓝牙
                                switch (bike.getBleType()) {
                                    // bleType 2 uses FastBle scan, connect and GATT write. bleType
                                    // 3 uses a name scan followed by an API service power command.
                                    // Other types do nothing.
                                    case 2:
                                        scanAndConnect(bike, command);
                                        break;
                                    case 3:
                                        // pendingCommand is set only on the bleType 3 path, and
                                        // sendPowerCommand resets it.
                                        pendingCommand = command;
                                        scanBle(bike, command);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                hideLoading();
                                showDialog("警告", "您的手机需要手动打开定位信息才能使用蓝牙",
                                        "去开启", "取消", new DialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                Intent openIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivityForResult(openIntent, 6);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                            }
                        })
                        .onDenied(permissions -> {
                            if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                                hideLoading();
                                showDialog("警告", "请在设置中开启"
                                                + TextUtils.join(",", Permission.transformText(this, permissions))
                                                + "权限保证服务正常运行",
                                        "好的", "取消", new DialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                AndPermission.with(MainActivity.this).runtime().setting().onComeback(() -> {

                                                }).start();
                                            }

                                            @Override
                                            public void onCancel() {
                                                showToast("拒绝去设置中开启");
                                            }
                                        });
                            }
                        })
                        .start();
            }
        }
    }

    //普通方式扫描连接
    private void scanAndConnect(BikeInfo bike, int command) {
        // Relies on the scan rule from initBle, which filters by bleName and stops after 10 s. For
        // command 3, a failure at any stage offers a forced return instead of a toast.
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // The loading text is chosen per command. A return (3) shows none here.
                if (success) {
                    LogUtil.log("BLE扫描连接", "开始扫描");
                    switch (command) {
                        case 1:
                            showLoading("解锁中");
                            break;
                        case 2:
                            showLoading("临时锁车中");
                            break;
                    }
                } else {
                    //蓝牙扫描失败
                    hideLoading();
                    if (command == 3) {
                        showForceReturnDialog("检测到电单车不在您身旁", "蓝牙开始扫描失败");
                    } else {
                        //搜索不到蓝牙
                        showToast("没有发现电单车,请靠近电单车后再试");
                    }
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                LogUtil.log("BLE扫描" + bleName, "扫描中设备" + result.getName());
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                // A null result means no device matched the rule before the timeout.
                if (scanResult == null) {
                    LogUtil.log("BLE扫描连接", "扫描结束");
                    hideLoading();
                    //搜索不到蓝牙
                    if (command == 3) {
                        showForceReturnDialog("检测到电单车不在您身旁", "没有扫描到蓝牙");
                    } else {
                        showToast("没有发现电单车,请靠近电单车后再试");
                    }
                } else {
                    LogUtil.log("BLE扫描连接", "扫描成功" + scanResult.getMac());
                }
            }

            @Override
            public void onStartConnect() {
                LogUtil.log("BLE扫描连接", "开始连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                LogUtil.log("BLE扫描连接", "连接失败");
                hideLoading();
                //连接失败
                if (command == 3) {
                    showForceReturnDialog("检测到电单车不在您身旁", "连接蓝牙失败");
                } else {
                    showToast("连接蓝牙失败");
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // userCoordFlag becomes 1 as soon as a connection succeeds, before any command is
                // written.
                userCoordFlag = 1;
                LogUtil.log("BLE扫描连接", "连接成功");
                MainActivity.this.bleDevice = bleDevice;
                // The notify call is scheduled with a 100 ms argument and the write with 200 ms,
                // so notification is set up before the command and the reply comes back through
                // onCharacteristicChanged.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //3.连接成功后，设置通知
                        BleManager.getInstance().notify(
                                bleDevice,
                                "00001866-0000-1000-8000-00805f9b34fb",
                                "00002a23-0000-1000-8000-00805f9b34fb",
                                new BleNotifyCallback() {
                                    @Override
                                    public void onNotifySuccess() {
                                        // 打开通知操作成功
                                        LogUtil.log("BLE通知", "成功");
                                    }

                                    @Override
                                    public void onNotifyFailure(BleException exception) {
                                        // 打开通知操作失败
                                        LogUtil.log("BLE通知", exception.getDescription());
                                    }

                                    @Override
                                    public void onCharacteristicChanged(byte[] data) {
                                        // Notify and write use the same service and characteristic
                                        // UUID pair.
                                        LogUtil.log("BLE通知", "通知数据" + HexUtil.formatHexString(data, true));
                                        int index = -1;
                                        // The reply is compared as a hex string. Each known reply
                                        // maps to an index, and any other reply keeps -1 and goes
                                        // to the location parsing.
                                        switch (HexUtil.formatHexString(data)) {
                                            case "656e643a31":
                                                //解锁成功
                                                index = 0;
                                                break;
                                            case "656e643a32":
                                                //锁车成功
                                                index = 1;
                                                break;
                                            case "656e643a35":
                                                //开座位锁成功
                                                index = 2;
                                                break;
                                            case "656e643a36":
                                                //开电池锁成功
                                                index = 3;
                                                break;
                                            case "656e643a37":
                                                //关电池锁成功
                                                index = 4;
                                                break;
                                        }
                                        // Except for the location replies, each handled reply ends
                                        // by disconnecting the device, so the next command
                                        // connects again.
                                        switch (index) {
                                            case 0:
                                                //解锁成功
                                                hideLoading();
                                                showToast("解锁成功");
                                                LogUtil.log("BLE通知", "解锁成功");
                                                BleManager.getInstance().disconnect(bleDevice);
                                                //上报ACC状态
                                                x.task().run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        presenter.uploadCarLog(mapManager.getEndItem().getCarNum(), 0);
                                                    }
                                                });
                                                break;
                                            case 1:
                                                // A lock reply is acted on only for commands 2 and
                                                // 3. For an unlock command it is ignored.
                                                switch (command) {
                                                    case 2:
                                                        //临时锁车
                                                        hideLoading();
                                                        showToast("锁车成功");
                                                        LogUtil.log("BLE通知", "锁车成功");
                                                        BleManager.getInstance().disconnect(bleDevice);
                                                        //上报ACC状态
                                                        x.task().run(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                presenter.uploadCarLog(mapManager.getEndItem().getCarNum(), 1);
                                                            }
                                                        });
                                                        break;
                                                    // For a Bluetooth return the ACC state 1 is uploaded
                                                    // and the order is submitted with the bike's own
                                                    // coordinates, the phone's position and flag 1.
                                                    case 3:
                                                        //还车
                                                        LogUtil.log("BLE通知", "还车上锁成功");
                                                        BleManager.getInstance().disconnect(bleDevice);
                                                        //上报ACC状态
                                                        x.task().run(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                presenter.uploadCarLog(mapManager.getEndItem().getCarNum(), 1);
                                                            }
                                                        });
                                                        //请求还车接口
                                                        presenter.submitRentOrder(getRequestManager().getUnfinishedOrderNum(),
                                                                bike.getLongitude(),
                                                                bike.getLatitude(),
                                                                mapManager.getCurrentLatLng().longitude,
                                                                mapManager.getCurrentLatLng().latitude,
                                                                1);
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                //开座位锁
                                                LogUtil.log("BLE通知", "开座位锁成功");
                                                BleManager.getInstance().disconnect(bleDevice);
                                                break;
                                            case 3:
                                                //开电池锁
                                                LogUtil.log("BLE通知", "开电池锁成功");
                                                BleManager.getInstance().disconnect(bleDevice);
                                                break;
                                            case 4:
                                                //关电池锁
                                                LogUtil.log("BLE通知", "关电池锁成功");
                                                BleManager.getInstance().disconnect(bleDevice);
                                                break;
                                            // Other replies are only logged. After the prefix is
                                            // removed, characters 11 to 17 and 0 to 7 are read as
                                            // hex and divided by 1,000,000: 05f5e100 is
                                            // 100,000,000, giving 100.0. A shorter string makes
                                            // substring throw.
                                            default:
                                                //基站
                                                if (HexUtil.formatHexString(data).contains("6c62733a")) {
                                                    String coords = HexUtil.formatHexString(data).replace("6c62733a", "");
                                                    LogUtil.log("BLE通知", "基站定位:" + (double) Long.valueOf(coords.substring(11, 18), 16) / 1000000 + ","
                                                            + (double) Long.valueOf(coords.substring(0, 8), 16) / 1000000);
                                                    //GPS
                                                } else if (HexUtil.formatHexString(data).contains("6770733a")) {
                                                    String coords = HexUtil.formatHexString(data).replace("6770733a", "");
                                                    LogUtil.log("BLE通知", "GPS定位:" + (double) Long.valueOf(coords.substring(11, 18), 16) / 1000000 + ","
                                                            + (double) Long.valueOf(coords.substring(0, 8), 16) / 1000000);
                                                }
                                                break;
                                        }
                                    }
                                });
                    }
                }, 100);
                // parseBleCommand returns a JSON object. Key o2 is written for unlock, and key c1
                // for both temporary lock and return.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Other command values write nothing.
                        switch (command) {
                            case 1:
                                //开锁
                                writeCommand(bike.parseBleCommand().optString("o2"));
                                break;
                            case 2:
                                //临时锁车
                                writeCommand(bike.parseBleCommand().optString("c1"));
                                break;
                            case 3:
                                //还车
                                writeCommand(bike.parseBleCommand().optString("c1"));
                                break;
                        }
                    }
                }, 200);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice,
                                       BluetoothGatt gatt, int status) {
                // Any disconnect, including the one after a handled reply, clears bleDevice, so
                // writeCommand needs a new connection first.
                MainActivity.this.bleDevice = null;
            }
        });
    }

    //写入数据
    private void writeCommand(String command) {
        // The hex command is converted to bytes and written. Success is only logged, because the
        // real outcome arrives as a notification. A failure hides the loading dialog.
        BleManager.getInstance().write(
                bleDevice,
                "00001866-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                HexUtil.hexStringToBytes(command),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.log("写入", HexUtil.formatHexString(justWrite, true));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // No toast is shown on a failed write. Only the loading dialog closes.
                        hideLoading();

                    }
                });
    }

    //初始化蓝牙扫描规则
    private void initBle(BikeInfo bike) {
        // bleType 2 filters the scan by bleName. bleType 3 filters by deviceName and also prepares
        // the auth code. Other types keep the previous name.
        switch (bike.getBleType()) {
            case 2:
                bleName = bike.getBleName();
                break;
            case 3:
                bleName = bike.getDeviceName();
                initAuthCode(bike);
                break;
        }
        // Init and the scan rule run each time the riding state starts. resetRentState destroys
        // the manager again when the ride ends.
        BleManager.getInstance().init(getApplication());
        // The false argument turns off fuzzy matching, so only the exact name is found. Scans stop
        // after 10,000 ms.
        BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                .setDeviceName(false, bleName)   // 只扫描指定广播名的设备，可选
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(config);
    }

    private void initAuthCode(BikeInfo bike) {
        // The API service is shared through App. Storing it here is what makes sendPowerCommand
        // usable.
        apiService = App.getInstance().getApiService();
        // The same bike always gives the same code, because both inputs come from its own names.
        authCode = EncryptUtil.encrypt(bike.getBleName(), bike.getDeviceName());
        // The lambda reads authCode each time the service asks, and passes 0 and null as the other
        // arguments.
        apiService.setAuthCodeCreator(deliverer -> deliverer.postAuthCode(authCode, 0, null));
    }

    //锐祺方式扫描电单车
    private void scanBle(BikeInfo bike, int command) {
        // The loading text is chosen per command. A return (3) shows none here.
        switch (command) {
            case 1:
                showLoading("解锁中");
                break;
            case 2:
                showLoading("临时锁车中");
                break;
        }
        // A stored MAC lets unlock and temporary lock skip the scan. A return, or a ride with no
        // stored MAC, scans with the initBle rule first.
        if (TextUtils.isEmpty(bleMac) || command == 3) {
            //没有蓝牙MAC、去扫描
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    // A scan that fails to start hides the loading dialog. For a return it offers
                    // a forced return.
                    if (success) {
                        //开始扫描
                        LogUtil.log("BLE扫描连接", "开始扫描");
                    } else {
                        //连接失败
                        hideLoading();
                        if (command == 3) {
                            showForceReturnDialog("检测到电单车不在您身旁", "连接蓝牙失败");
                        } else {
                            showToast("没有发现电单车");
                        }
                    }
                }

                @Override
                public void onScanning(BleDevice result) {
                    //设备发现中
                    LogUtil.log("BLE扫描" + bleName, "扫描中设备" + result.getName());
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    //扫描完成
                    if (scanResultList.size() == 0) {
                        //连接失败
                        hideLoading();
                        if (command == 3) {
                            showForceReturnDialog("检测到电单车不在您身旁", "蓝牙开始扫描失败");
                        } else {
                            showToast("没有发现电单车,请靠近电单车后再试");
                        }
                    } else {
                        // Each entry is checked. An entry whose name equals the bike's deviceName
                        // stores its MAC and sends the command. Each other entry shows the
                        // not-found message or the forced-return dialog.
                        for (BleDevice device : scanResultList) {
                            LogUtil.log("BLE扫描", "扫描到的设备" + device.getName());
                            if (!TextUtils.isEmpty(device.getName()) && device.getName().equals(bike.getDeviceName())) {
                                bleMac = device.getMac();
                                sendPowerCommand(bike, command);
                            } else {
                                //连接失败
                                if (command == 3) {
                                    showForceReturnDialog("检测到电单车不在您身旁", "蓝牙开始扫描失败");
                                } else {
                                    showToast("没有发现电单车,请靠近电单车后再试");
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLeScan(BleDevice result) {
                    //设备发现

                }
            });
        } else {
            //有蓝牙MAC、直接发送开关电指令
            sendPowerCommand(bike, command);
        }
    }

    /**
     * Power results are observed on the main thread after the call runs on the io scheduler. Every
     * outcome clears pendingCommand, then cancels the Bluetooth client's tasks and disconnects it
     * before the final message.
     */
    private void sendPowerCommand(BikeInfo bike, int command) {
        //执行启停操作命令
        switch (command) {
            // powerOn means unlock here. forcePowerOff serves both temporary lock and return
            // below.
            case 1:
                //解锁
                apiService.powerOn(bleMac).subscribeOn(
                        rx.schedulers.Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()).subscribe(
                        result -> {
                            // On success ACC state 0 is uploaded, the same value the FastBle
                            // unlock reply sends.
                            if (result.isSuccess()) {
                                LogUtil.log("锐祺蓝牙", "解锁成功");
                                pendingCommand = 0;
                                //上报ACC状态
                                x.task().run(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.uploadCarLog(mapManager.getEndItem().getCarNum(), 0);
                                    }
                                });
                                // The disconnect is scheduled with a 1000 ms argument, and the
                                // toast and loading dismissal with another 1000 ms after that.
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getBluetoothClient().cancelAllTask();
                                        App.getInstance().getBluetoothClient().disconnect();
                                        x.task().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast("解锁成功");
                                                hideLoading();
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            } else {
                                pendingCommand = 0;
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getBluetoothClient().cancelAllTask();
                                        App.getInstance().getBluetoothClient().disconnect();
                                        x.task().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //连接失败
                                                showToast("解锁失败");
                                                hideLoading();
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            }
                        }, throwable -> {
                            pendingCommand = 0;
                            x.task().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getBluetoothClient().cancelAllTask();
                                    App.getInstance().getBluetoothClient().disconnect();
                                    x.task().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //连接失败
                                            showToast("解锁失败");
                                            hideLoading();
                                        }
                                    }, 1000);
                                }
                            }, 1000);
                        }
                );
                break;
            // A temporary lock uploads ACC state 1 on success and follows the same
            // disconnect-then-toast timing as unlock.
            case 2:
                //临时锁车
                apiService.forcePowerOff(bleMac).subscribeOn(
                        rx.schedulers.Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()).subscribe(
                        result -> {
                            if (result.isSuccess()) {
                                LogUtil.log("锐祺蓝牙", "锁车成功");
                                pendingCommand = 0;
                                //上报ACC状态
                                x.task().run(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.uploadCarLog(mapManager.getEndItem().getCarNum(), 1);
                                    }
                                });
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getBluetoothClient().cancelAllTask();
                                        App.getInstance().getBluetoothClient().disconnect();
                                        x.task().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast("临时锁车成功");
                                                hideLoading();
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            } else {
                                pendingCommand = 0;
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getBluetoothClient().cancelAllTask();
                                        App.getInstance().getBluetoothClient().disconnect();
                                        x.task().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //连接失败
                                                showToast("临时锁车失败");
                                                hideLoading();
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            }
                        }, throwable -> {
                            pendingCommand = 0;
                            x.task().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getBluetoothClient().cancelAllTask();
                                    App.getInstance().getBluetoothClient().disconnect();
                                    x.task().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //连接失败
                                            showToast("临时锁车失败");
                                            hideLoading();
                                        }
                                    }, 1000);
                                }
                            }, 1000);
                        }
                );
                break;
            // A return uses the same power-off call as a temporary lock. It differs in what
            // follows: submitting the order on success, or a forced-return offer on failure.
            case 3:
                //还车
                apiService.forcePowerOff(bleMac).subscribeOn(
                        rx.schedulers.Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()).subscribe(
                        result -> {
                            if (result.isSuccess()) {
                                LogUtil.log("锐祺蓝牙", "还车上锁成功");
                                // A successful Bluetooth return marks userCoordFlag as 1 before
                                // the order is submitted.
                                userCoordFlag = 1;
                                pendingCommand = 0;
                                //上报ACC状态
                                x.task().run(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.uploadCarLog(mapManager.getEndItem().getCarNum(), 1);
                                    }
                                });
                                // The order is submitted once the client has been disconnected,
                                // with the bike's coordinates, the phone's position and flag 1.
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getBluetoothClient().cancelAllTask();
                                        App.getInstance().getBluetoothClient().disconnect();
                                        //请求还车接口
                                        presenter.submitRentOrder(getRequestManager().getUnfinishedOrderNum(), bike.getLongitude(), bike.getLatitude(), mapManager.getCurrentLatLng().longitude, mapManager.getCurrentLatLng().latitude, 1);
                                    }
                                }, 1000);
                            } else {
                                // A failed result and an error both end in the forced-return
                                // dialog, with the same reason text.
                                pendingCommand = 0;
                                x.task().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getBluetoothClient().cancelAllTask();
                                        App.getInstance().getBluetoothClient().disconnect();
                                        x.task().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //连接失败
                                                hideLoading();
                                                showForceReturnDialog("检测到电单车不在您身旁", "蓝牙开始扫描失败");
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            }
                        }, throwable -> {
                            pendingCommand = 0;
                            x.task().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    App.getInstance().getBluetoothClient().cancelAllTask();
                                    App.getInstance().getBluetoothClient().disconnect();
                                    x.task().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //连接失败
                                            hideLoading();
                                            showForceReturnDialog("检测到电单车不在您身旁", "蓝牙开始扫描失败");
                                        }
                                    }, 1000);
                                }
                            }, 1000);
                        }
                );
                break;
        }
    }

    //重置状态
    private void resetRentState() {
        // Clears the stored device, names, MAC and auth code, then shuts down both Bluetooth
        // stacks. initBle must run again, when the next riding state starts, before any further
        // command.
        bleDevice = null;
        bleName = "";
        bleMac = "";
        authCode = "";
        // The bleType 3 client and the FastBle manager are both stopped, whichever one the ride
        // used.
        App.getInstance().getBluetoothClient().cancelAllTask();
        App.getInstance().getBluetoothClient().disconnect();
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    //显示强制还车提示框
    private void showForceReturnDialog(String reason, String detail) {
        // Resets the failure count and stores detail as errorMsg for ForceReturnCarActivity.
        // Confirming sends GPS command 3, whose answer opens that screen with request code 7.
        lockRetryCount = 0;
        errorMsg = detail;
        showDialog("警告", reason + "，是否需要强制还车？", "我要强制还车", "不需要", new DialogListener() {
            @Override
            public void onConfirm() {
                //强制还车
                presenter.operCarByGPS(carNum, 3);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    //骑行用时
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // times is read as days, hours, minutes and seconds. Days fold into hours, so {1, 2,
            // 5, 30} gives 26 hours and the text 26:05:30.
            long[] times = DateUtil.getTimeRemaining(rentStartTime);
            String hour;
            String minute;
            String second;

            // Hours are not capped, so a ride of more than 99 hours shows three digits.
            long hours = times[0] * 24 + times[1];
            // Each part is zero-padded to two digits: 7 becomes "07", 12 stays "12".
            if (hours < 10) {
                hour = "0" + hours + ":";
            } else {
                hour = hours + ":";
            }

            if (times[2] < 10) {
                minute = hour + "0" + times[2] + ":";
            } else {
                minute = hour + times[2] + ":";
            }

            if (times[3] < 10) {
                second = minute + "0" + times[3];
            } else {
                second = minute + times[3];
            }
            useTimeText.setText(second);
            // Tick 0 also matches, so the first run after the ride starts already refreshes the
            // car with code 4.
            if (tickCount % 300 == 0) {
                //每5分钟刷新一次车辆信息
                presenter.getCarInfo(carNum, 0, 4);
            }
            tickCount++;
            // The runnable stops by not reposting itself once isRiding is false. The run already
            // queued still executes one last time.
            if (isRiding)
                handler.postDelayed(this, 1000);
        }
    };

    /**
     * Values for msg.what: onClick sends MSG_REFRESH and payWithAlipay sends MSG_ALIPAY_RESULT.
     */
    private static final int MSG_SHOW_MAIN_SHEET = 0;
    private static final int MSG_REFRESH = 1;
    private static final int MSG_ALIPAY_RESULT = 2;
    private static final int MSG_RELOAD_USER = 3;

    /**
     * Created during field initialisation on the main thread, so messages sent from the Alipay
     * thread are handled on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Messages arrive from onClick (refresh) and payWithAlipay (payment result). An unknown
        // what value is ignored.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_SHOW_MAIN_SHEET:
                    //打开主页面板
                    mainSheet.setVisibility(View.VISIBLE);
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    break;
                case MSG_REFRESH:
                    //刷新按钮
                    refreshCar();
                    break;
                case MSG_ALIPAY_RESULT:
                    //处理支付宝
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    // Any status other than the success value shows a failure toast and leaves the
                    // bill panel open.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the home panel shows at once. A loading dialog then covers a
                        // wait posted with a 5000 ms argument before the success dialog appears.
                        setState(STATE_IDLE);
                        showLoading("验证支付信息中");
                        // Confirming the success dialog reloads user info, so balance and order
                        // state come from the server.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showDialog("提示", "支付成功", "好的", "", new DialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        presenter.getUserInfo(false);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }, 5000);
                    } else {
                        // The unfinished order stays, so paying again, or a refresh that reaches
                        // the open order again, returns to the bill.
                        showToast("支付失败");
                    }
                    break;
                case MSG_RELOAD_USER:
                    //刷新余额
                    presenter.getUserInfo(false);
                    break;
            }
        }
    };
}
