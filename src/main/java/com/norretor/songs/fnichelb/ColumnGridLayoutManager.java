/*
 * Picks a grid column count: on tablets it is chosen from the RecyclerView's width so that columns
 * stay near a target width, and elsewhere the given count is used. Attaching to a window stores a
 * weak reference to the view and recomputes the count. If the view has no width yet, a one-shot
 * global layout listener repeats the computation once layout has run.
 */
package com.norretor.songs.fnichelb;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Weak, so the manager holds no strong link to the view; detaching clears it, and
        // computeSpanCount then returns its argument unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The GridLayoutManager constructor calls setSpanCount, so this field already holds the
        // constructor's count; since the field has no initializer, that value is not reset
        // afterwards.
        this.spanCount = spanCount;
    }
    
    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
    }
  
    protected final int computeSpanCount(int defaultNumberOfColumns) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int result = defaultNumberOfColumns;
        
        if (recyclerView == null) {
            result = defaultNumberOfColumns;
        } else if (recyclerView.getWidth() == 0) {
            // A width of 0 means layout has not run yet; the default is returned for now and the
            // listener recomputes later.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (!ScreenUtils.isTablet(context)) {
                result = defaultNumberOfColumns;
            } else {
                int minDiff = Integer.MAX_VALUE;
                final int width = recyclerView.getWidth();
                // The target comes from the full screen width divided by the base count, while
                // actual column widths use the view's own width. Example: base 2, screen 1600 and
                // view 2400 give a target of 800. Two columns differ by 400 and three by 0; four
                // differ by 200, which is worse than the previous 0, so the loop stops and keeps
                // 3.
                final int targetColWidth = ScreenUtils.getScreenWidth(context) / defaultNumberOfColumns;
                result = defaultNumberOfColumns;
                
                // Pick the column count whose column width is closest to the target width.
                int prevDiff = Integer.MAX_VALUE;
                // Tries at most nine counts, from the base up to the base plus 8, so it never
                // returns fewer columns than the base.
                for (int i = defaultNumberOfColumns; i < (defaultNumberOfColumns + 9); i++) {
                    final int actualColWidth = width / i;
                    final int diff = Math.abs(actualColWidth - targetColWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        result = i;
                    } else {
                        if (diff > prevDiff) {
                            break;
                        }
                    }
                    prevDiff = diff;
                }
            }
        }
        return result;
    }
  
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
  
    //--- View Tree Observer Global Layout Listener ---//
  
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs only once; below Jelly Bean only the
            // older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
        
        public LayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        private RecyclerView recyclerView;
    }
}
