package com.linecorp.linesdk.openchat;

/**
 * The enum Membership status.
 */
public enum MembershipStatus {
    /**
     * Exactly two states, so membership here is always either joined or not.
     */
    JOINED,
    NOT_JOINED
}
