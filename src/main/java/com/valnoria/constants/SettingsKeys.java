/*
 * Groups preference key strings into three fixed arrays: three image modes, four orientation modes
 * and three search-engine choices.
 */
package com.valnoria.constants;

public class SettingsKeys {

    public static final String[] imageKeys = new String[]{
            "settings_images_on",
            "settings_images_block",
            "settings_images_wifi"};

    public static final String[] orientationKeys = new String[]{
            "settings_orientation_system",
            "settings_orientation_auto",
            "settings_orientation_portrait",
            "settings_orientation_landscape"};

    public static final String[] searchEngineKeys = new String[]{
            "settings_search_custom",
            "settings_search_google",
            "settings_search_bing"};

}
