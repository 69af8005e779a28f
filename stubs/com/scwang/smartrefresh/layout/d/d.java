package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.j;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry): OnRefreshListener, under the
 * shrunk names the app's callers use ({@code a_} is onRefresh).
 */
public interface d {

    void a_(j refreshLayout);
}
