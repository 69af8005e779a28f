/*
 * Shows a full-screen guide of three swipeable pages with one dot per page. Swiping or tapping a
 * dot moves both the page and the dot, and currentPage records which dot is enabled. The last
 * page's enter button opens the main screen for a logged-in user. Otherwise it clears the base
 * class's editor, writes isGuide false and opens login, and in both cases closes the guide.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quariria.customer.R;
import com.quariria.customer.adapter.GuideAdapter;
import com.quariria.customer.config.App;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_guide)
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private Button enterButton;
    private GuideAdapter adapter;
    private List<View> pages;
    /**
     * The enabled state of each dot marks the current page; exactly one is enabled after initDots.
     */
    private ImageView[] dots;
    /**
     * Index of the page whose dot is enabled; selectDot uses it to disable the old dot.
     */
    private int currentPage;

    /**
     * Its length sets the number of pages and dots and the valid range in scrollToPage and
     * selectDot.
     */
    private static final int[] GUIDE_LAYOUTS = new int[]{R.layout.guide_part1, R.layout.guide_part2,
            R.layout.guide_part3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPages();
    }

    /* 初始化页面  */
    private void initPages() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pages = new ArrayList<>();
        for (int i = 0; i < GUIDE_LAYOUTS.length; i++) {
            View view = LayoutInflater.from(this).inflate(GUIDE_LAYOUTS[i], null);
            // Only the last layout holds btn_enter; its String tag "enter" separates it in onClick
            // from the dots, whose tags are Integer indexes.
            if (i == GUIDE_LAYOUTS.length - 1) {
                enterButton = view.findViewById(R.id.btn_enter);
                enterButton.setTag("enter");
                enterButton.setOnClickListener(this);
            }
            pages.add(view);
        }
        viewPager = findViewById(R.id.vp_guide);
        adapter = new GuideAdapter(pages);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        initDots();
    }

    /* 初始化导航点  */
    private void initDots() {
        // The layout must hold at least as many children as there are guide layouts, each an
        // ImageView, in page order, or the cast or setEnabled fails.
        LinearLayout dotLayout = findViewById(R.id.ll);
        dots = new ImageView[GUIDE_LAYOUTS.length];
        for (int i = 0; i < GUIDE_LAYOUTS.length; i++) {
            dots[i] = (ImageView) dotLayout.getChildAt(i);
            dots[i].setEnabled(false);
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);
        }
        currentPage = 0;
        dots[currentPage].setEnabled(true);
    }

    /* 选择页面 */
    private void scrollToPage(int position) {
        if (position < 0 || position >= GUIDE_LAYOUTS.length) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    /* 选择导航点 */
    private void selectDot(int position) {
        // Ignores out-of-range positions and the page already selected, which keeps one dot
        // enabled.
        if (position < 0 || position >= GUIDE_LAYOUTS.length || currentPage == position) {
            return;
        }
        dots[position].setEnabled(true);
        dots[currentPage].setEnabled(false);
        currentPage = position;
    }

    @Override
    public void onClick(View v) {
        // A dot's Integer tag never equals "enter", so dot taps fall through to the page jump.
        if (v.getTag().equals("enter")) {
            if (App.getInstance().getUserSession().isLoggedIn()) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                editor.clear();
                editor.putBoolean("isGuide", false);
                editor.apply();
                startActivity(new Intent(this, LoginActivity.class));
            }
            // The guide is finished on either path, so back from the next screen does not return
            // here.
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            // Tapping dot 2 while on page 0 calls setCurrentItem(2); if onPageSelected then moves
            // currentPage to 2, the direct selectDot(2) call returns early because the page
            // already matches.
            int position = (Integer) v.getTag();
            scrollToPage(position);
            selectDot(position);
        }
    }
}
