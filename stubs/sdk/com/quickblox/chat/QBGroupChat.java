// Stand-in for the chat vendor SDK's group chat: joins a room of the in-process chat server, sends to it
// and hands the room's messages to its listeners.
package com.quickblox.chat;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallbackImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class QBGroupChat {
    final QBChatService service;
    private final String jid;
    private final ArrayList<QBMessageListener<QBGroupChat>> listeners = new ArrayList<QBMessageListener<QBGroupChat>>();

    QBGroupChat(QBChatService service, String jid) {
        this.service = service;
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public void addMessageListener(QBMessageListener<QBGroupChat> listener) {
        listeners.add(listener);
    }

    /** Answers on the main looper. The room resends no history on join: it is read with getDialogMessages. */
    public void join(final DiscussionHistory history, final QBEntityCallbackImpl<?> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<QBChatMessage> kept = QBChatService.historyOf(jid);
                if (!service.isLoggedIn() || kept == null) {
                    String error = kept == null ? "Room not found: " + jid : "Not logged in";
                    callback.onError(new ArrayList<String>(Collections.singletonList(error)));
                    return;
                }
                if (!QBChatService.joinedChats.contains(QBGroupChat.this)) {
                    QBChatService.joinedChats.add(QBGroupChat.this);
                }
                callback.onSuccess();
            }
        });
    }

    /** Stamps sender and time (seconds), keeps it when save_to_history is "1" and sends it to every chat joined to the room. */
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        if (!service.isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        if (!QBChatService.joinedChats.contains(this)) {
            throw new IllegalStateException("Group chat is not joined: " + jid);
        }
        message.setSenderId(service.user.getId());
        message.setDateSent(System.currentTimeMillis() / 1000);
        QBChatService.send(jid, message);
    }

    void receive(QBChatMessage message) {
        for (QBMessageListener<QBGroupChat> listener : new ArrayList<QBMessageListener<QBGroupChat>>(listeners)) {
            listener.processMessage(this, message);
        }
    }
}
