/*
 * Draws a horizontally scrollable row of text tabs bound to a ViewPager. setViewPager builds one
 * equal-width TextView for each adapter page and puts an internal listener on the pager. That
 * listener moves the selection on each page change and passes every event on to the listener given
 * to setOnPageChangeListener. TabStrip holds the tabs, tracks the selected index and paints the
 * underline and dividers from the colour arrays set here.
 */
package com.dorraren.qpair.dropair.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab strip for a ViewPager: one tab a page, titled by the adapter. A tap on a tab selects its
 * page; the selected tab is underlined in the indicator colour and tabs are parted by dividers.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the view's width, so the weighted tabs share the
        // whole width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDividerColors(int... colors) {
        // Colours are used in turn by index, so with two colours the dividers alternate. At least
        // one colour is needed, because onDraw takes the index modulo the array length.
        mTabStrip.dividerColors = colors;
        mTabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.indicatorColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Page changes of the ViewPager reach this listener too.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Use this instead of the pager's own setter, because setViewPager replaces the pager's
        // listener with the internal one. The field is read at each event, so it may be set before
        // or after setViewPager.
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter; calling it again rebuilds them.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first, so a repeated call does not append a second set; a null
        // pager leaves the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager must already have an adapter. The loop reads its count and titles once, so
        // later adapter changes need another setViewPager.
        final PagerAdapter adapter = mViewPager.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextColor(Color.WHITE);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip evenly: three tabs on a 900 px strip get 300
            // px each.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Marks the pager's current page so the underline starts on it.
        mTabStrip.select(mViewPager.getCurrentItem());
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only a completed selection moves the underline; scroll offsets are passed on but do
            // not slide it.
            mTabStrip.select(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tabs; it draws the selected tab's underline and the dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final float density;
        int[] indicatorColors = {Color.WHITE};
        int[] dividerColors = {Color.WHITE};
        private int selectedPosition;

        TabStrip(Context context) {
            super(context);
            // As a ViewGroup, a LinearLayout skips onDraw by default; without this the underline
            // and dividers would never be painted.
            setWillNotDraw(false);
            density = getResources().getDisplayMetrics().density;
        }

        void select(int position) {
            selectedPosition = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            // getChildAt returns null for an index outside the tabs, for example when there are
            // none, and then no underline is drawn.
            View selected = getChildAt(selectedPosition);
            if (selected != null) {
                paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
                // A bar 3 dp tall along the bottom under the selected tab; at density 2 and a
                // height of 100 px it spans y 94 to 100.
                canvas.drawRect(selected.getLeft(), height - 3 * density, selected.getRight(), height, paint);
            }
            for (int i = 1; i < getChildCount(); i++) {
                // Divider i sits at the left edge of tab i, starting at i = 1 so that none comes
                // before the first tab. It takes colour i − 1, so the first divider uses
                // dividerColors[0].
                paint.setColor(dividerColors[(i - 1) % dividerColors.length]);
                int left = getChildAt(i).getLeft();
                // One dp wide, covering the middle half of the height: at 100 px that is from y 25
                // to 75.
                canvas.drawRect(left, height / 4f, left + density, height * 3 / 4f, paint);
            }
        }
    }
}
