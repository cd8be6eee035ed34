/* Stand-in for the Facebook SDK's GraphPlace: only the member this app calls. */
package com.facebook.model;

public interface GraphPlace {
    Object getProperty(String name);
}
