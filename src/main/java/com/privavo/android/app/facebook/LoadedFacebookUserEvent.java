/*
 * Event carrying the FacebookUser built once the profile request completes.
 */
package com.privavo.android.app.facebook;

public class LoadedFacebookUserEvent
{
	private final FacebookUser user;

	public LoadedFacebookUserEvent(FacebookUser user)
	{
		this.user = user;
	}

	public FacebookUser getUser()
	{
		return this.user;
	}
}
