package com.valnoria.model;

/**
 * The page colour kept with a tab; -1 means none.
 */
public class TabTag {

    private int color;

    public TabTag() {
        this(-1);
    }

    public TabTag(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
