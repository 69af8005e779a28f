package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.j;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry): OnLoadmoreListener, under
 * the shrunk names the app's callers use ({@code a} is onLoadmore).
 */
public interface b_2 {

    void a(j refreshLayout);
}
