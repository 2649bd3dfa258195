package com.braneto.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every touch that reaches it to each view added with addChild, in that view's own
 * coordinates, so that several views move together under one finger. Its OnTouchListener still
 * sees each touch first. While views are added, the views laid out inside it get no touches of
 * their own.
 */
public class UnifiedTouchView extends FrameLayout {

    protected final List<View> children = new ArrayList<>();

    public UnifiedTouchView(Context context) {
        super(context);
    }

    public UnifiedTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChild(View child) {
        children.add(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !children.isEmpty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] origin = new int[2];
        int[] childOrigin = new int[2];
        getLocationOnScreen(origin);

        for (View child : children) {
            child.getLocationOnScreen(childOrigin);
            MotionEvent childEvent = MotionEvent.obtain(event);
            childEvent.offsetLocation(origin[0] - childOrigin[0], origin[1] - childOrigin[1]);
            child.dispatchTouchEvent(childEvent);
            childEvent.recycle();
        }
        return true;
    }
}
