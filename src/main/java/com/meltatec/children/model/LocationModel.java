package com.meltatec.children.model;

/**
 * A place sent to a page as JSON.
 */
public class LocationModel {
    public String locationName;
    public double latitude;
    public double longitude;
}
