/*
 * Holds no fields of its own; toString returns "Impression@" followed by its hash code.
 */
package com.linecorp.uts.android;

public final class Impression {
    @Override
    public final String toString() {
        if (UTSConfig.isNotReleasePhase()) {
            return "Impression@" + hashCode();
        }
        return "Impression@" + hashCode();
    }
}
