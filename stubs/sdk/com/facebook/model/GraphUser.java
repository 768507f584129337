// Stand-in for the social SDK's GraphUser: a user's "id", "name" and "last_name".
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getLastName();
}
