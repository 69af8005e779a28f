/*
 * Shows the answer to one help-center question, chosen by the "title" extra of the launching
 * intent. onCreate reads that extra, then showContent matches it against a fixed set of question
 * titles. Questions with their own layout get a dedicated fragment. Simple ones get a
 * ServerFragment whose "info" argument holds the answer text. Agreement titles forward to
 * ProtocolActivity and close this screen. Each fragment branch gets the shared args bundle holding
 * the title and commits its own replace into the container layout, so exactly one fragment is
 * shown, or none if the title matches no case.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.quariria.customer.R;
import com.quariria.customer.view.BaseView;
import com.quariria.customer.fragment.AccidentFragment;
import com.quariria.customer.fragment.ErrorPayMoreFragment;
import com.quariria.customer.fragment.ForgetLockCarFragment;
import com.quariria.customer.fragment.HowChargeFragment;
import com.quariria.customer.fragment.HowUseFragment;
import com.quariria.customer.fragment.LockCarOrReturnCarFragment;
import com.quariria.customer.fragment.ReturnCarNotRangesFragment;
import com.quariria.customer.fragment.SchoolRangesFragment;
import com.quariria.customer.fragment.ServerFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_server_detail)
public class ServerDetailActivity extends BaseActivity implements BaseView {
    /**
     * Question title copied from the launching intent by readTitle; it feeds both the fragment
     * arguments and the protocol intent.
     */
    private String title;
    /**
     * Opened once per showContent call; at most one switch branch commits it, since a fragment
     * transaction can be committed only once.
     */
    private FragmentTransaction transaction;

    /**
     * Host for the answer fragment; every fragment branch replaces into R.id.container, the id
     * this view is injected from.
     */
    @ViewInject(R.id.container)
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readTitle must run before showContent, which copies title into the fragment arguments
        // and the protocol intent; reversing the order would pass a null title.
        readTitle();
        showContent();
    }

    private void readTitle() {
        title = getIntent().getStringExtra("title");
    }

    private void showContent() {
        // The header text is the same help-center heading whichever question is shown.
        initTitle("客服中心");
        // Begun before the switch even though the agreement branch starts an activity instead and
        // never commits it.
        transaction = getSupportFragmentManager().beginTransaction();
        // One bundle shared by whichever fragment is created, so every fragment finds the question
        // under the key "title".
        Bundle args = new Bundle();
        args.putString("title", title);
        // Default instance only; each plain-text branch replaces it with a fresh ServerFragment
        // before using it.
        ServerFragment serverFragment = new ServerFragment();
        // Built up front for the agreement branch, which forwards the same title to
        // ProtocolActivity.
        Intent intent = new Intent(ServerDetailActivity.this, ProtocolActivity.class);
        intent.putExtra("title", title);
        // Switches on the raw extra, which holds the same value readTitle copied into title. Each
        // case must match the question string passed in the intent exactly, character for
        // character, or the default branch is taken.
        switch (getIntent().getStringExtra("title")) {
            case "电单车如何收费？":
                // Questions with a dedicated layout, like this one, get their own fragment class
                // that receives only the title argument.
                HowChargeFragment howChargeFragment = new HowChargeFragment();
                howChargeFragment.setArguments(args);
                transaction.replace(R.id.container, howChargeFragment);
                transaction.commit();
                break;
            case "骑行碰到事故怎么办？":
                AccidentFragment accidentFragment = new AccidentFragment();
                accidentFragment.setArguments(args);
                transaction.replace(R.id.container, accidentFragment);
                transaction.commit();
                break;
            case "租完车之后如何使用？":
                HowUseFragment howUseFragment = new HowUseFragment();
                howUseFragment.setArguments(args);
                transaction.replace(R.id.container, howUseFragment);
                transaction.commit();
                break;
            case "如何更换绑定手机？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                // Plain-text answers go through ServerFragment, with the answer text added under
                // "info" to the same args bundle already handed to the fragment.
                args.putString("info", "点击首页左上角进入个人中心，然后点击头像，选择【更换绑定手机号】进行操作。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "忘记锁车，还车怎么办？":
                ForgetLockCarFragment forgetLockCarFragment = new ForgetLockCarFragment();
                forgetLockCarFragment.setArguments(args);
                transaction.replace(R.id.container, forgetLockCarFragment);
                transaction.commit();
                break;
            case "易百客出行账户怎么注销？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "请在8:00~18:00期间拨打客服电话0000-00000000，提供相应资料，身份验证通过后，客服将会为您处理。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "临时停车与还车有什么区别？":
                LockCarOrReturnCarFragment lockCarOrReturnCarFragment = new LockCarOrReturnCarFragment();
                lockCarOrReturnCarFragment.setArguments(args);
                transaction.replace(R.id.container, lockCarOrReturnCarFragment);
                transaction.commit();
                break;
            case "怎么查看电单车的还车区域？":
                SchoolRangesFragment schoolRangesFragment = new SchoolRangesFragment();
                schoolRangesFragment.setArguments(args);
                transaction.replace(R.id.container, schoolRangesFragment);
                transaction.commit();
                break;
            case "点击还车后提示电单车不在还车区域内？":
                ReturnCarNotRangesFragment returnCarNotRangesFragment = new ReturnCarNotRangesFragment();
                returnCarNotRangesFragment.setArguments(args);
                transaction.replace(R.id.container, returnCarNotRangesFragment);
                transaction.commit();
                break;
            case "为什么实名认证前要先充值保证金？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "实名认证前先充值保证金能够从一定程度上阻止身份信息被他人冒用，保证金充值成功之后可立即退款！");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "保证金退还需要多久？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "目前保证金充值只支持支付宝渠道，退款会即时返还到支付宝内。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "如何免保证金用车？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "请点击首页左上角 -【个人中心】-【我的钱包】页面进行免保证金认证申请，注意：只有开通免保证金的学校才支持免保证金！");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "账户余额可以退款吗？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "目前账户余额是可以退款的。账户余额退款流程：请在8:00~18:00期间拨打客服电话0000-00000000，提供相应资料，客服审核通过后方可退款。退款周期约30天。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "一定要充值账户余额才能用车吗？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "租车结束后需要支付相应的租车费用。而目前支付租车费用有两种方式：余额和支付宝。如果您的余额不足以支付租车费用或不喜欢余额充值的方式，可以选择使用支付宝直接支付租车费用。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "电单车故障怎么办？":
                ErrorPayMoreFragment errorPayMoreFragment = new ErrorPayMoreFragment();
                errorPayMoreFragment.setArguments(args);
                transaction.replace(R.id.container, errorPayMoreFragment);
                transaction.commit();
                break;
            case "我的实名认证信息被使用怎么办？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "请在8:00~18:00期间拨打客服电话0000-00000000，提供相应资料，身份验证通过后，客服将会为您处理。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "实名认证一直失败怎么办？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "实名认证一直失败的情况下，在【实名认证】页面内点击页面下方的【人工认证，请点击这里】，进入人工认证页面，填写相应资料以及上传证件照片，提交后等待审核即可。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "非大陆籍用户该怎么认证？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "目前非大陆籍用户是可以进行实名认证的。认证流程：在【实名认证】页面内点击页面下方的【人工认证，请点击这里】，进入人工认证页面，填写相应资料以及上传证件照片，提交后等待审核即可。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            // All five agreement titles fall through to one branch that opens ProtocolActivity
            // instead of adding a fragment.
            case "注册服务协议":
            case "易百客信用分协议":
            case "租赁服务协议":
            case "余额充值协议":
            case "电单车骑行伤害险":
                startActivity(intent);
                // Closing this screen means back navigation skips it rather than returning to a
                // container where nothing was committed.
                finish();
                // Replaces the default animation for the switch just started with a fade in and
                // fade out.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case "手机号码注销了怎么登录？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "请在8:00~18:00期间拨打客服电话0000-00000000，提供相应资料，身份验证通过后，客服将会为您处理。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "如何查看保证金退款是否到账？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "目前保证金充值只支持支付宝渠道。请先确认您已经申请保证金退款，退还后可前往支付宝APP内查看账单情况。打开支付宝APP，点击下方菜单栏【我的】->【账单】->【搜索】，输入\"示例出行\"进行查看。如果未能查找到相应记录，请及时联系客服。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            case "车费会从保证金里面扣除吗？":
                serverFragment = new ServerFragment();
                serverFragment.setArguments(args);
                args.putString("info", "车费不会从保证金里面扣除。目前支付租车费用有两种方式：余额和支付宝，需要您选择其中一种方式支付。");
                transaction.replace(R.id.container, serverFragment);
                transaction.commit();
                break;
            // An unmatched title commits nothing, so the screen shows only its header over an
            // empty container.
            default:
                break;
        }
    }


}
