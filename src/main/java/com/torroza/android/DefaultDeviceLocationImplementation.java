/*
 * Picks a device location from the cached last-known fix of each provider the system location
 * service lists, without requesting new fixes. The constructor looks up the LocationManager once
 * and getLocation scans every provider, keeping the fix with the smallest accuracy value.
 */
package com.torroza.android;

import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torroza.android.internal.TorrozaLog;

public class DefaultDeviceLocationImplementation implements DeviceLocation {
	public final static int LOC_PRECISION = 4;
	LocationManager locationManager;

	public DefaultDeviceLocationImplementation(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public Location getLocation() 
	{
		TorrozaLog.d("getCoordinates start");
		Location bestLastKnownLocation = null;
		// Float.MAX_VALUE marks that no fix has been chosen by accuracy yet, so any real accuracy
		// replaces it.
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		List<String> matchingProviders = locationManager.getAllProviders();

		for (String provider : matchingProviders) 
		{
			
			if(provider.equals(LocationManager.GPS_PROVIDER)){
			}
			else if(provider.equals(LocationManager.PASSIVE_PROVIDER)){
			}
				
			
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				long locationTime = time;
			
				// The adjusted time is used only for the newer-fix comparison below, not for the
				// accuracy choice.
				if (locationTime > System.currentTimeMillis() ) 
				{
					if (provider.equals(LocationManager.GPS_PROVIDER))
						locationTime = time - 24 * 60 * 60 * 1000; // GPS time lies in the future: subtract one day
				}
				
				// prefer better accuracy; without any accuracy yet, prefer the newer location
				if (accuracy < bestAccuracy) 
				{
					// For example, a 30 m fix followed by a 10 m fix is replaced, since 10 < 30.
					bestLastKnownLocation = location;
					bestAccuracy = accuracy;
					bestTime = locationTime;
					TorrozaLog.d("getCoordinates 1: " +provider);
					
				} 
				else if (bestAccuracy == Float.MAX_VALUE && locationTime > bestTime) 
				{
					bestLastKnownLocation = location;
					bestTime = locationTime;
					TorrozaLog.d("getCoordinates 2: " +provider);
				}
			}

		}
		

				
		// Null when no provider has a cached fix.
		return bestLastKnownLocation;
	}


}
