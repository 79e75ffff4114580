package com.valnoria.model;

/**
 * The page colour kept with a tab; -1 means none.
 */
public class TabTag {

    private int tabId;

    public TabTag() {
        this(-1);
    }

    public TabTag(int tabId) {
        this.tabId = tabId;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }
}
