package com.igexin.sdk;

/**
 * Stand-in for Getui's Tag (not served by any registry): one push tag, by name.
 */
public class Tag {

    String name;

    public void setName(String name) {
        this.name = name;
    }
}
