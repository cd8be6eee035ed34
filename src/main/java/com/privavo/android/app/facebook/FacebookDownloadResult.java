/*
 * Pairs a downloaded avatar bitmap, which is null when the download failed, with the gallery id
 * the download was started for.
 */
package com.privavo.android.app.facebook;

import android.graphics.Bitmap;

public class FacebookDownloadResult
{
	private final Bitmap facebookAvatar;
	private final Integer galleryId;
	
	public FacebookDownloadResult(Bitmap facebookAvatar, Integer galleryId)
	{
		this.facebookAvatar = facebookAvatar;
		this.galleryId = galleryId;
	}
	
	public Bitmap getFacebookAvatar()
	{
		return this.facebookAvatar;
	}
	
	public Integer getGalleryId()
	{
		return this.galleryId;
	}
}
