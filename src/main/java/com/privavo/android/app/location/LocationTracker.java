/*
 * Keeps the device's latitude and longitude in the app settings, using one of two strategies
 * chosen by Create. With Google Play services, a fused-location client connects asynchronously;
 * onConnected either takes a last fix younger than five minutes or asks for updates every 30
 * seconds for one minute, keeping each more accurate fix until one is under 50 meters. Otherwise
 * setLocation, called by the constructor, reads the platform LocationManager's last known fix from
 * its best provider and judges it against the previous best by age and accuracy. Both write every
 * accepted fix to the settings.
 */
package com.privavo.android.app.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.privavo.android.app.app.IAppContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class LocationTracker
{
	private static class GooglePlayLocationTracker extends LocationTracker implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
	{	
		/**
		 * Maximum age, 300000 ms or five minutes, for the last fix to be used without requesting
		 * updates.
		 */
		private static final long REFRESH_TIME = 300000;  //5 Minutes in milisec
		/**
		 * The update request asks for a fix about every 30000 ms, but accepts them as often as
		 * every 5000 ms.
		 */
		private static final long INTERVAL = 1000 * 30;
	    private static final long FASTEST_INTERVAL = 1000 * 5;

	    /**
	     * Updates requested in onConnected are removed after this 60000 ms, whether or not a good
	     * fix arrived.
	     */
	    private static final long ONE_MIN = 1000 * 60;
		/**
		 * Accuracy radius in meters below which a fix is good enough to stop updates.
		 */
		private static final float MINIMUM_ACCURACY = 50.0f;
		
		private LocationRequest locationRequest;
		private final GoogleApiClient googleApiClient;
		private Location location;
		
		private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
		private final IAppContext app;

		public GooglePlayLocationTracker(IAppContext app)
		{
			this.app = app;
			
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setInterval(INTERVAL);
			locationRequest.setFastestInterval(FASTEST_INTERVAL);	    
			
			this.googleApiClient = new GoogleApiClient.Builder(this.app.GetContext())
										.addApi(LocationServices.API)
										.addConnectionCallbacks(this)
										.addOnConnectionFailedListener(this)
										.build();					
			// connect returns at once; the location work begins in onConnected when the client is
			// connected.
			if(googleApiClient != null)
			{
				googleApiClient.connect();
			}
			
			setLocation();
		}
		

		@Override
		public void setLocation()
		{			
		}

		@Override
		public void onConnected(Bundle connectionHint)
		{	
			Location currentLocation = this.fusedLocationProviderApi.getLastLocation(this.googleApiClient);	
			// Example: a last fix taken 3 minutes ago is used directly, while one taken 6 minutes
			// ago, or no last fix at all, triggers new updates.
			if(currentLocation != null  &&    System.currentTimeMillis() - currentLocation.getTime() < REFRESH_TIME)
			{
				this.location = currentLocation;
				
				this.app.GetSettings().SetLatitude(location.getLatitude());
				this.app.GetSettings().SetLongitude(location.getLongitude());
			}
			else			
			{
				this.fusedLocationProviderApi.requestLocationUpdates(this.googleApiClient, locationRequest, this);
				// Each request schedules its own removal on a new single-thread scheduler, which
				// ends once that removal has run.
				ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
				scheduler.schedule(new Runnable() {
					public void run() {
						GooglePlayLocationTracker.this.fusedLocationProviderApi.removeLocationUpdates(GooglePlayLocationTracker.this.googleApiClient, GooglePlayLocationTracker.this);  
					}
				}, ONE_MIN, TimeUnit.MILLISECONDS);
				scheduler.shutdown();
			}
		}

		@Override
		public void onConnectionSuspended(int cause)
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{		
			// A lower getAccuracy radius is better: fixes of 120, 80 and 40 meters are each
			// accepted in turn, the last one stopping updates, while 100 meters after 80 is
			// ignored.
			if (this.location == null || location.getAccuracy() < this.location.getAccuracy())
			{
				this.location = location;			
				if (this.location.getAccuracy() < MINIMUM_ACCURACY) 
				{		         
					fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);		    
				}
				
				this.app.GetSettings().SetLatitude(location.getLatitude());
				this.app.GetSettings().SetLongitude(location.getLongitude());
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{
		}
	}

	private static class LocationManagerTracker extends LocationTracker
	{
		/**
		 * Two minutes in ms: a fix this much newer always replaces the best, and one this much
		 * older never does.
		 */
		private static final int LOCATION_AGE = 1000 * 60 * 2;	
		private Location bestLocation = null;
		
		private final LocationManager locationManager;
		private final IAppContext app;


		public LocationManagerTracker(IAppContext app)
		{
			this.app = app;
			this.locationManager = (LocationManager) this.app.GetContext().getSystemService(Context.LOCATION_SERVICE);
			setLocation();
		}

		@Override
		public void setLocation()
		{
			Criteria locationCriteria = new Criteria();
			// With an empty Criteria and enabledOnly false, the chosen provider may be a disabled
			// one; only its cached last fix is read and no updates are registered.
			String provider = this.locationManager.getBestProvider(locationCriteria, false);

			if (provider != null)
			{		
				Location location = this.locationManager.getLastKnownLocation(provider);		
				if (location != null)
				{
					onLocationChanged(location);
				}
			}			
		}
		private void onLocationChanged(Location location)
		{	
			if (location != null && (bestLocation == null || isBetterLocation(location, bestLocation)) ) 
			{
			    bestLocation = location;
			    
			    this.app.GetSettings().SetLatitude(location.getLatitude());
				this.app.GetSettings().SetLongitude(location.getLongitude());
			}
		}
		
		private boolean isBetterLocation(Location location, Location currentBestLocation) 
		{
		    if (currentBestLocation == null) 
		    {
		        // A new location is always better than no location
		        return true;
		    }

		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > LOCATION_AGE;
		    boolean isSignificantlyOlder = timeDelta < -LOCATION_AGE;
		    boolean isNewer = timeDelta > 0;

		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) 
		    {
		        return true;
		    // If the new location is more than two minutes older, it must be worse
		    }
		    else
		    {
		    	if (isSignificantlyOlder) 
		    	{
		    	    return false;
		    	}
		    }
		    // Check whether the new location fix is more or less accurate
		    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		    boolean isLessAccurate = accuracyDelta > 0;
		    boolean isMoreAccurate = accuracyDelta < 0;
		    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		    // Check if the old and new location are from the same provider
		    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		    // Determine location quality using a combination of timeliness and accuracy
		    if (isMoreAccurate) 
		    {
		        return true;
		    }
		    else
		    {
		    	if (isNewer && !isLessAccurate)  
		    	{
		    	    return true;
		    	}
		    	else
		    	{
		    		// Example: a fix one minute newer at 30 m against 20 m gives a delta of 10,
		    		// not above 200, so it wins only if both fixes came from the same provider.
		    		if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
		    		{
		    	        return true;
		    	    }
		    	}
		    }
	   
		    return false;
		}


		private boolean isSameProvider(String provider1, String provider2) 
		{
		    if (provider1 == null) 
		    {
		      // Null-safe equality: two null providers count as the same.
		      return provider2 == null;
		    }
		    
		    return provider1.equals(provider2);
		}

	}

	public static LocationTracker Create(IAppContext app)
	{
		// Picks the fused-location tracker when the app context reports Google Play services
		// support, otherwise the LocationManager one.
		return app.SupportsGooglePlayServices() ? 
				new GooglePlayLocationTracker(app) : 
				new LocationManagerTracker(app);
	}

	/**
	 * Location Setter
	 */
	public abstract void setLocation();
}
