/*
 * Requests location fixes from the network and GPS providers with this object as listener. It
 * keeps the latest fix whose provider LocationUtil reports enabled and passes that fix to the
 * session's location tracker. requestUpdates or requestProviderUpdates starts updates, and
 * onLocationChanged stops them after a fix arrives; while GPS is active, a network fix stops them
 * only when it is accurate to 100 m or better.
 */
package com.tm.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.LocationProvider;
import com.tm.network.LocationUtil;
import com.tm.network.NetworkUtil;

/**
 * The LocationRequester implements the listener for the polling of GPS or network location.
 *
 */
public class LocationRequester implements LocationListener
{
	private final Context context;

	/**
	 * Bit values of the flag passed to requestUpdates: 1 asks for the network provider, 2 for GPS
	 * and 3 for both.
	 */
	private final int networkFlag = 1;
	private final int gpsFlag = 2;

	private Location lastLocation;
	private boolean gpsActive;

	/**
	 * Constructor
	 */
	public LocationRequester(Context context)
	{
		this.context = context;
	}

	public Location getLastLocation()
	{
		return lastLocation;
	}

	/**
	 * Wrapper for the actual GPS and LBS requests.
	 *
	 * @param flag Number encoding the connector required
	 */
	public void requestUpdates(int flag)
	{
		try
		{
			final LocationProvider lm = ServiceRegistry.getLocationProvider();

			boolean gps = (flag & gpsFlag) != 0;
			boolean nw = (flag & networkFlag) != 0 && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			gps = gps && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// With Wi-Fi connected and the network provider usable, GPS is dropped, so flag 3 on
			// Wi-Fi requests network only and leaves gpsActive false.
			if(nw && NetworkUtil.isWifiConnected())
			{
				gps = false;
			}

			// Recorded so that onLocationChanged can tell whether a coarse network fix should wait
			// for GPS.
			gpsActive = gps;

			if(nw)
			{
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, this);
			}

			if(gps)
			{
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);
			}
		}
		catch(Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * Clears the last location and requests updates from a single provider.
	 *
	 * @param provider Provider identifier string
	 */
	public void requestProviderUpdates(String provider)
	{
		// gpsActive is not changed here, so the stop rule in onLocationChanged follows the last
		// requestUpdates call.
		lastLocation = null;

		try
		{
			final LocationProvider lm = ServiceRegistry.getLocationProvider();

			if(lm.isProviderEnabled(provider))
			{
				lm.requestLocationUpdates(provider, 0, 0.0f, this);
			}
		}
		catch(Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * Terminate all connectors for LBS (network/GPS).
	 */
	public void stopUpdates()
	{
		try
		{
			final LocationProvider lm = ServiceRegistry.getLocationProvider();
			lm.removeLocationUpdates(this);
		}
		catch(Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	@Override
	public void onLocationChanged(Location newLocation)
	{
		try
		{
			if(gpsActive && (newLocation != null) && LocationManager.NETWORK_PROVIDER.equals(newLocation.getProvider()))
			{
				if(newLocation.hasAccuracy() && newLocation.getAccuracy() <= 100)
				{
					stopUpdates();
				}
			}
			else
			{
				stopUpdates();
			}

			// The fix is kept only when its provider is reported enabled. Updates may already have
			// stopped above, but the fix just received is still recorded.
			if(newLocation != null && LocationUtil.isProviderEnabled(newLocation.getProvider()))
			{
				lastLocation = newLocation;

				// Update the location tracker with the last good location
				final TraceMonitor traceMonitor = TMCoreMediator.getSession();

				if(traceMonitor != null)
				{
					final LocationTracker tracker = traceMonitor.getLocationTracker();

					if(tracker != null)
					{
						tracker.recordLocation(lastLocation);
					}
				}
			}
		}
		catch(Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

}
