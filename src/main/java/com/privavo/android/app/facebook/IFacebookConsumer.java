package com.privavo.android.app.facebook;

import com.privavo.android.app.IActivityProvider;

/**
 * Every activity that wants to use FacebookManager should implement this
 * interface
 * 
 */
public interface IFacebookConsumer extends IActivityProvider
{
	/**
	 * Process FacebookUser
	 * 
	 * @param user
	 *            - FacebookUser to handle
	 */
	void ProcessFacebookUser(FacebookUser user);
}
