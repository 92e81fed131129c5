/*
 * Holds the data of one main menu row and builds the whole menu by asking StaticModels for its
 * entries by index.
 */
package com.seldevo.handheld.treadreader_handheld.MainMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * One main menu row: title, description, icon and whether it can be clicked.
 */
public class MainMenu_ListModel {
    private String title;
    private String description;
    private int imageSrc;
    private boolean isEnabled;

    public MainMenu_ListModel(String title, String description, int imageSrc, boolean isEnabled) {
        this.title = title;
        this.description = description;
        this.imageSrc = imageSrc;
        this.isEnabled = isEnabled;
    }

    /**
     * Every entry of StaticModels, in order.
     */
    public static List<MainMenu_ListModel> getStaticModels() {
        List<MainMenu_ListModel> models = new ArrayList<>();
        MainMenu_ListModel model;
        // Asks for index 0, 1, 2 and so on, stopping at the first null, so StaticModels must
        // return null past its last entry; a null at index 0 gives an empty list.
        for (int i = 0; (model = StaticModels.getStaticModel(i)) != null; i++) {
            models.add(model);
        }
        return models;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImageSrc() {
        return imageSrc;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * isEnabled is the only field that can change after construction.
     */
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
