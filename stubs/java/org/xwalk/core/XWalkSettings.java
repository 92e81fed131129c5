// Stand-in for Crosswalk (not served by any registry): the settings object of an XWalkView.
package org.xwalk.core;

public class XWalkSettings {
    private boolean javaScriptEnabled;
    private boolean allowFileAccess;
    private int cacheMode;

    public void setJavaScriptEnabled(boolean flag) {
        javaScriptEnabled = flag;
    }

    public void setAllowFileAccess(boolean allow) {
        allowFileAccess = allow;
    }

    public void setCacheMode(int mode) {
        cacheMode = mode;
    }
}
