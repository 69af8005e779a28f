package com.scwang.smartrefresh.layout.api;

/**
 * Stand-in for SmartRefreshLayout 1.0.x's RefreshLayout (not served by any registry). The
 * listeners are handed the layout as this type.
 */
public interface RefreshLayout {
}
