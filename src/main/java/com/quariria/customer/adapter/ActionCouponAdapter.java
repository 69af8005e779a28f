/*
 * Shows promotional coupons, each a JSONObject, as RecyclerView rows, and lets callers insert,
 * append, replace, remove and reorder rows. Every mutator changes the items list first and then
 * sends the matching RecyclerView notification, so the list and the shown rows stay in step.
 * onCreateViewHolder inflates a row and fills the holder's annotated view fields through xUtils
 * injection. onBindViewHolder then writes the amount, the title with its school or car-type limit,
 * the end date, the spending limit and the claimed state into those views.
 */
package com.quariria.customer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ActionCouponAdapter extends RecyclerView.Adapter {
    /**
     * Rows in display order, so position n here is adapter position n; every index given to the
     * methods below must be in range or ArrayList throws IndexOutOfBoundsException.
     */
    private ArrayList<JSONObject> items;

    public ActionCouponAdapter() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void insertItem(int pos, JSONObject data) {
        items.add(pos, data);
        notifyItemInserted(pos);
    }

    /**
     * Appends the given rows after the current ones and sends one full refresh rather than a range
     * insert.
     */
    public void addItems(ArrayList<JSONObject> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void updateItem(int pos, JSONObject data) {
        items.set(pos, data);
        // The data passed as payload is not read anywhere in this adapter, so the row is bound
        // again in full from items.
        notifyItemChanged(pos, data);
    }

    public void removeItem(int pos) {
        items.remove(pos);
        notifyItemRemoved(pos);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public JSONObject getItem(int pos) {
        return items.get(pos);
    }

    /**
     * lastToFirst takes the row out and puts it back at toPos; otherwise adjacent swaps shift the
     * rows between. Either way moving 1 to 3 in [a,b,c,d] gives [a,c,d,b], matching notifyItemMoved.
     */
    public void moveItem(boolean lastToFirst, int fromPos, int toPos) {
        if (lastToFirst) {
            items.add(toPos, items.remove(fromPos));
        } else {
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
        }
        notifyItemMoved(fromPos, toPos);
    }

    public void bindHolder(ActionCouponHolder holder, int pos) {
        JSONObject data = items.get(pos);
        // optDouble renders the amount as a double, so an amount of 5 shows as "￥5.0".
        holder.discountView.setText("￥" + data.optDouble("amount"));
        String carStr = "";
        // With both schoolId and carType set, the title gains "(限" + schoolName + "," +
        // carTypeName + "使用)"; with only carType set it gains "(限" + carTypeName + "使用)"; with
        // neither it gains nothing.
        if (data.optInt("schoolId") != 0) {
            carStr = "(限" + data.optString("schoolName");
            if (data.optInt("carType") != 0) {
                carStr += "," + data.optString("carTypeName");
            }
            carStr += "使用)";
        } else if (data.optInt("carType") != 0) {
            carStr = "(限" + data.optString("carTypeName") + "使用)";
        }
        holder.titleView.setText(data.optString("title") + carStr);
        holder.timeView.setText("截止时间:" + DateUtil.formatTime(data.optLong("endTime"), new SimpleDateFormat("yyyy-MM-dd")));
        String limitText = "";
        // A minimum spend such as fullAmount 100 gives "满100元可用", read through optString so a
        // whole number shows no ".0". A school or car-type limit with no minimum spend leaves the
        // text empty, since the title already shows that limit. The text is set on every bind, so
        // a recycled holder never keeps an old limit.
        if (data.optInt("schoolId") == 0 && data.optInt("carType") == 0
                && data.optDouble("fullAmount") == 0) {
            limitText = "不限金额";
        } else if (data.optDouble("fullAmount") != 0) {
            limitText = "满" + data.optString("fullAmount") + "元可用";
        }
        holder.limitView.setText(limitText);
        // receiveFlag 0 means not yet claimed; any other value shows the claimed, gray look. A
        // recycled holder gets the unclaimed look back.
        if (data.optInt("receiveFlag") == 0) {
            holder.bgLayout.setBackgroundResource(R.color.action_coupon_bg);
            holder.leftLayout.setBackgroundResource(R.color.action_coupon_flag);
            holder.receiveView.setBackgroundResource(R.color.action_coupon_flag);
            holder.receiveView.setText("点击领取");
        } else {
            holder.bgLayout.setBackgroundResource(R.drawable.action_coupon_gray_shape);
            holder.leftLayout.setBackgroundResource(R.drawable.action_left_gray_shape);
            holder.receiveView.setBackgroundResource(R.drawable.action_receive_flag_gray_shape);
            holder.receiveView.setText("已领取");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ActionCouponHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView adds the row itself while the parent still
        // supplies its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_action,
                parent, false);
        ActionCouponHolder vh = new ActionCouponHolder(v);// 生成VH
        // Fills the @ViewInject fields from the inflated row; until this runs they are null, so it
        // must happen before the holder is returned for binding.
        x.view().inject(vh, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindHolder((ActionCouponHolder) vh, pos);// 绑定VH
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class ActionCouponHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_titie)
        public TextView titleView;
        @ViewInject(R.id.tv_action_time)
        public TextView timeView;
        @ViewInject(R.id.tv_limit_msg)
        public TextView limitView;
        @ViewInject(R.id.tv_discount_money)
        public TextView discountView;
        @ViewInject(R.id.ll_bg)
        public LinearLayout bgLayout;
        @ViewInject(R.id.ll_left)
        public LinearLayout leftLayout;
        @ViewInject(R.id.tv_receive_flag)
        public TextView receiveView;

        public ActionCouponHolder(View v) {
            super(v);
        }
    }
}
