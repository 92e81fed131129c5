// Stand-in for Crosswalk (not served by any registry): receives the page's console messages.
package org.xwalk.core;

public class XWalkUIClient {
    public enum ConsoleMessageType { DEBUG, ERROR, LOG, INFO, WARNING }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
                                    ConsoleMessageType messageType) {
        return false;
    }
}
