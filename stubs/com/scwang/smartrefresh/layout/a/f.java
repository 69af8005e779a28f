package com.scwang.smartrefresh.layout.a;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry): RefreshFooter, under the
 * shrunk name the app's callers use. Implemented by the view shown while more rows load.
 */
public interface f {
}
