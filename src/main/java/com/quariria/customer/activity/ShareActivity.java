/*
 * Shows the signed-in user's share code and sends an invitation link to social platforms through
 * the Umeng share SDK. The code on screen and the code embedded in each link both come from
 * getRequestManager().getUserName(), which is read again every time. onClick routes a tap on a
 * platform row to a share method. That method builds a UMWeb with a link, title, logo thumbnail
 * and description, then starts a ShareAction with a listener. onActivityResult passes every result
 * on to UMShareAPI, which the share flow relies on to report back through those listeners.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.util.LogUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_share)
public class ShareActivity extends BaseActivity {

    /**
     * Displays the share code; it is filled in refreshView, not in onCreate.
     */
    @ViewInject(R.id.tv_your_share_code)
    private TextView shareCodeText;

    @ViewInject(R.id.cl_weichat)
    private ConstraintLayout layoutWeChat;

    @ViewInject(R.id.cl_qq)
    private ConstraintLayout layoutQq;

    @ViewInject(R.id.cl_quan)
    private ConstraintLayout layoutWeChatCircle;

    @ViewInject(R.id.cl_weibo)
    private ConstraintLayout layoutWeibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens the share SDK opened are handed to UMShareAPI after the base
        // handling; the SDK relies on this forwarding to finish a share and invoke the listener
        // set on the ShareAction.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        initTitle("分享");
    }


    @Override
    public void refreshView() {
        // The share code is the user name as the request manager holds it at the moment of the
        // refresh.
        shareCodeText.setText(getRequestManager().getUserName());
    }

    /**
     * xUtils wires this one handler to the four rows by their ids, and each case picks the target
     * platform.
     */
    @Event({R.id.cl_weichat, R.id.cl_quan, R.id.cl_weibo, R.id.cl_qq})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.cl_weichat:
                shareToWeChat();
                break;

            case R.id.cl_quan:
                shareToWeChatCircle();
                break;

            case R.id.cl_weibo:
                shareToWeibo();
                break;

            case R.id.cl_qq:
                // The QQ row only shows a not-supported toast; no share is started.
                showToast("暂不支持");
                break;
        }
    }

    private void shareToWeChat() {
        // The link is the share page address with the current user name appended as the share_code
        // query value; the same name appears again inside the description text.
        UMWeb wechat = new UMWeb("http://www.rideshare.example/app/share.php?share_code=" + getRequestManager().getUserName());
        wechat.setTitle("校园出行神器-悦骑");
        wechat.setThumb(new UMImage(this, R.mipmap.logo));
        wechat.setDescription("扫码快速租车,最低只要1块钱,使用我的分享码【"
                + getRequestManager().getUserName() + "】认证还有优惠券赠送，快来体验吧～");
        // The action targets SHARE_MEDIA.WEIXIN. share() starts the flow and returns, and the
        // outcome arrives later in one of the listener methods, which log each stage and show a
        // toast on success or error.
        new ShareAction(this)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .withMedia(wechat)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtil.log("微信分享", "开始了");
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        LogUtil.log("微信分享", "成功了");
                        showToast("分享成功");
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        LogUtil.log("微信分享", "失败了" + throwable.getMessage());
                        // The error toast appends the throwable's message to the failure text, so
                        // the user sees the SDK's reason.
                        showToast("分享失败," + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        LogUtil.log("微信分享", "取消了");
                    }
                }).share();
    }


    /**
     * Same link, title, thumbnail and description as shareToWeChat; only the target platform,
     * SHARE_MEDIA.WEIXIN_CIRCLE, and the log tag differ.
     */
    private void shareToWeChatCircle() {
        UMWeb wechat = new UMWeb("http://www.rideshare.example/app/share.php?share_code=" + getRequestManager().getUserName());
        wechat.setTitle("校园出行神器-悦骑");
        wechat.setThumb(new UMImage(this, R.mipmap.logo));
        wechat.setDescription("扫码快速租车,最低只要1块钱,使用我的分享码【"
                + getRequestManager().getUserName() + "】认证还有优惠券赠送，快来体验吧～");
        new ShareAction(this)
                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .withMedia(wechat)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtil.log("朋友圈分享", "开始了");
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        LogUtil.log("朋友圈分享", "成功了");
                        showToast("分享成功");
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        LogUtil.log("朋友圈分享", "失败了" + throwable.getMessage());
                        showToast("分享失败," + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        LogUtil.log("朋友圈分享", "取消了");
                    }
                }).share();
    }


    /**
     * Builds the same content as the other two share methods but targets SHARE_MEDIA.SINA.
     */
    private void shareToWeibo() {
        UMWeb wechat = new UMWeb("http://www.rideshare.example/app/share.php?share_code=" + getRequestManager().getUserName());
        wechat.setTitle("校园出行神器-悦骑");
        wechat.setThumb(new UMImage(this, R.mipmap.logo));
        wechat.setDescription("扫码快速租车,最低只要1块钱,使用我的分享码【"
                + getRequestManager().getUserName() + "】认证还有优惠券赠送，快来体验吧～");
        new ShareAction(this)
                .setPlatform(SHARE_MEDIA.SINA)
                .withMedia(wechat)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtil.log("微博分享", "开始了");
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        // Unlike the other two share methods, every outcome here is only logged;
                        // the user sees no toast on success or failure.
                        LogUtil.log("微博分享", "成功了");
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        LogUtil.log("微博分享", "失败了" + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        LogUtil.log("微博分享", "取消了");
                    }
                }).share();
    }
}
