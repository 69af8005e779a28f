/*
 * The list's titles come from the help_titles string array and are loaded into the adapter once,
 * in onCreate. A tap sends the tapped title to the detail screen as the "title" extra. The call
 * button asks the presenter for the service phone, and the answer comes back in
 * onServicePhoneLoaded. That method opens the dialer only in business hours and otherwise shows
 * the number and the hours in a toast. The presenter is attached in onCreate and detached in
 * onDestroy.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.quariria.customer.R;
import com.quariria.customer.adapter.IssueAdapter;
import com.quariria.customer.presenter.ServiceCallPresenter;
import com.quariria.customer.util.DateUtil;
import com.quariria.customer.view.ServerPhoneView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Customer service centre: the help questions and agreements, each opening ServerDetailActivity
 * with its title, and the service phone, dialled in business hours.
 */
@ContentView(R.layout.activity_server)
public class ServerActivity extends BaseActivity implements ServerPhoneView {

    private ServiceCallPresenter presenter = new ServiceCallPresenter();
    @ViewInject(R.id.rv_list)
    private SwipeMenuRecyclerView issueList;

    private IssueAdapter adapter = new IssueAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("客服中心");
        presenter.attachView(this);
        issueList.setLayoutManager(new LinearLayoutManager(this));
        // The tapped position indexes the adapter's items, the same titles loaded at the end of
        // onCreate.
        issueList.setSwipeItemClickListener((itemView, position) -> {
            Intent intent = new Intent(this, ServerDetailActivity.class);
            intent.putExtra("title", adapter.getItem(position));
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        issueList.setAdapter(adapter);
        // Arrays.asList alone gives a fixed-size list; the ArrayList copy is a growable list.
        adapter.addItems(new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.help_titles))));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Event(R.id.btn_call)
    private void onClick(View view) {
        // The number is not returned here; it arrives later through onServicePhoneLoaded.
        presenter.getServiceCall();
    }

    @Override
    public void onServicePhoneLoaded(String phone) {
        if (DateUtil.isBusinessHours()) {
            // ACTION_DIAL only fills the number into the dialer, and the user still presses call
            // there.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } else {
            showToast("客服电话" + phone + "，服务时间每天9:00-18:00");
        }
    }
}
