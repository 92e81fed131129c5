/*
 * Holds parallel arrays with one entry per main menu item and builds a MainMenu_ListModel from the
 * entries at one index. With a single entry, only index 0 yields a model, and any index at or past
 * the length returns null.
 */
package com.seldevo.handheld.treadreader_handheld.MainMenu;

import com.seldevo.handheld.treadreader_handheld.R;

class StaticModels {

    static String[] titles = new String[]{
            "Scan Car",
    };

    static String[] descriptions = new String[]{
            "Start New Scan",
    };

    static int[] images_values = new int[]{
            R.drawable.ic_settings_page_regional,
    };

    static boolean[] isEnableds = new boolean[]{
            false,
    };

    static MainMenu_ListModel getStaticModel(int index){
        if(index >= titles.length){
            return null;
        }
        return new MainMenu_ListModel(titles[index], descriptions[index], images_values[index], isEnableds[index]);
    }

}
