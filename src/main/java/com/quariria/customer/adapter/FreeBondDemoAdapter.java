/*
 * Pages through a fixed list of prebuilt views in a ViewPager, and each view serves as its own
 * page key. instantiateItem adds the view at the front of the container and returns the view
 * itself, so the identity check in isViewFromObject matches it. destroyItem removes the view by
 * its position.
 */
package com.quariria.customer.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FreeBondDemoAdapter extends PagerAdapter {
    private List<View> views;

    public FreeBondDemoAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
