/*
 * Holds a category's id, title and icon URL, which CategoryAdapter shows on a tile and passes on
 * when the tile is tapped.
 */
package com.renlerel.model;

public class CategoryItem {
    int id;
    String title;
    String iconUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
