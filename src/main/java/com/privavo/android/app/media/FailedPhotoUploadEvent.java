/*
 * Event carrying the exception behind a failed photo upload; that exception may be null.
 */
package com.privavo.android.app.media;

public class FailedPhotoUploadEvent {

    private final Exception exception;

    public FailedPhotoUploadEvent(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

}
