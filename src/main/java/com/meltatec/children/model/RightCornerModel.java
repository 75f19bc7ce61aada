package com.meltatec.children.model;

/**
 * Texts of the top-right menu.
 */
public class RightCornerModel {
    public static String Attendancerules = "考勤规则";
}
