package com.dormeria.djnarutobluebird2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * startSpanCount must be at least 1, since widths are divided by it.
     * It is returned unchanged when no view is attached or the view has no width yet.
     */
    protected final int calculateSpanCount(int startSpanCount) {
        final RecyclerView r = recyclerRef.get();
        if (r == null) {
            return startSpanCount;
        }

        if (r.getWidth() == 0) {
            // Before the first layout the width is 0, so the count is recomputed by
            // SpanCountUpdater once the view has a size.
            r.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(r));
            return startSpanCount;
        }

        final Context context = r.getContext();
        int columnWidth;
        int spanCount;
        if (ScreenUtils.hasReferenceWidth(context)) {
            // Example: reference width 1080 and a start of 3 give columnWidth 360. On a 1440-wide
            // view, 3 spans give 480 (off by 120), 4 give 360 (off by 0) and 5 give 288 (off by
            // 72), so the search stops and picks 4.
            columnWidth = (ScreenUtils.getReferenceWidth(context) / startSpanCount);
            spanCount = startSpanCount;
            int smallestDelta = Integer.MAX_VALUE;
            final int width = r.getWidth();

            // Try up to nine span counts, starting with the requested one, and
            // keep the one whose column width is closest to the reference column width.
            for (int i = 0; i < 9; ++i) {
                final int candidate = startSpanCount + i;
                final int delta = Math.abs((width / candidate) - columnWidth);
                // An equal difference keeps the smaller count and goes on searching.
                if (delta < smallestDelta) {
                    spanCount = candidate;
                    smallestDelta = delta;
                }
                // Once the difference from the reference column width grows again,
                // further span counts won't do better.
                else if (delta > smallestDelta) {
                    break;
                }
            }
        }
        else {
            spanCount = startSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The search tries only counts from the current one upward, so a count raised on an
        // earlier attach is not lowered here.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out,
     * then stops listening.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The cast assumes the view still uses a GridLayoutManager. spanCount and
            // calculateSpanCount are the enclosing manager's.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
