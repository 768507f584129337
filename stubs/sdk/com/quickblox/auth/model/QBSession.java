// Stand-in for the chat vendor SDK's session: the id of the user it was created for.
package com.quickblox.auth.model;

public class QBSession {
    private final Integer userId;

    public QBSession(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
