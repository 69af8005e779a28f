/*
 * Shows account balance records, each a JSONObject, as RecyclerView rows with flow name, time and
 * signed amount. Mutators change the items list and then post the matching notification.
 * createHolder inflates a row and injects its views through xUtils, and bindHolder fills them from
 * the JSON fields.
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

public class RechargeAdapter extends RecyclerView.Adapter {
    /**
     * Rows in display order; every position given to the methods must fit this list or ArrayList
     * throws IndexOutOfBoundsException.
     */
    private ArrayList<JSONObject> items;

    public RechargeAdapter() {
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
        // The payload goes unused here; onBindViewHolder rebinds the whole row.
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
     * rows between by one. Either way the change is the single move notifyItemMoved reports.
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

    public void bindHolder(RechargeHolder holder, int pos) {
        JSONObject data = items.get(pos);
        holder.flowNameView.setText(data.optString("flowName"));
        // optLong gives 0 when createTime is missing, and that 0 is passed to the formatter as it
        // is.
        holder.createTimeView.setText(DateUtil.formatTime(data.optLong("createTime")));
        // flowDirection 1 is shown with "+". Any other value, including a missing field that
        // optInt reads as 0, is shown with "-". A referAmount of 20 gives "+20.0元" or "-20.0元".
        if (data.optInt("flowDirection") == 1) {
            holder.referAmountView.setText("+"+data.optDouble("referAmount") + "元");
        } else {
            holder.referAmountView.setText("-"+data.optDouble("referAmount") + "元");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public RechargeHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView adds the row itself while the parent still
        // supplies its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_recharge,
                parent, false);
        RechargeHolder vh = new RechargeHolder(v);// 生成VH
        x.view().inject(vh, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindHolder((RechargeHolder) vh, pos);// 绑定VH
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class RechargeHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_flow_name)
        public TextView flowNameView;
        @ViewInject(R.id.tv_refer_amount)
        public TextView referAmountView;
        @ViewInject(R.id.tv_create_time)
        public TextView createTimeView;

        public RechargeHolder(View v) {
            super(v);
        }
    }
}
