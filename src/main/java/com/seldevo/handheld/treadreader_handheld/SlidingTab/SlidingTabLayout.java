/*
 * Draws a row of tab titles over a ViewPager and paints an indicator bar under the current page.
 * setViewPager builds one TextView per adapter page inside tabStrip, wires each tap to the pager,
 * and listens for page changes to scroll the row and redraw it. dispatchDraw then paints the bar
 * in the colour that TabColorizer gives for that page. The bar appears only once both a pager and
 * a colorizer are set, and setDistributeEvenly takes effect only if called before setViewPager.
 */
package com.seldevo.handheld.treadreader_handheld.SlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one title per page, a coloured bar under the selected one. Tapping a
 * title selects its page, and swiping the pager moves the bar.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // Three density-independent pixels, so 9 px on a density-3.0 screen; the cast truncates
        // any fraction.
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        tabStrip = new LinearLayout(context);
        // A HorizontalScrollView takes a single child, so every tab goes inside this one strip.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    /**
     * Builds one tab per page of the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clears the tabs of any earlier call, so the row is rebuilt rather than appended to.
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local so each anonymous listener captures its own tab's index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share, so four tabs on a 1080 px
                // strip get 270 px each; otherwise each tab is as wide as its text and padding.
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            } else {
                tabStrip.addView(tab);
            }
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                View tab = tabStrip.getChildAt(position);
                // Scrolls so that the selected tab's left edge comes to the view's left, then
                // invalidates so that dispatchDraw moves the bar.
                smoothScrollTo(tab.getLeft(), 0);
                invalidate();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bar paints over the bottom of the tabs.
        super.dispatchDraw(canvas);
        if (viewPager == null || tabColorizer == null) {
            return;
        }
        int selected = viewPager.getCurrentItem();
        View tab = tabStrip.getChildAt(selected);
        // getChildAt returns null when the current item has no tab, for example when the adapter
        // grew after setViewPager; no bar is drawn then.
        if (tab != null) {
            indicatorPaint.setColor(tabColorizer.getIndicatorColor(selected));
            // The bar spans the tab's width and fills the bottom indicatorHeight pixels of this
            // view.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
