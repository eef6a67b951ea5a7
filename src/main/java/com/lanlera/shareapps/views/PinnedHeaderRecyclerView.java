/*
 * Pins one extra header view at the top of a grid list and keeps it showing the section under the
 * first visible row. Setting a listener creates and binds that view. After that, each scroll calls
 * updateHeader, which finds the section through the SectionHeaderAdapter and places the header,
 * pushing it up as the next section's header arrives. The header is never added as a child:
 * onMeasure sizes it, onLayout keeps its top and dispatchDraw paints it over the rows. The layout
 * manager must be a GridLayoutManager and the adapter a SectionHeaderAdapter.
 */
package com.lanlera.shareapps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.share.DebugLog;

public class PinnedHeaderRecyclerView extends RecyclerView {
    /**
     * Stays null until a listener is set, and every header step below is skipped while it is null.
     */
    private View headerView;
    private OnHeaderUpdateListener headerListener;
    /**
     * The measured size of the header, refreshed in each onMeasure and used by every layout call
     * on it.
     */
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }


    private void initHeader() {
        setFadingEdgeLength(0);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                DebugLog.logInfo("onScrolled " + dx + " " + dy);
                PinnedHeaderRecyclerView.this.updateHeader();
            }
        });
    }

    protected void updateHeader() {
        if (headerView == null) return;

        final GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
        final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

        final SectionHeaderAdapter adapter = (SectionHeaderAdapter) getAdapter();
        final SectionHeaderAdapter.SectionHeader headerItem = adapter.findSection(firstVisiblePosition);
        if (headerItem == null) return;

        final int headerPosition = headerItem.getPosition();
        int gridColumns = layoutManager.getSpanCount();
        // A header row fills a whole grid row, so only the one position after it can start the
        // next section; otherwise a full row of spanCount items is checked.
        if (adapter.isHeader(firstVisiblePosition)) {
            gridColumns = 1;
        }

        boolean nextHeader = false;
        int nextHeaderPosition = firstVisiblePosition;
        // Example: with 3 columns and the first visible item at 10, positions 11, 12 and 13 are
        // tested, stopping at the first header found.
        for (int i = 0; i < gridColumns; i++) {
            nextHeaderPosition++;
            nextHeader = adapter.isHeader(nextHeaderPosition);

            if (nextHeader) {
                break;
            }
        }

        if (headerPosition == -1) {
            // No valid section position, move the header bar above the top edge
            headerView.layout(0, -headerHeight, headerWidth, 0);
        } else {
            // The following header's child index is its distance from the first visible position,
            // and its top decides whether the pinned header moves.
            if (nextHeader) {
                // Grab the next header, and figure out if it is right below our current
                // header.
                View next = getChildAt(nextHeaderPosition - firstVisiblePosition);
                if (next == null) return;
                if (next.getTop() <= headerHeight) {
                    // Example: a header height of 48 and a next-header top of 30 give a margin of
                    // 18, so the pinned header spans -18 to 30 and ends exactly at the next
                    // header's top.
                    int margin = headerHeight - next.getTop();
                    // The next header is getting into our bounds - so we are being
                    // pushed up
                    headerView.layout(0, -margin, headerWidth, headerHeight - margin);
                } else {
                    // We are not being pushed - normal layout position.
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
            } else {
                // No header below - normal layout position.
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        }

        if (headerListener != null) {
            headerListener.bindHeaderView(headerView, headerItem);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView != null) {
            // The header is drawn after the rows so it sits on top of them, using the list's
            // drawing time.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView == null) return;
        int headerTop = headerView.getTop();
        // Keeps the current top, which updateHeader may have made negative, and only refreshes the
        // size.
        headerView.layout(0, headerTop, headerWidth, headerTop + headerHeight);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (headerView == null) return;
        measureChild(headerView, widthSpec, heightSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        this.headerListener = listener;
        if (listener == null) {
            headerView = null;
            headerHeight = 0;
            headerWidth = 0;
        } else {
            headerView = headerListener.createHeaderView();
            // The cast is to LinearLayoutManager, which GridLayoutManager extends. The adapter and
            // layout manager must already be set, and the section passed on may be null when no
            // header starts at or before the first visible item.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

            SectionHeaderAdapter adapter = (SectionHeaderAdapter) getAdapter();
            SectionHeaderAdapter.SectionHeader section = adapter.findSection(firstVisiblePosition);
            listener.bindHeaderView(headerView, section);

            requestLayout();
            postInvalidate();
        }
    }

    public interface OnHeaderUpdateListener {
        View createHeaderView();

        void bindHeaderView(View headerView, SectionHeaderAdapter.SectionHeader section);
    }
}
