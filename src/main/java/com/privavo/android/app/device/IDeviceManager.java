package com.privavo.android.app.device;

/**
 * Use this class to collect and transmit device data to FAL 
 *
 */
public interface IDeviceManager
{
	/**
	 * Record and send Device Data to FAL
	 */
	void RecordDeviceId();
}
