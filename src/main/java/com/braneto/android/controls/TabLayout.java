/*
 * Draws a row of text tabs with an underline beneath the selected one. newTab builds a TextView
 * whose text colour follows its selected state, and addTab numbers the tab and gives it an equal
 * share of the width. selectedTab is the state they share: selectTab changes it, updateTabViews
 * sets every view's selected flag and alpha from it, and dispatchDraw draws the underline under
 * its view. Tab.setEnabled and this view's setEnabled both call updateTabViews, so the fade
 * reflects both flags.
 */
package com.braneto.android.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braneto.android.R;

import java.util.ArrayList;

/**
 * A row of equally wide text tabs; the selected one is drawn in bubl_blue with a line under it.
 * A tab can be disabled: it is drawn faded as not available now, yet it can still be chosen, so that
 * the listener can lead the user to what makes it available (sign in, a camera). While the whole
 * view is disabled, taps select nothing.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private final TabLayout parent;
        private final TextView view;
        /**
         * Stays -1 until addTab assigns the tab's index in tabs.
         */
        private int position = -1;
        private boolean enabled = true;

        private Tab(TabLayout parent, TextView view) {
            this.parent = parent;
            this.view = view;
        }

        public Tab setText(int resId) {
            view.setText(resId);
            return this;
        }

        public void select() {
            parent.selectTab(this);
        }

        public int getPosition() {
            return position;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            parent.updateTabViews();
        }
    }

    /**
     * Alpha for a tab that is disabled itself, or whose layout is disabled.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private Tab selectedTab;
    private OnTabSelectedListener listener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(getResources().getColor(R.color.bubl_blue));
        // The 2 dp line converted to pixels and truncated: density 3 gives 6 px, density 1.5 gives
        // 3 px.
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
    }

    public Tab newTab() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setAllCaps(true);
        // The first state set that matches wins: a selected view is bubl_blue, and the empty set
        // matches every other view, which is grey.
        view.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{getResources().getColor(R.color.bubl_blue), Color.GRAY}));
        final Tab tab = new Tab(this, view);
        view.setOnClickListener(v -> {
            if (isEnabled()) {
                tab.select();
            }
        });
        return tab;
    }

    /**
     * Appends the tab; the first tab added becomes the selected one.
     */
    public void addTab(Tab tab) {
        // Taken before the add, so positions run 0, 1, 2 in step with getTabAt.
        tab.position = tabs.size();
        tabs.add(tab);
        // Width 0 with weight 1 splits the row equally among all tabs.
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        updateTabViews();
        // Auto-selecting the first tab fires onTabSelected if a listener is already set.
        if (selectedTab == null) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return tabs.get(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getSelectedTab() {
        return selectedTab;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateTabViews();
    }

    /**
     * The old tab is reported unselected before the new one is reported selected.
     */
    void selectTab(Tab tab) {
        // Reselecting changes no state and triggers no redraw; only the listener is told.
        if (tab == selectedTab) {
            if (listener != null) {
                listener.onTabReselected(tab);
            }
            return;
        }
        Tab previous = selectedTab;
        // Set before the callbacks, so getSelectedTab inside them already returns the new tab.
        selectedTab = tab;
        updateTabViews();
        // Redraws the row so the underline moves to the new tab.
        invalidate();
        if (listener != null) {
            if (previous != null) {
                listener.onTabUnselected(previous);
            }
            listener.onTabSelected(tab);
        }
    }

    private void updateTabViews() {
        for (Tab tab : tabs) {
            tab.view.setSelected(tab == selectedTab);
            // Full alpha only when both the tab and the layout are enabled; if either is off the
            // tab shows at 0.4.
            tab.view.setAlpha(tab.enabled && isEnabled() ? 1f : DISABLED_ALPHA);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectedTab != null) {
            TextView view = selectedTab.view;
            // Uses the child's laid-out left and right edges along the bottom strip, so the line
            // spans exactly the selected tab's width.
            canvas.drawRect(view.getLeft(), getHeight() - indicatorHeight, view.getRight(), getHeight(), indicatorPaint);
        }
    }
}
