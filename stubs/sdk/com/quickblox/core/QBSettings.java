// Stand-in for the chat vendor SDK's settings: keeps the application id and domains given to it.
package com.quickblox.core;

public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();
    private String applicationId;
    private String chatServerDomain;

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public void fastConfigInit(String appId, String authKey, String authSecret) {
        applicationId = appId;
    }

    /** Nothing in-process talks to the API domain or the content bucket: these two are accepted and dropped. */
    public void setServerApiDomain(String domain) {
    }

    public void setChatServerDomain(String domain) {
        chatServerDomain = domain;
    }

    public void setContentBucketName(String name) {
    }

    /** Read by the stand-in's chat service to build room ids. */
    public String getApplicationId() {
        return applicationId;
    }

    public String getChatServerDomain() {
        return chatServerDomain;
    }
}
