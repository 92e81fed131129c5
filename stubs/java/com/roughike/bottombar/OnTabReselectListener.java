// Stand-in for the BottomBar library (com.roughike:bottom-bar, not served by any registry).
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
