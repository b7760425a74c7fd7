package com.tm.wifi;

import android.net.wifi.ScanResult;

import com.tm.common.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the RX levels of the last two scans, keyed by BSSID, and scores how much they differ with
 * a Jeffrey divergence over level ratios.
 */
public class WifiRxLevelHistogram
{
    private HashMap<String, RssiEntry> previousHistogram = null;
    private HashMap<String, RssiEntry> currentHistogram = null;
    /**
     * Divisor that turns natural logarithms into base-2 logarithms, so each divergence term is in
     * bits.
     */
    private final double logTwo = Math.log(2.0);
    /**
     * The number of distinct BSSIDs in the latest scan.
     */
    private long bssidCount = 0;
    private final int minLevel = 40;
    private final int maxLevel = 150;

    /**
     * Constructor. Initialized with current ScanResult as Histogram
     *
     * @param scanResults results from current Wifi Scan
     */
    public WifiRxLevelHistogram(List<ScanResult> scanResults)
    {
        this.currentHistogram = new HashMap<String, RssiEntry>();
        this.insertScanResults(scanResults);
    }

    /**
     * Updates the current Histogram
     *
     * @param scanResults results from new Wifi scan
     */
    public void update(List<ScanResult> scanResults)
    {
        this.insertScanResults(scanResults);
    }

    /**
     * A null list returns early and leaves both histograms as they were, so the next divergence
     * still compares the same pair of scans.
     */
    private void insertScanResults(List<ScanResult> scanResults)
    {
        Logger.logInfo("RO.WifiHistogramRxLevel", "=============================================");
        Logger.logInfo("RO.WifiHistogramRxLevel", "Insert new ScanResult in WifiHistogramRxLevel");

        if (scanResults == null)
        {
            return;
        }

        this.previousHistogram = null;

        //save current histogram before update as previous histogram
        this.previousHistogram = copyHistogram(this.currentHistogram);

        this.currentHistogram = null;
        this.currentHistogram = new HashMap<String, RssiEntry>();

        for (ScanResult sr : scanResults)
        {
            // Levels are stored as positive magnitudes, so -70 dBm becomes 70. A BSSID repeated in
            // one scan keeps only its last level.
            this.currentHistogram.put(sr.BSSID, new RssiEntry(sr.BSSID, Math.abs(sr.level)));
        }
        this.bssidCount = this.currentHistogram.size();
    }

    private HashMap<String, RssiEntry> copyHistogram(HashMap<String, RssiEntry> originalHistogram)
    {
        if (originalHistogram == null)
        {
            return null;
        }

        HashMap<String, RssiEntry> histogramCopy = new HashMap<String, RssiEntry>();
        Set<String> keySet = originalHistogram.keySet();

        for (String s : keySet)
        {
            // Builds fresh entries so the previous histogram never shares objects with the current
            // one. Levels are already within [40,150], so the clamp in the constructor changes
            // nothing.
            histogramCopy.put(s, new RssiEntry(s, originalHistogram.get(s).getLevel()));
        }
        return histogramCopy;
    }

    /**
     * Computes the JeffreyDivergence between the previous and current Histogram
     *
     * @return returns a value else 0 if all required values or parameters are invalid
     */
    private long computeJeffreyDivergence()
    {
        // no data received in current Histogram
        if (this.currentHistogram == null)
        {
            return 0;
        }

        // no data received in related previous Histogram
        if (this.previousHistogram == null)
        {
            return 0;
        }

        //union all keys in one set
        Set<String> keys = this.unionKeys(this.previousHistogram.keySet(),
                this.currentHistogram.keySet());

        final HashMap<String, RssiEntry> currentProbabilities = new HashMap<String, RssiEntry>(keys.size());
        final HashMap<String, RssiEntry> previousProbabilities = new HashMap<String, RssiEntry>(keys.size());

        //compute probabilities for each bssid
        for (String key : keys)
        {
            // check if key is in current histogram, if not create empty entry
            if (this.currentHistogram.keySet().contains(key))
            {
                currentProbabilities.put(key, new RssiEntry(key, this.currentHistogram.get(key).getLevel()));
            }
            else
            {
                currentProbabilities.put(key, new RssiEntry(key));
            }

            // check if key is in previous histogram, if not create empty entry
            if (this.previousHistogram.keySet().contains(key))
            {
                previousProbabilities.put(key, new RssiEntry(key, this.previousHistogram.get(key).getLevel()));
            }
            else
            {
                previousProbabilities.put(key, new RssiEntry(key));
            }
        }

        // Both maps are filled from the same key set, so their sizes always match and this branch
        // never returns.
        if (currentProbabilities.size() != previousProbabilities.size())
        {
            return 0;
        }

        // sum of the divergences of both distributions from their mean
        double sum = 0.0f;
        // iterate over all used bssids to get the related rssi of that bssid
        for (String key : currentProbabilities.keySet())
        {
            // calculate current probability of this bssid
            double pi = (double) this.minLevel / currentProbabilities.get(key).getLevel();

            // calculate previous probability of this bssid
            double qi = (double) this.minLevel / previousProbabilities.get(key).getLevel();

            // calculate mean value
            double mean = (pi + qi) / 2.0;

            // divergence of both probabilities from their mean, in bits
            sum += pi * (Math.log(pi / mean) / this.logTwo) + qi * (Math.log(qi / mean) / this.logTwo);
        }

        // average over all bssids
        double jeffreyDiv = sum / currentProbabilities.size();
        Logger.logInfo("RO.WifiMS", "Result of Jeffrey Divergence: " + jeffreyDiv);

        //returns the jeffrey divergence multiplied by 2000
        return Math.round(jeffreyDiv * 2000);
    }

    /**
     * Creates a Union of two sets of Strings
     *
     * @param first  a set of String
     * @param second a set of String
     * @return Union of these two String sets
     */
    private Set<String> unionKeys(Set<String> first, Set<String> second)
    {
        final Set<String> result = new HashSet<String>();
        for (String key : first)
        {
            Logger.logInfo("RO.WifiHistogramRxLevel", "Add from first keyset: " + key);
            result.add(key);
        }

        for (String key : second)
        {
            if (result.contains(key))
            {
                Logger.logInfo("RO.WifiHistogramRxLevel", "Do not add from second keyset: " + key);
                continue;
            }
            else
            {
                Logger.logInfo("RO.WifiHistogramRxLevel", "Add from second keyset: " + key);
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Computes a score from the Jeffrey Divergence of the previous and current Histogram.
     *
     * @return 0 to 100 as score, clamped to that range
     */
    public long getSimilarityScore()
    {
        // Receives the divergence already multiplied by 2000, and the next line divides by that
        // factor again.
        final double divergence = computeJeffreyDivergence();

        // scale the divergence back and map the range [0.01, 0.04] to [0, 1]
        final double similarity = (divergence / (2.0 * 1000.0) - 0.01) / 0.03;
        // range similarity check and value correction if necessary
        if (similarity < 0.0)
        {
            return 0;
        }
        else if (similarity > 1.0)
        {
            return 100;
        }
        else
        {
            //if everything is fine, just return rounded similarity in range 0 - 100
            return Math.round(similarity * 100.0);
        }
    }

    /**
     * Inner Class RssiEntry contains related BSSID information and
     * WiFi RX level in dbm. Instances of this class will be stored
     * in WifiRxLevelHistogram.
     *
     */
    private class RssiEntry
    {
        private final int MAX_LEVEL = 150;
        private String bssid;
        private int level;

        /**
         * Constructor with BSSID and RSSI (RX Level)
         *
         * @param bssid Access Point MAC-Address
         * @param rssi  Measured Received signal strength indication
         */
        public RssiEntry(String bssid, int rssi)
        {
            this.bssid = bssid;

            // clamp signal strength to the range [40:150]
            if (rssi < 40)
            {
                this.level = 40;
            }
            else if (rssi > 150)
            {
                this.level = 150;
            }
            else
            {
                this.level = rssi;
            }
        }

        /**
         * Constructor with BSSID only, the RX level is set to the
         * maximum value as no valid data was measured.
         *
         * @param bssid Access Point MAC-Address
         */
        public RssiEntry(String bssid)
        {
            this.bssid = bssid;
            this.level = this.MAX_LEVEL;
        }

        /**
         * Getter method for measured RX level
         *
         * @return int value as measured or set RX level
         */
        public int getLevel()
        {
            return this.level;
        }

        @Override
        public String toString()
        {
            // Entries at level 150, whether measured or filled in for a missing BSSID, print as an
            // empty string.
            if (this.bssid == null || this.level == 150)
            {
                return "";
            }

            return bssid + "#" + this.level + "#";
        }
    }

    /**
     * Returns the number of access points and the Jeffrey Divergence
     * (capped at 255), both as hex values.
     *
     * @return string in the form |count|divergence
     */
    public String getHistogramString()
    {
        // The access-point count is taken from the last insert. The divergence is computed fresh
        // on every call.
        final String value3 = Long.toHexString(this.bssidCount);

        long computedDivergence = computeJeffreyDivergence();
        // Capped at 255 so the hex field is at most two digits, ff.
        if(computedDivergence > 255)
        {
            computedDivergence = 255;
        }
        final String value4 = Long.toHexString(computedDivergence);

        Logger.logInfo("RO.WifiHistogramRxLevel", "=============================================");
        Logger.logInfo("RO.WifiHistogramRxLevel", "Append WifiHistogramRxLevel with JeffreyDivergence: " + value4);

        return "|" + value3 + "|" + value4;
    }
}
