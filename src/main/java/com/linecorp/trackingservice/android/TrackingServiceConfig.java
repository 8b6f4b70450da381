/*
 * Keeps the current phase in a volatile static field that is RELEASE until init sets it, and maps
 * the phase to a server host and fixed error and event paths.
 */
package com.linecorp.trackingservice.android;

public class TrackingServiceConfig {
    public static volatile TrackingServicePhase phase = TrackingServicePhase.RELEASE;

    public static void setPhase(TrackingServicePhase phase) {
        TrackingServiceConfig.phase = phase;
    }

    public static String getPhaseString() {
        return phase.getName();
    }

    /**
     * Callers use this to choose between throwing and logging on bad input.
     */
    public static Boolean isNotReleasePhase() {
        return phase != TrackingServicePhase.RELEASE;
    }

    public static String urlHost() {
        switch (phase) {
            case LOCAL:
                return "http://127.0.0.1:20080";
            case ALPHA:
                return "http://ts.alpha.example";
            case BETA:
                return "https://ts.beta.example";
            case RC:
                return "https://ts.rc.example";
            // RELEASE takes this default branch.
            default:
                return "https://ts.example";
        }
    }

    public static String urlPathForError() {
        return "/error";
    }
    public static String urlPathForEvent() {
        return "/event";
    }
}
