/*
 * The name is set once in the constructor and has no setter.
 */
package com.miui.miuibbs.provider;

/**
 * A user's group; only its display name is kept.
 */
public class Group {
    private String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
