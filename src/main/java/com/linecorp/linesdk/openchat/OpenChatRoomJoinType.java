package com.linecorp.linesdk.openchat;

/**
 * The enum Open chat room join type.
 */
public enum OpenChatRoomJoinType {
    NONE,
    APPROVAL,
    CODE,
    /**
     * UNDEFINED is a separate constant from NONE, which is itself a join type.
     */
    UNDEFINED,
}
