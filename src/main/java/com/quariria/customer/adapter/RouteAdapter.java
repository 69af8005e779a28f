/*
 * Shows rental orders, each a JSONObject, as RecyclerView rows with car number, duration, cost,
 * start time and a status label. Mutators change the items list and then post the matching
 * notification. createHolder inflates a row and fills the holder's private view fields through
 * xUtils injection. bindHolder sets all the optional views back to visible, then lets the order
 * status hide them and choose the label's text and color.
 */
package com.quariria.customer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.config.App;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RouteAdapter extends RecyclerView.Adapter {
    /**
     * Rows in display order; every position passed in must be a valid index for this list.
     */
    private ArrayList<JSONObject> items;

    public RouteAdapter() {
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
        // The payload is not read; the row is rebound in full.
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
     * A move from 2 to 0 in [a,b,c] gives [c,a,b], with or without lastToFirst; notifyItemMoved
     * reports just that one move.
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

    public void bindHolder(RouteHolder holder, int pos) {
        JSONObject data = items.get(pos);
        // Car number, duration and start time are shown as the raw JSON strings. The cost goes
        // through optDouble, so 12 shows as "12.0元".
        holder.carNumberView.setText("车辆编号:" + data.optString("carNum"));
        holder.useTimeView.setText("用车时长:" + data.optString("rentUseDuration"));
        holder.moneyView.setText("本次花费:" + data.optDouble("orderAmount") + "元");
        holder.timeView.setText(data.optString("rentStartTime"));
        // recycled holders may still have these hidden from an earlier item
        holder.useTimeIconView.setVisibility(View.VISIBLE);
        holder.useTimeView.setVisibility(View.VISIBLE);
        holder.moneyIconView.setVisibility(View.VISIBLE);
        holder.moneyView.setVisibility(View.VISIBLE);
        // Status 0 hides the duration and cost views and shows "租车中" in red. Status 1 shows "待支付"
        // in red, and statuses 2 to 5 each show a black label.
        switch (data.optInt("status")) {
            case 0:
                holder.useTimeIconView.setVisibility(View.GONE);
                holder.useTimeView.setVisibility(View.GONE);
                holder.moneyIconView.setVisibility(View.GONE);
                holder.moneyView.setVisibility(View.GONE);
                holder.payStateView.setText("租车中");
                // The color is read from the application's resources through App.getInstance(),
                // not from the row's context.
                holder.payStateView.setTextColor(App.getInstance().getResources().getColor(R.color.red));
                break;
            case 1:
                holder.payStateView.setText("待支付");
                holder.payStateView.setTextColor(App.getInstance().getResources().getColor(R.color.red));
                break;
            case 2:
                holder.payStateView.setText("交易关闭");
                holder.payStateView.setTextColor(App.getInstance().getResources().getColor(R.color.black));
                break;
            case 3:
                holder.payStateView.setText("支付成功");
                holder.payStateView.setTextColor(App.getInstance().getResources().getColor(R.color.black));
                break;

            case 4:
                holder.payStateView.setText("退款审核中");
                holder.payStateView.setTextColor(App.getInstance().getResources().getColor(R.color.black));
                break;
            case 5:
                holder.payStateView.setText("交易结束");
                holder.payStateView.setTextColor(App.getInstance().getResources().getColor(R.color.black));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public RouteHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_route,
                parent, false);
        RouteHolder vh = new RouteHolder(v);// 生成VH
        // Fills the private @ViewInject fields; bindHolder can reach them because RouteHolder is
        // nested in this class.
        x.view().inject(vh, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindHolder((RouteHolder) vh, pos);// 绑定VH
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Every field here is private and is set by injection in createHolder, not by the constructor.
     */
    public static class RouteHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_time)
        private TextView timeView;
        @ViewInject(R.id.tv_pay_state)
        private TextView payStateView;
        @ViewInject(R.id.tv_car_number)
        private TextView carNumberView;
        @ViewInject(R.id.iv_use_time)
        private ImageView useTimeIconView;
        @ViewInject(R.id.tv_use_time)
        private TextView useTimeView;
        @ViewInject(R.id.iv_money)
        private ImageView moneyIconView;
        @ViewInject(R.id.tv_money)
        private TextView moneyView;

        public RouteHolder(View v) {
            super(v);
        }
    }
}
