/*
 * onMeasure alone does the work. It measures with an AT_MOST height so large that ListView sums
 * the heights of all its rows, then pins the layout height to that total.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that is as tall as all its rows, so that it does not scroll by itself and can sit
 * inside a scrolling parent.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can hold, as an upper bound: every row is measured.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Under AT_MOST, ListView measures its rows and reports their total height, capped at the
        // bound.
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
        // null while the view has no layout params yet; then only the measured size is set.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            // The parent then lays the list out at the full height of all its rows.
            params.height = getMeasuredHeight();
        }
    }
}
