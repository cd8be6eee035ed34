/*
 * Carries the exception that stopped a profile photo download, posted on the event bus.
 */
package com.privavo.android.app.facebook;

public class FailedFacebookPhotoDownloadEvent
{
	private final Exception exception;

	public FailedFacebookPhotoDownloadEvent(Exception exception)
	{
		this.exception = exception;
	}
	
	public Exception getException()
	{
		return this.exception;
	}
}
