/*
 * Event posted after a successful photo upload, carrying the redirect URL that was passed to the
 * upload.
 */
package com.privavo.android.app.media;

public class FinishedPhotoUploadEvent {

    private final String uploadRedirectUrl;

    public FinishedPhotoUploadEvent(String uploadRedirectUrl) {
        this.uploadRedirectUrl = uploadRedirectUrl;
    }

    public String getRedirectUrl() {
        return uploadRedirectUrl;
    }
}
