package com.tm.config;

import android.app.ActivityManager.RunningServiceInfo;

import com.tm.device.ServiceRegistry;

import java.util.List;

public abstract class ServiceGuard
{

	/**
	 * Checks if is allowed to run.
	 *
	 * @return false if the library is not allowed to collect data any more
	 */
	public static boolean isAllowedToRun()
	{
		// Returns true for isTmPlus or when no packages are listed. Otherwise returns false once
		// any running service belongs to a listed package. If the service query throws, returns
		// true.
		CoreConfig conf = TMCoreMediator.getSettings();
		if (conf.isTmPlus())
		{
			return true;
		}
		String[] transPkgs = conf.getTransPkgs();
		if (transPkgs != null && transPkgs.length > 0)
		{
			try
			{
				List<RunningServiceInfo> runningServices;
				// Integer.MAX_VALUE asks for every running service.
				runningServices = ServiceRegistry.getActivityApi().getRunningServices(Integer.MAX_VALUE);
				for (RunningServiceInfo serviceInfo : runningServices)
				{
					for (String str : transPkgs)
					{
						if (str.equals(serviceInfo.service.getPackageName()))
						{
							return false;
						}
					}
				}
			}
			catch (Exception e)
			{
				TMCoreMediator.reportException(e);
			}
		}
		return true;
	}

}
