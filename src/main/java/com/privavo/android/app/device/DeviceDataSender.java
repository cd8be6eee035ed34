package com.privavo.android.app.device;

import android.content.pm.PackageManager;
import android.os.Build;

import com.privavo.android.app.Logger;
import com.privavo.android.app.app.IAppContext;

import java.net.URL;

/**
 * Collect Device Data and transmit it to FAL
 * 
 */
public class DeviceDataSender
{
	private final IAppContext app;

	/**
	 * Create an Instance of DeviceDataSender
	 * 
	 * @param app
	 *            - Context to use.
	 */
	public DeviceDataSender(IAppContext app)
	{
		this.app = app;
	}

	/**
	 * Send the application's generic data
	 */
	public void send()
	{
		String appMarket = null;

		PackageManager packageManager = this.app.GetContext().getPackageManager();
		if (null != packageManager)
		{
			String installerPackageName = packageManager.getInstallerPackageName(this.app.GetContext().getPackageName());
			if (null != installerPackageName)
			{
				appMarket = installerPackageName;
			}
		}

		// The plain send uses an empty registration ID. appMarket stays null when there is no
		// package manager or the installer is unknown.
		this.send("", appMarket);
	}

	/**
	 * Send the Device's Data to FAL
	 * 
	 * @param registrationId
	 *            - Registration ID
	 * @param appMarket
	 *            - Name of the market from which the application was downloaded
	 */
	public void send(String registrationId, String appMarket)
	{
		String locale = this.app.GetContext().getResources().getConfiguration().locale.toString();
		try
		{
			String externalConnectUrl = this.app.GetUrlBuilder().getExternalConnectUrl(registrationId, "1.3.22.291".replace(".", "").substring(0, 4), locale, "Android", Build.VERSION.SDK_INT, appMarket);
			Logger.Log("FAL_DDS", String.format("External Connect URL: %s", externalConnectUrl));
			URL connectNotificationUrl = new URL(externalConnectUrl);
			// openStream() performs the blocking HTTP request; the response is ignored and closed.
			// Android rejects network I/O on the main thread, so this must run on a background thread.
			connectNotificationUrl.openStream().close();
		}
		catch (Exception ex)
		{
			// Every failure, including a malformed URL or a null locale, is only logged and never
			// reaches the caller.
			Logger.Error("FAL_DDS", ex);
		}
	}

	/**
	 * Register a new device with FAL
	 * 
	 * @param registrationId
	 *            - Google registration id
	 * @param hashKey
	 *            - Hash key (for correspondence between FAL and GCM)
	 */
	public void register(String registrationId, String hashKey)
	{
		try
		{
			Logger.Log("FAL_DDS", String.format("GCM Registration Submission. Registration ID: %s. Hash Key: %s", registrationId, hashKey));
			
			URL registerNotificationUrl = new URL(this.app.GetUrlBuilder().getGcmRegisterUrl(registrationId, hashKey));
			registerNotificationUrl.openStream().close();
		}
		catch (Exception ex)
		{
			Logger.Error("FAL_DDS", ex);
		}
	}

	/**
	 * Unregister device from FAL
	 * 
	 * @param hashKey
	 *            - Hash key (for correspondence between FAL and GCM)
	 */
	public void unregister(String hashKey)
	{
		try
		{
			Logger.Log("FAL_DDS", String.format("GCM Unregistration Submission. Hash Key: %s", hashKey));
			URL unregisterNotificationUrl = new URL(this.app.GetUrlBuilder().getGcmUnregisterUrl(hashKey));
			unregisterNotificationUrl.openStream().close();
		}
		catch (Exception ex)
		{
			Logger.Error("FAL_DDS", ex);
		}
	}
}
