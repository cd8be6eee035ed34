/*
 * Wraps the download result the photo task posts on the event bus once it finishes, successful or
 * not.
 */
package com.privavo.android.app.facebook;

public class FinishedFacebookPhotoUploadEvent
{
	private final FacebookDownloadResult result;

	public FinishedFacebookPhotoUploadEvent(FacebookDownloadResult result) 
	{		
		this.result = result;
	}
	
	public FacebookDownloadResult getResult()
	{
		return this.result;
	}
}
