/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.privavo.android.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.privavo.android.app.permission.C2D_MESSAGE";
    }
}
