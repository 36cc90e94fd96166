/*
 * Replacement for the ninecols DeactivableViewPager widget: a ViewPager whose swiping
 * deactivate() turns off and activate() turns back on. Pages can still be set from code.
 */
package com.ninecols.tools.deactivableviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DeactivableViewPager extends ViewPager {

    private boolean active = true;

    public DeactivableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void deactivate() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return active && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return active && super.onTouchEvent(event);
    }
}
