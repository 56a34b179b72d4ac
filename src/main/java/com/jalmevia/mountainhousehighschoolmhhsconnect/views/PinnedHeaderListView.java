package com.jalmevia.mountainhousehighschoolmhhsconnect.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the heading of the section at the top pinned there while its rows scroll
 * under it. The next heading pushes the pinned one up as it arrives. The adapter must implement
 * PinnedHeaderAdapter.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Implemented by the adapter. Returns the adapter position of the heading row of the section
     * that holds position, or -1 when there is none.
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderPosition(int position);
    }

    private View mHeader;
    /**
     * -1 means no header is shown. mHeader may still be kept for reuse as the convertView.
     */
    private int mHeaderPosition = -1;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Dropped so that a header from the old adapter is never passed to the new one as its
        // convertView.
        mHeader = null;
        mHeaderPosition = -1;
        super.setAdapter(adapter);
    }

    /**
     * The pinned header view, laid out at its place over the list (top 0, or less while pushed
     * up), or null when none is shown.
     */
    public View getPinnedHeader() {
        return mHeaderPosition < 0 ? null : mHeader;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Updated after each layout, so getPinnedHeader is right even before the next draw.
        updatePinnedHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Updated again, since scrolling can move children without a new layout pass.
        updatePinnedHeader();

        if (mHeaderPosition >= 0) {
            canvas.save();
            canvas.translate(mHeader.getLeft(), mHeader.getTop());
            mHeader.draw(canvas);
            canvas.restore();
        }
    }

    private void updatePinnedHeader() {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedHeaderAdapter) || getChildCount() == 0) {
            mHeaderPosition = -1;
            return;
        }

        PinnedHeaderAdapter pinnedAdapter = (PinnedHeaderAdapter) adapter;
        int first = getFirstVisiblePosition();
        int headerPosition = pinnedAdapter.getPinnedHeaderPosition(first);
        if (headerPosition < 0) {
            mHeaderPosition = -1;
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A new view is fetched only when the section or the width changes. Otherwise the current
        // one is just laid out again.
        if (headerPosition != mHeaderPosition || mHeader == null || mHeader.getWidth() != width) {
            mHeader = adapter.getView(headerPosition, mHeader, this);
            // Exact width and unspecified height, so the header takes its own height.
            mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeaderPosition = headerPosition;
        }

        // The next visible heading row pushes the pinned header up once it reaches it.
        int headerHeight = mHeader.getMeasuredHeight();
        int top = 0;
        // Starts at child 1, because child 0 belongs to the section already pinned. Stops at the
        // first row that is itself a heading.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (pinnedAdapter.getPinnedHeaderPosition(position) == position) {
                // With a header 48 px high and the next heading's top at 30, top is -18, pushed up
                // 18 px. With that heading at 60, top stays 0.
                top = Math.min(0, getChildAt(i).getTop() - headerHeight);
                break;
            }
        }

        mHeader.layout(getPaddingLeft(), top, getPaddingLeft() + width, top + headerHeight);
    }
}
