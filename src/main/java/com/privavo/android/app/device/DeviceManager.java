/*
 * Sends the device report off the main thread: RecordDeviceId starts a new SendDeviceIdTask, whose
 * doInBackground runs DeviceDataSender.send and its blocking HTTP request.
 */
package com.privavo.android.app.device;

import android.os.AsyncTask;

import com.privavo.android.app.app.IAppContext;

public class DeviceManager
{
	private static class SendDeviceIdTask extends AsyncTask<String,Integer,Void>
	{
		private final IAppContext app;
		
		public SendDeviceIdTask(IAppContext app)
		{
			this.app = app;
		}

		@Override
		protected Void doInBackground(String ... params)
		{
			new DeviceDataSender(app).send();
			return null;
		}
	}
	
	private static class DeviceManagerImpl implements IDeviceManager
	{
		private final IAppContext app;

		public DeviceManagerImpl(IAppContext app)
		{
			this.app = app;
		}

		@Override
		public void RecordDeviceId()
		{
			new SendDeviceIdTask(this.app).execute();
		}
	}
	
	private static IDeviceManager instance;
	
	/**
	 * Lazily creates one shared manager; the app passed on the first call is kept and later
	 * arguments are ignored.
	 */
	public static IDeviceManager Get(IAppContext app)
	{
		if(null == instance)
		{
			instance = new DeviceManagerImpl(app);
		}
		
		return instance;
	}
}
