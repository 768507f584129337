// Stand-in for the chat vendor SDK's user: login, password and the id the service gives it.
package com.quickblox.users.model;

public class QBUser {
    private final String login;
    private final String password;
    private Integer id;

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login=" + login + "}";
    }
}
