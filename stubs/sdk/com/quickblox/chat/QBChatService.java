// Stand-in for the chat vendor SDK's chat service, serving the chat in-process: group rooms from
// standins/quickblox_dialogs.json (room names, occupant ids, kept history), login/logout with connection
// listener calls, message history and delivery to the group chats joined to a room. No network.
package com.quickblox.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.QBAuth;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QBChatService {
    private static QBChatService instance;
    private static Map<String, ArrayList<Integer>> occupants; // by room name, loaded from the data file on first use
    private static Map<String, ArrayList<QBChatMessage>> histories;
    static final ArrayList<QBGroupChat> joinedChats = new ArrayList<QBGroupChat>();
    private static int logins;

    private final ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private QBGroupChatManager groupChatManager;
    QBUser user; // null when logged out

    /** Clears the whole family: chat service, rooms and their history, joined chats, users/sessions, settings. */
    public static void reset() {
        instance = null;
        occupants = null;
        histories = null;
        joinedChats.clear();
        logins = 0;
        QBAuth.clearSessions();
        QBSettings.getInstance().fastConfigInit(null, null, null);
        QBSettings.getInstance().setChatServerDomain(null);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new QBChatService();
        }
    }

    public static QBChatService getInstance() {
        return instance;
    }

    /** Nothing in-process is worth tracing: accepted and dropped. */
    public static void setDebugEnabled(boolean enabled) {
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /** Answers on the main looper: listeners get connected then authenticated, then the callback onSuccess(). */
    public void login(final QBUser qbUser, final QBEntityCallbackImpl<?> callback) {
        post(new Runnable() {
            public void run() {
                if (user != null || qbUser.getId() == null || !qbUser.getId().equals(QBAuth.userIdFor(qbUser))) {
                    callback.onError(errors(user != null ? "Already logged in" : "Unauthorized"));
                    return;
                }
                user = qbUser;
                XMPPConnection connection = new Connection("login-" + (++logins), qbUser);
                for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
                    listener.connected(connection);
                }
                for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
                    listener.authenticated(connection);
                }
                callback.onSuccess();
            }
        });
    }

    /** Presences have no one to reach in-process; only the login is checked. */
    public void startAutoSendPresence(int seconds) throws SmackException.NotLoggedInException {
        if (user == null) {
            throw new SmackException.NotLoggedInException();
        }
    }

    /** Answers on the main looper: leaves the joined rooms, listeners get connectionClosed, then onSuccess(). */
    public void logout(final QBEntityCallbackImpl<?> callback) {
        post(new Runnable() {
            public void run() {
                if (user == null) {
                    callback.onError(errors("Not logged in"));
                    return;
                }
                leaveAll();
                for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
                    listener.connectionClosed();
                }
                callback.onSuccess();
            }
        });
    }

    public void destroy() {
        leaveAll();
        listeners.clear();
        if (instance == this) {
            instance = null;
        }
    }

    public QBGroupChatManager getGroupChatManager() {
        if (groupChatManager == null) {
            groupChatManager = new QBGroupChatManager(this);
        }
        return groupChatManager;
    }

    /** Answers synchronously (the caller waits for the list on the main thread): every room, up to the pages limit. */
    public static void getChatDialogs(QBDialogType type, QBRequestGetBuilder builder,
                                      QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
        // Of the request builder, only the pages limit is read. Skip, sorting and field filters,
        // which the real service applies, are ignored here. PRIVATE and PUBLIC_GROUP types get an
        // empty list, because every room loaded from the file is treated as a group.
        if (QBSettings.getInstance().getApplicationId() == null) {
            callback.onError(errors("Application is not configured"));
            return;
        }
        ArrayList<QBDialog> dialogs = new ArrayList<QBDialog>();
        if (type == null || type == QBDialogType.GROUP) {
            for (String name : rooms().keySet()) {
                if (dialogs.size() < builder.getPagesLimit()) {
                    dialogs.add(new QBDialog(jidOf(name), new ArrayList<Integer>(occupants.get(name))));
                }
            }
        }
        callback.onSuccess(dialogs, new Bundle());
    }

    /** Answers on the main looper: the room's kept messages, oldest first or newest first (sortDesc("date_sent")), up to the pages limit. */
    public static void getDialogMessages(final QBDialog dialog, final QBRequestGetBuilder builder,
                                         final QBEntityCallbackImpl<ArrayList<QBChatMessage>> callback) {
        post(new Runnable() {
            public void run() {
                // Only the pages limit and a descending sort on date_sent are honoured. Skip,
                // other sort fields and filters, which the real service applies, are ignored.
                // Without sortDesc the history comes back in the data file's order, plus any saved
                // sends appended in order.
                List<QBChatMessage> kept = historyOf(dialog.getRoomJid());
                if (kept == null) {
                    callback.onError(errors("Dialog not found: " + dialog.getRoomJid()));
                    return;
                }
                ArrayList<QBChatMessage> messages = new ArrayList<QBChatMessage>(kept);
                if ("date_sent".equals(builder.getSortDescField())) {
                    Collections.reverse(messages);
                    Collections.sort(messages, new Comparator<QBChatMessage>() {
                        public int compare(QBChatMessage a, QBChatMessage b) {
                            return Long.compare(b.getDateSent(), a.getDateSent());
                        }
                    });
                }
                int n = Math.min(builder.getPagesLimit(), messages.size());
                callback.onSuccess(new ArrayList<QBChatMessage>(messages.subList(0, n)), new Bundle());
            }
        });
    }

    /** The kept history of the room with this id, or null for an unknown room. */
    static List<QBChatMessage> historyOf(String jid) {
        for (String name : rooms().keySet()) {
            if (jidOf(name).equals(jid)) {
                return histories.get(name);
            }
        }
        return null;
    }

    /** Keeps the message when asked to and delivers it (on the main looper) to every chat joined to the room. */
    static void send(String jid, final QBChatMessage message) {
        if ("1".equals(message.getProperty("save_to_history"))) {
            historyOf(jid).add(message);
        }
        for (final QBGroupChat chat : joinedChats) {
            if (chat.getJid().equals(jid)) {
                post(new Runnable() {
                    public void run() {
                        chat.receive(message);
                    }
                });
            }
        }
    }

    private void leaveAll() {
        user = null;
        for (QBGroupChat chat : new ArrayList<QBGroupChat>(joinedChats)) {
            if (chat.service == this) {
                joinedChats.remove(chat);
            }
        }
    }

    private static String jidOf(String name) {
        QBSettings settings = QBSettings.getInstance();
        // The room name sits after the application id and underscore, where a real room address
        // carries the dialog's id. Dialog ids, history lookups and joined chats are all matched on
        // these name-based addresses.
        return settings.getApplicationId() + "_" + name + "@muc." + settings.getChatServerDomain();
    }

    private static Map<String, ArrayList<Integer>> rooms() {
        if (occupants == null) {
            occupants = new LinkedHashMap<String, ArrayList<Integer>>();
            histories = new LinkedHashMap<String, ArrayList<QBChatMessage>>();
            try {
                JSONArray rooms = new JSONObject(readDataFile()).getJSONArray("rooms");
                for (int i = 0; i < rooms.length(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    JSONArray jsonIds = room.getJSONArray("occupants");
                    for (int j = 0; j < jsonIds.length(); j++) {
                        ids.add(jsonIds.getInt(j));
                    }
                    ArrayList<QBChatMessage> history = new ArrayList<QBChatMessage>();
                    JSONArray jsonHistory = room.getJSONArray("history");
                    for (int j = 0; j < jsonHistory.length(); j++) {
                        JSONObject m = jsonHistory.getJSONObject(j);
                        QBChatMessage message = new QBChatMessage();
                        message.setSenderId(m.getInt("sender_id"));
                        message.setDateSent(m.getLong("date_sent"));
                        message.setBody(m.getString("body"));
                        history.add(message);
                    }
                    occupants.put(room.getString("name"), ids);
                    histories.put(room.getString("name"), history);
                }
            } catch (JSONException e) {
                throw new IllegalStateException("bad standins/quickblox_dialogs.json", e);
            }
        }
        return occupants;
    }

    private static String readDataFile() {
        InputStream in = QBChatService.class.getClassLoader().getResourceAsStream("standins/quickblox_dialogs.json");
        if (in == null) {
            throw new IllegalStateException("standins/quickblox_dialogs.json is not on the class path");
        }
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static ArrayList<String> errors(String error) {
        return new ArrayList<String>(Collections.singletonList(error));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The in-process connection handed to the connection listeners; it never touches a network. */
    private class Connection extends XMPPConnection {
        private final String id;
        private final String userJid;

        Connection(String id, QBUser user) {
            super(new ConnectionConfiguration("chat.localhost", 5222, "chat.localhost"));
            this.id = id;
            this.userJid = user.getId() + "-" + QBSettings.getInstance().getApplicationId() + "@chat.localhost";
        }

        public String getUser() { return userJid; }
        public String getConnectionID() { return id; }
        /**
         * This reads the service's current user, not a state of this connection. A connection
         * handed out at an earlier login therefore reports connected and authenticated again once
         * any later login succeeds.
         */
        public boolean isConnected() { return user != null; }
        public boolean isAuthenticated() { return user != null; }
        public boolean isAnonymous() { return false; }
        public boolean isSecureConnection() { return false; }
        public boolean isUsingCompression() { return false; }
        protected void sendPacketInternal(Packet packet) { }
        protected void connectInternal() { }
        public void login(String username, String password, String resource) { }
        public void loginAnonymously() { }
        protected void shutdown() { }
    }
}
