/*
 * Declares a single method that returns a string tag for the implementing object.
 */
package com.miui.miuibbs.activity;

public interface ITag {

    public String getTag();
}
