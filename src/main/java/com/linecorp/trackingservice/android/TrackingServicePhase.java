/*
 * Lists the service phases, each with a lowercase name, and parses a phase from text.
 */
package com.linecorp.trackingservice.android;

import java.util.Locale;

/**
 *
 * It represents the service mode.
 */
public enum TrackingServicePhase {
    LOCAL("local"),
    ALPHA("alpha"),
    BETA("beta"),
    RC("rc"),
    RELEASE("release");

    public final String name;

    TrackingServicePhase(String name) {
        this.name = name;
    }

    /**
     * Matching ignores case; null or unknown text yields RELEASE, e.g. "Beta" gives BETA and
     * "prod" gives RELEASE.
     */
    public static TrackingServicePhase safetyValueOf(String string) {
        try {
            return TrackingServicePhase.valueOf(string.toUpperCase(Locale.ENGLISH));
        }
        catch (Exception e) {
            return RELEASE;
        }
    }

    public String getName() {
        return name;
    }
}
