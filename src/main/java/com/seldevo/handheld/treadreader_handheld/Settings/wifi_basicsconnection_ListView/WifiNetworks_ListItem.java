package com.seldevo.handheld.treadreader_handheld.Settings.wifi_basicsconnection_ListView;

/**
 * One Wi-Fi network row: its SSID, a description and the row colour (which also marks it chosen).
 */
public class WifiNetworks_ListItem {
    private String name;
    private String des;
    private int color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The SSID, which the card adapter's name filter matches on.
     */
    @Override
    public String toString() {
        return name;
    }
}
