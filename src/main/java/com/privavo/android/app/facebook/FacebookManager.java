/*
 * Logs the user into Facebook, loads their profile and downloads their large profile picture,
 * reporting each outcome on the default EventBus. Login opens a read session with the stored open
 * request, the session callback issues a me request once the session is open, and onCompleted
 * turns the GraphUser into a FacebookUser and posts LoadedFacebookUserEvent. DownloadProfilePhoto
 * only works after that user is stored. Get hands out one shared instance whose session and user
 * carry over after Dispose.
 */
package com.privavo.android.app.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.privavo.android.app.IActivityProvider;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Use this class to retrieve facebook user's information
 * 
 */
public abstract class FacebookManager
{
	private static class FacebookManagerImpl implements IFacebookManager, Request.GraphUserCallback, Session.StatusCallback
	{
		private IActivityProvider activityProvider;
		private Session session;
		private FacebookUser user;
		private Session.OpenRequest openRequest;

		public FacebookManagerImpl(IActivityProvider activityProvider, List<String> permissions)
		{
			this.activityProvider = activityProvider;
			// Built once with the activity and permissions given at construction, with this object
			// as callback so session state changes reach call.
			this.openRequest = new Session.OpenRequest(activityProvider.GetActivity())
					.setPermissions(permissions)
					.setCallback(this);
		}

		@Override
		public void Login()
		{
			Session session = getSession();
			// The session is made the SDK's active session before it is opened for reading.
			Session.setActiveSession(session);
			session.openForRead(openRequest);
		}

		@Override
		public void DownloadProfilePhoto(int galleryId)
		{
			// Does nothing, posting no event, until a profile has been loaded, or when the gallery
			// id is zero or negative.
			if (user == null || galleryId <= 0)
			{
				return;
			}
			new FacebookPhotoDownloader(String.format("https://graph.facebook.com/%s/picture?type=large", user.getId())).execute(galleryId);
		}

		@Override
		public void onCompleted(GraphUser user, Response response)
		{
			// A null user leaves any previously loaded profile in place and posts no event.
			if (user == null)
			{
				return;
			}
			this.user = extractUser(user);

			EventBus.getDefault().post(new LoadedFacebookUserEvent(this.user));
		}

		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			// Runs on every session state change; each call with an opened session sends another
			// me request, whose result comes back in onCompleted.
			if (session.isOpened())
			{
				Request.newMeRequest(session, this).executeAsync(); // get user
																	// data
			}
		}
		
		@Override
		public void Dispose()
		{
			if(null != this.activityProvider)
			{
				// Only the provider is dropped; session and user stay, and Get uses the null
				// provider to recognise a disposed instance.
				this.activityProvider = null;
			}
		}

		/**
		 * Create facebook session
		 * 
		 * @return Session
		 */
		private Session getSession()
		{
			// Created on the first Login from the provider's activity at that time and reused on
			// later logins.
			if (session == null)
			{
				session = new Session.Builder(activityProvider.GetActivity()).build();
			}
			return session;
		}

		/**
		 * Format user information from graph object to simple FacebookUser
		 * object
		 * 
		 * @param user
		 *            - GraphUser
		 * @return FacebookUser
		 */
		private FacebookUser extractUser(GraphUser user)
		{
			FacebookUser result = new FacebookUser();
			result.setId(user.getId());
			result.setUserName(user.getName());
			result.setGender(user.getProperty("gender"));
			result.setBirthday(user.getBirthday());
			result.setEmail(user.getProperty("email"));
			result.setIsEmailVerified(user.getProperty("verified"));
			result.setCity(user.getLocation());
			return result;
		}

		/**
		 * This class loads photo from Facebook
		 * 
		 */
		private class FacebookPhotoDownloader extends AsyncTask<Integer, Void, FacebookDownloadResult>
		{
			private final String photoUrl;

			public FacebookPhotoDownloader(String photoUrl)
			{
				this.photoUrl = photoUrl;
			}

			/**
			 * Runs on the main thread and posts even after a failure, in which case the result
			 * holds a null bitmap.
			 */
			@Override
			protected void onPostExecute(FacebookDownloadResult result)
			{
				EventBus.getDefault().post(new FinishedFacebookPhotoUploadEvent(result));
			}

			@Override
			protected FacebookDownloadResult doInBackground(Integer... args)
			{
				Bitmap facebookAvatar = null;
				try
				{
					InputStream stream = (InputStream) new URL(photoUrl).getContent();
					facebookAvatar = BitmapFactory.decodeStream(stream);
					stream.close();
				}
				catch (Exception e)
				{
					// Posted from the background thread; the task still returns a result, with a
					// null bitmap.
					EventBus.getDefault().post(new FailedFacebookPhotoDownloadEvent(e));
				}

				// The gallery id given to execute travels with the bitmap so a subscriber can tell
				// which download finished.
				return new FacebookDownloadResult(facebookAvatar, args[0]);
			}
		}
	}

	private static FacebookManagerImpl manager;

	/**
	 * Get instance of Facebook Manager
	 * 
	 * @param activityProvider
	 *            - IActivityProvider
	 * @param permissions
	 *            - Facebook permissions
	 * @return IFacebookManager
	 */
	public static IFacebookManager Get(IActivityProvider activityProvider, List<String> permissions)
	{
		// The first caller's provider and permissions fix the instance, and later arguments are
		// ignored until Dispose; the next caller's then replace them, keeping session and user.
		if (null == manager)
		{
			manager = new FacebookManagerImpl(activityProvider, permissions);
		}
		else if (null == manager.activityProvider)
		{
			FacebookManagerImpl disposed = manager;
			manager = new FacebookManagerImpl(activityProvider, permissions);
			manager.session = disposed.session;
			manager.user = disposed.user;
		}

		return manager;
	}
}
