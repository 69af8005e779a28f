/*
 * Lists schools from a list of JSONObjects that the caller owns, and passes row clicks and long
 * clicks on to an optional SchoolSelectListener. The adapter keeps the caller's list by reference
 * and posts no notifications of its own, so whoever changes that list must notify. The holder
 * finds its text view with findViewById in its constructor.
 */
package com.quariria.customer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quariria.customer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SchoolChooseAdapter extends RecyclerView.Adapter {
    private ArrayList<JSONObject> schools;
    private SchoolSelectListener listener;

    public SchoolChooseAdapter(ArrayList<JSONObject> schools) {
        this.schools = schools;
    }

    public void bindHolder(final SchoolHolder holder, int pos) {
        holder.schoolName.setText(schools.get(pos).optString("schoolName"));
        // Handlers are attached only when a listener was set before this row was bound, and rows
        // bound earlier get them when they are next bound. The listener field is read at click
        // time, so replacing the listener also affects rows that are already wired.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not at bind time, so the school
                    // chosen matches where the row sits now.
                    int pos = holder.getLayoutPosition();
                    listener.onSchoolClick(schools.get(pos));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = holder.getLayoutPosition();
                    listener.onSchoolLongClick(schools.get(pos));
                    // Returning false leaves the long press unconsumed, so the click handler also
                    // runs when the finger lifts.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return schools.size();
    }

    public SchoolHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_choose_schools,
                parent, false);
        return new SchoolHolder(v);// 生成VH
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        bindHolder((SchoolHolder) vh, pos);// 绑定VH
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setListener(SchoolSelectListener listener) {
        this.listener = listener;
    }

    public interface SchoolSelectListener {
        void onSchoolClick(JSONObject data);

        void onSchoolLongClick(JSONObject data);
    }

    public static class SchoolHolder extends RecyclerView.ViewHolder {
        public TextView schoolName;

        public SchoolHolder(View v) {
            super(v);
            schoolName = v.findViewById(R.id.tv_data);
        }
    }
}
