package com.meltatec.children.model;

import android.graphics.drawable.Drawable;

/**
 * A cell of the menu and share grids: a name with an image.
 */
public class RightItemModel {
    private final String name;
    private final Drawable image;

    public RightItemModel(String name, Drawable image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public Drawable getImage() {
        return image;
    }
}
