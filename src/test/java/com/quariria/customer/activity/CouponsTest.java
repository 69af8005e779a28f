/*
 * Drives the coupon screens against the backend replacement. The first test opens my coupons from
 * the personal screen and sees the empty picture. It then claims two coupons by posting to the
 * server, pulls to refresh, and checks each row's title, limit, amount and expiry. The other two
 * tests open the activity coupon list and claim a coupon by tapping its row. They check the row's
 * flag, the toast and the server's coupon list, including a double tap and the list seen by a user
 * of no school.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.adapter.ActionCouponAdapter;
import com.quariria.customer.config.App;
import com.yanzhenjie.recyclerview.swipe.SwipeAdapterWrapper;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: my coupons and the activity coupons. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /**
     * Reads the text of a view inside a list row; the id must name a TextView in that row, or the
     * cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myCouponsShowTheEmptyPictureThenTheCouponsReceived() throws Exception {
        Backend.login("13800012001");
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        Backend.tap(personal.findViewById(R.id.cl_3));
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class,
                shadowOf(personal).getNextStartedActivity()).setup().get();
        View empty = coupons.findViewById(R.id.iv_no_coupon);
        // The empty picture only shows once the screen has received the first, empty, answer.
        Backend.waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        // These claims go straight to the server, so the open screen knows nothing of them until
        // it asks again.
        Backend.post("ReceiveActivityCouponModel", "couponId", "1");
        Backend.post("ReceiveActivityCouponModel", "couponId", "2");
        // Pulling down the refresh layout makes the screen request its list again, which now holds
        // exactly the two claimed coupons.
        Backend.pullDown(coupons.findViewById(R.id.rl_data));
        RecyclerView rows = coupons.findViewById(R.id.rv_list);
        Backend.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        View limited = rows.getChildAt(0);
        assertEquals("东湖大学满5减3", text(limited, R.id.tv_titie));
        assertEquals("限东湖大学标准款满5元时可用", text(limited, R.id.tv_limit_msg));
        assertEquals("￥3.0", text(limited, R.id.tv_discount_money));
        // The expiry is taken from the server's own list, and the expected text formats it with
        // the pattern yyyy-MM-dd HH:mm:ss in the default time zone.
        long expire = ((JSONObject) Backend.post("GetUserCouponListModel", "pageNum", "1", "numPerPage", "20"))
                .getJSONArray("rows").getJSONObject(0).getLong("expireTime");
        assertEquals("有效期：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expire)),
                text(limited, R.id.tv_expire_time));
        // The second coupon has no school limit, and its row shows a fixed text in place of a
        // limit message.
        assertEquals("通用券", text(rows.getChildAt(1), R.id.tv_limit_msg));
    }

    @Test
    public void activityCouponsOfTheSchoolAreClaimedIntoMyCoupons() throws Exception {
        Backend.readyToRent("13800012002");
        MainActivity main = Backend.openMain();
        // The activity button is tapped only once the session holds school 1, because the list it
        // opens depends on the user's school.
        Backend.waitUntil(() -> App.getInstance().getUserSession().getSchoolId() == 1);
        Backend.tap(main.findViewById(R.id.iv_activity));
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = action.findViewById(R.id.rv_list);
        // the one for every school and school 1's, not school 2's
        Backend.waitUntil(() -> rows.getChildCount() == 2);
        // Row 0 is the coupon for every school; row 1 is school 1's coupon.
        View row = rows.getChildAt(1);
        assertEquals("东湖大学满5减3(限东湖大学,标准款使用)", text(row, R.id.tv_titie));
        assertEquals("满5元可用", text(row, R.id.tv_limit_msg));
        assertEquals("点击领取", text(row, R.id.tv_receive_flag));

        // Tapping the row claims the coupon, and the flag turns to the claimed text only after the
        // server has answered.
        row.performClick();
        Backend.waitUntil(() -> text(rows.getChildAt(1), R.id.tv_receive_flag).equals("已领取"));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        JSONObject mine = (JSONObject) Backend.post("GetUserCouponListModel", "pageNum", "1", "numPerPage", "20");
        assertEquals(1, mine.getInt("total"));
        assertEquals("东湖大学满5减3", mine.getJSONArray("rows").getJSONObject(0).getString("title"));
    }

    @Test
    public void claimingACouponAlreadyReceivedShowsTheServersMessage() throws Exception {
        Backend.login("13800012003");
        ActionActivity action = Robolectric.buildActivity(ActionActivity.class).setup().get();
        RecyclerView rows = action.findViewById(R.id.rv_list);
        Backend.waitUntil(() -> rows.getChildCount() > 0);
        // a second tap before the first claim has come back
        rows.getChildAt(0).performClick();
        rows.getChildAt(0).performClick();
        Backend.waitUntil(() -> ShadowToast.showedToast("您已领取过该优惠券"));
        Backend.waitUntil(() -> text(rows.getChildAt(0), R.id.tv_receive_flag).equals("已领取"));
        // a user of no school sees every school's coupons; a school-only one closes its limit
        Backend.waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("西溪学院骑行券(限西溪学院使用)", text(rows.getChildAt(2), R.id.tv_titie));
        // the claimed row's holder, recycled for an unclaimed coupon, loses the gray look
        ActionCouponAdapter.ActionCouponHolder holder =
                (ActionCouponAdapter.ActionCouponHolder) rows.getChildViewHolder(rows.getChildAt(0));
        ((ActionCouponAdapter) ((SwipeAdapterWrapper) rows.getAdapter()).getOriginAdapter()).bindHolder(holder, 2);
        assertEquals("点击领取", holder.receiveView.getText().toString());
        assertEquals(action.getResources().getColor(R.color.action_coupon_flag),
                ((ColorDrawable) holder.receiveView.getBackground()).getColor());
    }
}
