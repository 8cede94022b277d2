/*
 * Expands or collapses a view over 200 ms with a ValueAnimator that rewrites the view's layout
 * height on each frame and requests a new layout. Both methods return at once when the view is
 * already in the target state. Both end by restoring a wrap-content height, so later content
 * changes size the view normally.
 */
package com.elvalio.itelmobiledialer.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides a view open or shut by animating its height.
 */
public final class AnimationUtil {

    private static final long DURATION = 200;

    /** Shows a hidden view, growing it from no height to its full height. */
    public static void expand(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        // The view is measured at its parent's exact width with unbounded height to learn its full
        // height before it is shown. The parent must already be laid out, or its width reads as 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int target = view.getMeasuredHeight();
        // The height is set to 0 before the view is made visible, so it does not flash at full
        // size for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, target);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(DURATION).start();
    }

    /** Shrinks a shown view to no height and then hides it. */
    public static void collapse(final View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden before its height is reset, so restoring wrap-content does
                // not make it reappear at full size.
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        animator.setDuration(DURATION).start();
    }
}
