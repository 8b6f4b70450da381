package com.linecorp.linesdk.openchat;

/**
 * The enum Open chat room status.
 */
public enum OpenChatRoomStatus {
    /**
     * Three states; DELETED and SUSPENDED are separate values, not one.
     */
    ALIVE,
    DELETED,
    SUSPENDED
}
