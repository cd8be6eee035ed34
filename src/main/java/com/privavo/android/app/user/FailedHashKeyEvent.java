/*
 * Marker event posted when no hash key could be obtained; it carries no data.
 */
package com.privavo.android.app.user;

public class FailedHashKeyEvent {}
