// Stand-in for the chat vendor SDK's dialog type: every room of the in-process server is a group room.
package com.quickblox.chat.model;

public enum QBDialogType {
    GROUP
}
