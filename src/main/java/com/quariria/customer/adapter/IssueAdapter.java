/*
 * Shows a list of strings, one per RecyclerView row, each in a single text view. Each mutator
 * edits the items list and then posts the matching notification, so positions passed in must be
 * valid for the list as it stands. createHolder inflates each row and fills its view field through
 * xUtils injection before the row is bound.
 */
package com.quariria.customer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quariria.customer.R;

import java.util.ArrayList;
import java.util.Collections;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class IssueAdapter extends RecyclerView.Adapter {
    private ArrayList<String> items;

    public IssueAdapter() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * pos may run from 0 to the current size; inserting at size appends.
     */
    public void addItem(int pos, String data) {
        items.add(pos, data);
        notifyItemInserted(pos);
    }

    public void addItems(ArrayList<String> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void updateItem(int pos, String data) {
        items.set(pos, data);
        notifyItemChanged(pos, data);
    }

    /**
     * Clears first, so the result holds only the given strings, and then sends a single full
     * refresh.
     */
    public void replaceItems(ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(int pos) {
        items.remove(pos);
        notifyItemRemoved(pos);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public String getItem(int pos) {
        return items.get(pos);
    }

    /**
     * With or without lastToFirst the rows between shift, e.g. moving 0 to 2 in [a,b,c] gives
     * [b,c,a].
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

    public void bindHolder(IssueHolder holder, int pos) {
        // titleView is private to IssueHolder, but the private members of a nested class are open
        // to its outer class.
        holder.titleView.setText(items.get(pos));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public IssueHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_issues,
                parent, false);
        IssueHolder vh = new IssueHolder(v);// 生成VH
        // Without this injection titleView stays null and bindHolder throws.
        x.view().inject(vh, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindHolder((IssueHolder) vh, pos);// 绑定VH
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class IssueHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_titie)
        private TextView titleView;

        public IssueHolder(View v) {
            super(v);
        }
    }
}
