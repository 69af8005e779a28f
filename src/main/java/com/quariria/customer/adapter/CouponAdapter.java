/*
 * Shows a user's coupons, each a JSONObject, as RecyclerView rows with title, expiry, usage limit
 * and amount. Mutators such as insertItem and removeItem change the items list and then post the
 * matching notification. createHolder inflates a row and fills its views through xUtils injection,
 * and bindHolder writes each row's text from the JSON fields.
 */
package com.quariria.customer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CouponAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; every position passed to the mutators must be a valid index for this
     * list or ArrayList throws.
     */
    private ArrayList<JSONObject> items;

    public CouponAdapter() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void insertItem(int pos, JSONObject data) {
        items.add(pos, data);
        notifyItemInserted(pos);
    }

    public void addItems(ArrayList<JSONObject> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void updateItem(int pos, JSONObject data) {
        items.set(pos, data);
        // The payload is not read by this adapter; the row is bound again in full.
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
     * Moves shift rows, with or without lastToFirst, e.g. moving 3 to 0 in [a,b,c,d] gives
     * [d,a,b,c].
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

    public void bindHolder(CouponAdapter.CouponHolder holder, int pos) {
        JSONObject data = items.get(pos);
        holder.titleView.setText(data.optString("title"));
        holder.expireView.setText("有效期：" +DateUtil.formatTime(data.optLong("expireTime")));
        String msg = "";
        // A coupon with no school, car type or minimum spend is "通用券". Otherwise the parts that
        // apply are joined after "限" with no separator between them. For example, a coupon with a
        // school set and fullAmount 50 gives "限" + schoolName + "满50元时可用".
        if (data.optInt("schoolId") == 0 && data.optInt("carType") == 0 && data.optDouble("fullAmount") == 0) {
            msg = "通用券";
        } else {
            msg += "限";
            if (data.optInt("schoolId") != 0) {
                msg += data.optString("schoolName");
            }
            if (data.optInt("carType") != 0) {
                msg += data.optString("carTypeName");
            }
            if (data.optDouble("fullAmount") != 0) {
                msg += "满" + data.optString("fullAmount") + "元";
            }
            msg += "时可用";
        }
        holder.limitView.setText(msg);
        // The amount goes through optDouble, so 10 shows as "￥10.0".
        holder.discountView.setText("￥" + data.optDouble("amount"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CouponAdapter.CouponHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_coupon,
                parent, false);
        CouponAdapter.CouponHolder vh = new CouponAdapter.CouponHolder(v);// 生成VH
        // Fills the @ViewInject fields; they stay null until this runs, and bindHolder needs them
        // set.
        x.view().inject(vh, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindHolder((CouponAdapter.CouponHolder) vh, pos);// 绑定VH
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Its view fields are set by injection in createHolder, not by this constructor.
     */
    public static class CouponHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_titie)
        public TextView titleView;
        @ViewInject(R.id.tv_expire_time)
        public TextView expireView;
        @ViewInject(R.id.tv_limit_msg)
        public TextView limitView;
        @ViewInject(R.id.tv_discount_money)
        public TextView discountView;

        public CouponHolder(View v) {
            super(v);
        }
    }
}
