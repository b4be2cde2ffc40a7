/*
 * Pairs a topic type id with its display name; toString returns the name, so a spinner adapter
 * shows it while id is read for sending.
 */
package com.miui.miuibbs.provider.option;

/**
 * One topic type of a forum: the type id sent with a new topic and the name shown in the spinner.
 */
public class TopicType {
    public final String id;
    private final String name;

    public TopicType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
