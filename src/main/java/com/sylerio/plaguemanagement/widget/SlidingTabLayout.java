/*
 * Horizontally scrolling strip of text tabs kept in step with a ViewPager. setViewPager builds one
 * TextView per adapter page inside a TabIndicatorView, attaches a click listener that selects the
 * tapped page, and installs a page listener that feeds scroll progress to the strip and keeps the
 * current tab in view. setDistributeEvenly and tabContentDescriptions are read only while tabs are
 * built, so they must be set before setViewPager. A listener given to setOnPageChangeListener
 * receives every page event after the strip has handled it.
 */
package com.sylerio.plaguemanagement.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.ui.tabs.TabIndicatorView;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sole child of this scroll view; its children are the tab views, one per page, in page order.
     */
    public final TabIndicatorView tabStrip;
    public int titleOffset;
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageChangeListener;
    public boolean distributeEvenly;
    /**
     * Keyed by page index; a page with no entry keeps its tab's content description unset.
     */
    public SparseArray<String> tabContentDescriptions = new SparseArray<>();

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Clears any custom colorizer and stores the colors on the strip's default colorizer, then
        // redraws.
        tabStrip.colorizer = null;
        tabStrip.defaultColorizer.colors = colors;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so a second call rebuilds rather than appends; a null pager
        // leaves the strip empty.
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener the pager had; outside listeners get events through
            // setOnPageChangeListener instead.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            androidx.viewpager.widget.PagerAdapter adapter = viewPager.getAdapter();
            // One listener instance serves every tab and tells them apart by view identity.
            final TabClickListener tabClickListener = new TabClickListener();
            for (int i = 0; i < adapter.getCount(); i++) {
                View tabView;
                TextView txtView;
                Context ctx = getContext();

                tabView = new TextView(ctx);
                txtView = (TextView) tabView;

                txtView.setGravity(Gravity.CENTER);
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                txtView.setTypeface(Typeface.DEFAULT_BOLD);
                tabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TypedValue tv = new TypedValue();
                // Resolves the theme's selectable background so each tab shows the platform touch
                // feedback.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                        tv,
                        true);
                txtView.setBackgroundResource(tv.resourceId);
                txtView.setAllCaps(true);

                // 16dp converted to pixels and truncated; at density 1.5 that is 24 px on each
                // side.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                txtView.setPadding(padding, padding, padding, padding);
                final TextView textView;

                if (TextView.class.isInstance(tabView)) {
                    textView = (TextView) tabView;
                } else {
                    textView = null;
                }

                // Width 0 with weight 1 on LinearLayout params gives every tab an equal share of
                // the row instead of its text width.
                if (distributeEvenly) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    lp.width = 0;
                    lp.weight = 1;
                }

                textView.setText(adapter.getPageTitle(i));

                tabView.setOnClickListener(tabClickListener);
                String desc = tabContentDescriptions.get(i, null);
                if (desc != null) {
                    tabView.setContentDescription(desc);
                }

                tabStrip.addView(tabView);
                // Only the pager's current page starts selected, which picks the selected state of
                // the tab_selector colors set below.
                if (i == viewPager.getCurrentItem()) {
                    tabView.setSelected(true);
                }

                txtView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.tab_selector));
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24dp in pixels, the gap kept left of a tab scrolled into view; at density 2 it is 48 px.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public final void scrollToChild(int position, int offset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range positions, including any call before tabs exist, do nothing.
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(position);
        if (selectedChild != null) {
            // Target is the tab's left edge plus how far the page has moved into its swipe.
            int scrollAmountX = selectedChild.getLeft() + offset;

            // Example at density 2: tab left 300 with offset 50 gives 300 + 50 - 48 = 302, while
            // the first tab at rest scrolls to its left edge with no gap.
            if (position > 0 || offset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                scrollAmountX -= titleOffset;
            }

            scrollTo(scrollAmountX, 0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When we are first attached to the window we want to make sure we're scrolled to the current
        // item
        if (viewPager != null) {
            scrollToChild(viewPager.getCurrentItem(), 0);
        }
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Takes effect only on tabs built by a later setViewPager call.
        this.distributeEvenly = distributeEvenly;
    }

    public class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state seen by onPageScrollStateChanged; it starts at 0, the value of
         * SCROLL_STATE_IDLE.
         */
        public int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            // The strip gets the page and fraction so it can draw the indicator between two tabs;
            // invalidate schedules that redraw.
            tabStrip.selectedPosition = position;
            tabStrip.positionOffset = positionOffset;
            tabStrip.invalidate();

            View selectedTitle = tabStrip.getChildAt(position);
            // Example: halfway (0.5) across a 200 px tab adds 100 px, so the strip scrolls in step
            // with the swipe.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToChild(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle onPageScrolled already moves the indicator, so here it is
            // moved only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.selectedPosition = position;
                tabStrip.positionOffset = 0f;
                tabStrip.invalidate();
                scrollToChild(position, 0);
            }

            // Only the tab at the selected position stays selected; every other tab is cleared.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    public class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Linear identity search for the tapped view; a view not in the strip leaves the pager
            // unchanged.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }

    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one outside listener is kept; a new call replaces the old one, and null stops
        // forwarding.
        this.pageChangeListener = listener;
    }
}
