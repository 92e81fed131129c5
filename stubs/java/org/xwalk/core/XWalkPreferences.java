// Stand-in for Crosswalk (not served by any registry): process-wide preferences.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> VALUES = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        VALUES.put(key, enabled);
    }
}
