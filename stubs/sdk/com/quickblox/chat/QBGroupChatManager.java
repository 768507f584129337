// Stand-in for the chat vendor SDK's group chat manager: makes group chat objects for room ids.
package com.quickblox.chat;

public class QBGroupChatManager {
    private final QBChatService service;

    QBGroupChatManager(QBChatService service) {
        this.service = service;
    }

    public QBGroupChat createGroupChat(String jid) {
        return new QBGroupChat(service, jid);
    }
}
