/*
 * Disposable Facebook login and profile photo download operations.
 */
package com.privavo.android.app.facebook;

import com.privavo.android.app.IDisposable;

public interface IFacebookManager extends IDisposable
{
	void Login();
	
	void DownloadProfilePhoto(int galleryId);
}
