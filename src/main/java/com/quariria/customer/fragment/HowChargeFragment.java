/*
 * Presents the fragment_how_charge help page with a heading of "问题：" and the caller's "title"
 * argument. onCreate keeps the string, onCreateView inflates the layout without attaching it and
 * holds the heading view, and onActivityCreated fills it in.
 */
package com.quariria.customer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quariria.customer.R;

public class HowChargeFragment extends Fragment {
    private TextView titleView;
    private String title;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = (String) getArguments().get("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_how_charge, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_server_title);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a title argument of "押金", this shows "问题：押金"; with no title, it shows "问题：null".
        titleView.setText("问题：" + title);
    }

}
