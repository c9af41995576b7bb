/*
 * Static helper: null and zero-length text count as empty, but text made of whitespace does not.
 */
package com.callalin.platform.store.internal;

public class Utility {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
