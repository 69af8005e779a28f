/*
 * Shows three example pages in a swipeable pager, with three dot images marking the current page,
 * and closes with a fade when back is pressed or the back icon is tapped. Pages are inflated into
 * a list handed to FreeBondDemoAdapter, and each page change repaints the dots.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quariria.customer.R;
import com.quariria.customer.adapter.FreeBondDemoAdapter;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_free_bond_demo)
public class FreeBondDemoActivity extends AppCompatActivity {

    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;
    @ViewInject(R.id.iv_back)
    private ImageView backButton;
    @ViewInject(R.id.iv_dot1)
    private ImageView dot1;
    @ViewInject(R.id.iv_dot2)
    private ImageView dot2;
    @ViewInject(R.id.iv_dot3)
    private ImageView dot3;

    /**
     * Order sets both page order and dot order: page 0 lights dot1, page 1 dot2, page 2 dot3.
     */
    private ArrayList<View> pages = new ArrayList<>();
    private FreeBondDemoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPages();
        initViewPager();
    }

    private void initPages() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, so the adapter decides where each page view is attached.
        pages.add(inflater.inflate(R.layout.free_bond_demo_xuexin, null));
        pages.add(inflater.inflate(R.layout.free_bond_demo_school, null));
        pages.add(inflater.inflate(R.layout.free_bond_demo_student, null));
        adapter = new FreeBondDemoAdapter(pages);
    }

    private void initViewPager() {
        // Fields are injected here, after initPages; initPages touches no injected view, but every
        // line below needs viewPager and the dots.
        x.view().inject(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Replaces the default back handling so closing always uses the fade transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Event({R.id.iv_back})
    private void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }

    /**
     * Clears all three dots before lighting one; a position outside 0–2 leaves all of them white.
     */
    private void updateDots(int position) {
        dot1.setImageResource(R.mipmap.dot_white);
        dot2.setImageResource(R.mipmap.dot_white);
        dot3.setImageResource(R.mipmap.dot_white);
        switch (position) {
            case 0:
                dot1.setImageResource(R.mipmap.dot_green);
                break;
            case 1:
                dot2.setImageResource(R.mipmap.dot_green);
                break;
            case 2:
                dot3.setImageResource(R.mipmap.dot_green);
                break;
        }
    }
}
