/*
 * Callback an adapter invokes when more items should load.
 */
package com.renlerel.vidifeed;

public interface OnLoadMoreListener {
    void onLoadMore();
}
