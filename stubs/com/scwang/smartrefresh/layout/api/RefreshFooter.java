package com.scwang.smartrefresh.layout.api;

/**
 * Stand-in for SmartRefreshLayout 1.0.x's RefreshFooter (not served by any registry). Implemented
 * by the view shown while more rows load.
 */
public interface RefreshFooter {
}
