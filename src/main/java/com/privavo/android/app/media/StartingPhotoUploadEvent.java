/*
 * Event with no data, posted on the bus as a photo upload begins.
 */
package com.privavo.android.app.media;

public class StartingPhotoUploadEvent {
    public StartingPhotoUploadEvent() {
    }
}
