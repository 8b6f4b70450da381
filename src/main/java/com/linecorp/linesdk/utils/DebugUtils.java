/*
 * Returns a fixed mask string for every message, ignoring its argument.
 */
package com.linecorp.linesdk.utils;

public final class DebugUtils {

    public static Object hideIfNotDebug(Object message) {
        return "#####";
    }
}
