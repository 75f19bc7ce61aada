/*
 * Has only public fields and no methods; any field never set stays null.
 */
package com.meltatec.children.model;

/**
 * Data of /valid/standardlogin.
 */
public class IsLoginModel {
    public String usercenterUrl;
    public String id;
    public String mobile;
}
