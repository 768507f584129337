// Stand-in for the chat vendor SDK's dialog: a group room's id and its occupants' user ids.
package com.quickblox.chat.model;

import java.util.ArrayList;

public class QBDialog {
    private final String roomJid;
    private final ArrayList<Integer> occupants;

    public QBDialog(String roomJid, ArrayList<Integer> occupants) {
        this.roomJid = roomJid;
        this.occupants = occupants;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public ArrayList<Integer> getOccupants() {
        return occupants;
    }

    @Override
    public String toString() {
        return "QBDialog{roomJid=" + roomJid + ", occupants=" + occupants + "}";
    }
}
