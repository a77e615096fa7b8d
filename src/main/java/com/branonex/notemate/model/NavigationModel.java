/*
 * A mutable bean with no logic: each getter returns what its setter last stored, and the fields
 * start as null and 0 until they are set.
 */
package com.branonex.notemate.model;

/**
 * One entry of the navigation drawer: its title and the resource id of its icon.
 */
public class NavigationModel {

    private String title;
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
