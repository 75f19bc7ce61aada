package com.meltatec.children.model;

/**
 * Data of an uploaded picture.
 */
public class PictureModel {
    public String ossKey;
    public String ossUrl;
    public String id;
}
