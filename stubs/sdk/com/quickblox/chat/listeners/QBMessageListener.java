// Stand-in for the chat vendor SDK's message listener of a chat (here a group chat).
package com.quickblox.chat.listeners;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener<T> {
    void processMessage(T sender, QBChatMessage message);

    void processError(T sender, QBChatException error, QBChatMessage originMessage);
}
