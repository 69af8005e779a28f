package com.scwang.smartrefresh.layout.a;

/**
 * Stand-in for SmartRefreshLayout 1.0.x (not served by any registry): RefreshHeader, under the
 * shrunk name the app's callers use. Implemented by the view shown while a refresh runs.
 */
public interface g {
}
