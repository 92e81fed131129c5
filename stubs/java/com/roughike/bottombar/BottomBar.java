// Stand-in for the BottomBar library (com.roughike:bottom-bar, not served by any registry): a row of
// tabs read from the layout's bb_tabXmlResource (<tab id="@id/.." title="@string/.."/>).
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import org.xmlpull.v1.XmlPullParser;

public class BottomBar extends LinearLayout implements View.OnClickListener {
    private static final int SELECTED_COLOUR = Color.WHITE;
    private static final int UNSELECTED_COLOUR = Color.rgb(0x90, 0xa4, 0xae);

    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;
    private int currentTabId;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        int xmlRes = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (xmlRes != 0) {
            addTabs(xmlRes);
        }
    }

    private void addTabs(int xmlRes) {
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                // Each tab is a plain TextView here, not the library's own tab view, and only the
                // id and title attributes are read, so any icon or other tab attribute in the XML
                // is ignored and each tab shows just its title text.
                TextView tab = new TextView(getContext());
                tab.setId(parser.getAttributeResourceValue(null, "id", View.NO_ID));
                int title = parser.getAttributeResourceValue(null, "title", 0);
                tab.setText(title != 0 ? getResources().getString(title) : parser.getAttributeValue(null, "title"));
                tab.setGravity(Gravity.CENTER);
                tab.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
                tab.setOnClickListener(this);
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                if (getChildCount() == 1) {
                    currentTabId = tab.getId();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad BottomBar tab xml", e);
        } finally {
            parser.close();
        }
        updateColours();
    }

    /** Selects the tab without calling a listener. */
    public void setDefaultTab(int tabId) {
        currentTabId = tabId;
        updateColours();
    }

    /** Only later taps reach the listener; setting it does not report the current tab. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    @Override
    public void onClick(View tab) {
        if (!isEnabled()) {
            return;
        }
        int tabId = tab.getId();
        if (tabId == currentTabId) {
            if (reselectListener != null) {
                reselectListener.onTabReSelected(tabId);
            }
            return;
        }
        setDefaultTab(tabId);
        if (selectListener != null) {
            selectListener.onTabSelected(tabId);
        }
    }

    private void updateColours() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = tab.getId() == currentTabId;
            tab.setSelected(selected);
            tab.setTextColor(selected ? SELECTED_COLOUR : UNSELECTED_COLOUR);
            tab.setBackgroundColor(selected ? Color.rgb(0x45, 0x5a, 0x64) : Color.TRANSPARENT);
        }
    }
}
