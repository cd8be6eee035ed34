/* Stand-in for the Facebook SDK's GraphUser: only the members this app calls. */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getBirthday();

    GraphPlace getLocation();

    Object getProperty(String name);
}
