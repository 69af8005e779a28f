/*
 * Checks the wallet screens against Backend's server. Most tests log in, create orders with post
 * and settle them with notifyPaid before building an activity, so the screen starts from that
 * server state. The two tests that use the app's own pay buttons see 支付失败 (payment failed) and
 * nothing credited, then credit the order with paidInAlipay. Balances are read back from the
 * server's userInfo with a 0.001 tolerance. The last test builds 21 top-ups and one deposit to
 * check paging, refresh and the detail screen.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Wallet, top-up, deposit and its refund, transactions (issue 9, jobs 1-5). Payments stay with the
 * real Alipay SDK, which answers unpaid here: its PayTask cannot be shadowed, as Robolectric fails
 * to instrument its constructor. Alipay's notification then stands for the person paying.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * loadSession runs before buildActivity, so whatever it prepares is in place when setup() runs
     * onCreate, onStart and onResume in one go.
     */
    private static WalletActivity wallet(String phone) throws Exception {
        Backend.login(phone);
        Backend.loadSession();
        return Robolectric.buildActivity(WalletActivity.class).setup().get();
    }

    @Test
    public void walletShowsBalanceAndDepositAndOpensTheTransactions() throws Exception {
        Backend.login("13800009001");
        Backend.notifyPaid((String) Backend.post("CreateRechargeOrderModel", "cardId", "2", "payType", "1"));
        Backend.loadSession();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // card 2: 20 yuan with 2 given, shown as one sum
        assertEquals("22.0", text(wallet, R.id.tv_pay_account));
        // With no deposit paid, the deposit row reads 保证金充值 (deposit top-up), the same title the
        // refund test waits to see again.
        assertEquals("保证金充值", text(wallet, R.id.tv_bond_title));
        Backend.tap(wallet, R.id.tv_title_right);
        assertEquals(RechargeListActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topUpOrdersThePickedCardWhichAlipayCredits() throws Exception {
        WalletActivity wallet = wallet("13800009002");
        Backend.tap(wallet, R.id.btn_recharge_account);
        RechargeAccountActivity recharge = Backend.open(wallet, RechargeAccountActivity.class);
        // the server's cards come reversed: 100, 50, 20, 10
        assertEquals("充50.0元", text(recharge, R.id.tv_money2));
        Backend.tap(recharge, R.id.tv_money2);
        Backend.tap(recharge, R.id.btn_recharge_account);
        // offline the Alipay SDK answers unpaid, and nothing is credited before Alipay's notification
        Backend.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.0, Backend.server().userInfo("13800009002").getDouble("balanceAccount"), 0.001);
        Backend.paidInAlipay("CreateRechargeOrderModel");
        // The 50 card credits 50.0 to balanceAccount and 5.0 to freeAccount as separate fields.
        // The wallet screen shows such a pair as one sum, for example 20 + 2 = 22.0 for card 2.
        assertEquals(50.0, Backend.server().userInfo("13800009002").getDouble("balanceAccount"), 0.001);
        assertEquals(5.0, Backend.server().userInfo("13800009002").getDouble("freeAccount"), 0.001);
    }

    @Test
    public void depositOrderShowsItsAmountAndAlipayCreditsIt() throws Exception {
        WalletActivity wallet = wallet("13800009003");
        Backend.tap(wallet, R.id.cl_bond);
        RechargeBondActivity bond = Backend.open(wallet, RechargeBondActivity.class);
        // This 199.0 is what depositAccount holds after paidInAlipay, and what the detail screen
        // later shows as +199.0元.
        assertEquals("￥199.0", text(bond, R.id.tv_bond));
        Backend.tap(bond, R.id.btn_recharge);
        Backend.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.0, Backend.server().userInfo("13800009003").getDouble("depositAccount"), 0.001);
        Backend.paidInAlipay("CreateDepositOrderModel");
        assertEquals(199.0, Backend.server().userInfo("13800009003").getDouble("depositAccount"), 0.001);
    }

    @Test
    public void depositRefundIsConfirmedAndShown() throws Exception {
        Backend.login("13800009004");
        Backend.notifyPaid((String) Backend.post("CreateDepositOrderModel", "payType", "1"));
        Backend.loadSession();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // With a deposit already paid, tapping the deposit row asks for a refund instead of
        // opening RechargeBondActivity as in the previous test.
        Backend.tap(wallet, R.id.cl_bond);
        Backend.confirm("保证金将于1~3个工作日内返还到您的充值账户，期间不可取消，如需用车请重新充值，确定退款？");
        // The title falls back to deposit top-up once the refund has answered; only then are the
        // 退款成功 (refund succeeded) toast and the server checked.
        Backend.waitUntil(() -> text(wallet, R.id.tv_bond_title).equals("保证金充值"));
        assertEquals("退款成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, Backend.server().userInfo("13800009004").getDouble("depositAccount"), 0.001);
    }

    /** A finger from the middle of the list, moved by dy pixels and lifted. */
    private static void pull(View layout, float dy) {
        // Events go through the layout's own dispatchTouchEvent, at x 10 and at times 0, 50 and
        // 100 ms. A negative dy moves up to load more, and a positive one pulls down to refresh.
        float y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    @Test
    public void transactionsArePagedByTabAndOpenTheirDetail() throws Exception {
        Backend.login("13800009005");
        // 21 paid top-ups are one more than the first page of 20, so the second page holds exactly
        // one row.
        for (int k = 0; k < 21; k++) {
            Backend.notifyPaid((String) Backend.post("CreateRechargeOrderModel", "cardId", "1", "payType", "1"));
        }
        String deposit = (String) Backend.post("CreateDepositOrderModel", "payType", "1");
        Backend.notifyPaid(deposit);
        RechargeListActivity list = Robolectric.buildActivity(RechargeListActivity.class).setup().get();
        RecyclerView account = list.findViewById(R.id.rv_account);
        RecyclerView bond = list.findViewById(R.id.rv_bond);
        Backend.waitUntil(() -> account.getAdapter().getItemCount() == 20 && bond.getAdapter().getItemCount() == 1);
        // 100 dp converted to pixels, so the pull covers the same distance at any density the test
        // runs at, for example 200 px at density 2.0.
        float distance = 100 * list.getResources().getDisplayMetrics().density;
        // load more at the end of the balance list brings the 21st row, then there is no more
        account.scrollToPosition(19);
        Backend.waitUntil(() -> !account.canScrollVertically(1));
        ViewGroup accountRefresh = list.findViewById(R.id.rl_account);
        pull(accountRefresh, -distance);
        Backend.waitUntil(() -> account.getAdapter().getItemCount() == 21);
        // A second upward pull, after all 21 rows have loaded, must ask for nothing more.
        pull(accountRefresh, -distance);
        // the footer (after the list and the header) does not show: nothing more is asked
        assertEquals(View.GONE, accountRefresh.getChildAt(2).getVisibility());
        // pull to refresh starts again from the first page
        account.scrollToPosition(0);
        Backend.waitUntil(() -> !account.canScrollVertically(-1));
        // Pulling down from the top reloads from the first page, so the count goes from 21 back to
        // 20.
        pull(accountRefresh, distance);
        Backend.waitUntil(() -> account.getAdapter().getItemCount() == 20);

        Backend.tap(list, R.id.cl_bond_list);
        // getChildCount counts laid-out views rather than adapter items, so this waits until the
        // row is on screen before clicking it.
        Backend.waitUntil(() -> bond.getChildCount() == 1);
        bond.getChildAt(0).performClick();
        RechargeDetailActivity detail = Backend.open(list, RechargeDetailActivity.class);
        // The regex keeps the value of out_trade_no, everything between its '=' and the next '&'
        // or the end, as the expected order number.
        assertEquals(deposit.replaceAll(".*out_trade_no=([^&]*).*", "$1"), text(detail, R.id.tv_order));
        assertEquals("保证金充值", text(detail, R.id.tv_pay_type));
        assertEquals("+199.0元", text(detail, R.id.tv_money));
        // 支付宝 is Alipay, shown for an order that was posted with payType 1.
        assertEquals("支付宝", text(detail, R.id.tv_pay_state));
    }
}
