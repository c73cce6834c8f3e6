/*
 * A RecyclerView that lays itself out as a grid and picks its column count from its measured
 * width. The constructors read android:columnWidth from the XML attributes and install a
 * one-column GridLayoutManager. Each onMeasure then divides the measured width by that column
 * width and updates the manager's span count.
 */
package com.belnorex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager manager;
    /**
     * Stays -1 when no column width is given, which leaves the grid at one column.
     */
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Converts the dimension to whole pixels, with -1 when the attribute is missing.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        manager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so getMeasuredWidth below holds the width just measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fit as many columns of the configured width as the measured width allows
        if (columnWidth > 0 ) {
            // Integer division drops the remainder, so a width of 1080 with columns of 300 gives 3
            // spans; a width narrower than one column gives 0, which is raised to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }
}
