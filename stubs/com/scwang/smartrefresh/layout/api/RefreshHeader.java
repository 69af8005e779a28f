package com.scwang.smartrefresh.layout.api;

/**
 * Stand-in for SmartRefreshLayout 1.0.x's RefreshHeader (not served by any registry). Implemented
 * by the view shown while a refresh runs.
 */
public interface RefreshHeader {
}
