/*
 * One constant, HD, whose value is the string hd.
 */
package com.miui.miuibbs.api;

public class Segment {

    public static final String HD = "hd";

}
