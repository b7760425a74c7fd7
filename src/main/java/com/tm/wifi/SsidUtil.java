package com.tm.wifi;

import com.tm.config.CoreConfig;
import com.tm.config.TMCoreMediator;

public class SsidUtil
{

    /**
     * Get used SSID
     *
     * @param pSsid
     *            detected SSID
     * @return used SSID, empty if it is not in the configured filter list
     */
    public static String resolveSsid(String pSsid)
    {
        // Null or empty input maps to an empty string before any quote stripping or filtering.
        if ((pSsid == null) || (pSsid.length() < 1))
        {
            return "";
        }

        // Removes at most one leading and one trailing double quote, which is the form a
        // configured network SSID may arrive in.
        pSsid = stripQuotes(pSsid);

        final CoreConfig settings = TMCoreMediator.getSettings();
        final String[] whiteList = settings.getSsidFilter();
        // Only SSIDs on a non-empty configured list are kept. A null or empty list blanks every
        // SSID.
        if ((whiteList != null) && (whiteList.length > 0))
        {
            boolean found = false;
            for (final String element : whiteList)
            {
                // if filter defined
                if (element.equals(pSsid))
                {
                    found = true;
                    break;
                }
            }

            // if SSID not in list, exclude
            if (!found)
            {
                pSsid = "";
            }
        }
        else
        {
            // without a filter list no SSID is used
            pSsid = "";
        }

        // Check if masking is required
        final String ssidMask = settings.getSsidMask();
        // The mask replaces only SSIDs that passed the filter, so an excluded SSID stays empty.
        if ((ssidMask != null) && (ssidMask.length() > 0) && (pSsid.length() > 0))
        {
            // replace a used SSID with the configured mask
            pSsid = ssidMask;
        }

        return pSsid;
    }

    private static String stripQuotes(String s)
    {
        if (s.startsWith("\""))
        {
            s = s.substring(1, s.length());
        }
        if (s.endsWith("\""))
        {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
