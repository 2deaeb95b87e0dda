/*
 * Subclasses supply onLoadMore, and the owner drives the listener. The owner must call
 * updateTotalItemCount with the server total, because with the default of 0 no load is ever asked
 * for. It calls resetState when the list is replaced.
 */
package com.obmedor.phirki;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for more rows once per load when the last visible row comes near the end of the list, until
 * the rows reach the total the server reported. The page passed on is the number of rows loaded.
 */
public abstract class InifiniteListView extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private LinearLayoutManager layoutManager;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first rows to arrive end the initial load rather than start a new one.
     */
    private boolean loading = true;
    private int totalItemCount = 0;

    public InifiniteListView(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        // A load has ended once the list grew past the count it was asked at.
        if (loading && itemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = itemCount;
        }
        // With 20 rows, a total of 50 and the last visible row at 15, 15 + 5 >= 20, so the next
        // page is asked for at offset 20. It is asked for only once, because loading stays true
        // until the count passes 20.
        if (!loading && itemCount < totalItemCount
                && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= itemCount) {
            loading = true;
            // The page and the total passed on are both the current row count.
            onLoadMore(itemCount, itemCount, view);
        }
    }

    /**
     * Starts over for a new list.
     */
    public void resetState() {
        previousTotalItemCount = 0;
        loading = true;
    }

    public void updateTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }
}
