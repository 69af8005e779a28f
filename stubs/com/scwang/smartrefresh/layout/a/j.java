package com.scwang.smartrefresh.layout.a;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry): RefreshLayout, under the
 * shrunk name the app's callers use. The listeners are handed the layout as this type.
 */
public interface j {
}
