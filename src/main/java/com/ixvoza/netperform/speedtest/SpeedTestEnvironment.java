package com.ixvoza.netperform.speedtest;

/**
 * Provides information about the radio cell used before, during, or after a speed test.
 */
public class SpeedTestEnvironment
{
    /**
     * The fields without a modifier are package-private so classes in this package can fill them
     * in directly; only the signal strength goes through a setter.
     */
    boolean wifi;
    String mcc;
    String mnc;
    String lac;
    String cid;
    String rat;
    /**
     * Integer.MIN_VALUE marks "not set", so that value can never be reported as a real reading.
     */
    private int signalStrength = Integer.MIN_VALUE;

    /**
     * Indicates whether the test was run on a wifi network.
     *
     * @return True if wifi is used
     */
    public boolean isWifi()
    {
        return wifi;
    }

    /**
     * Retrieves the mobile country code of the current mobile network.
     *
     * @return The mobile country code
     */
    public String getMCC()
    {
        return mcc;
    }

    /**
     * Retrieves the mobile network code of the current mobile network.
     *
     * @return The mobile network code
     */
    public String getMNC()
    {
        return mnc;
    }

    /**
     * Retrieves the location area code of the current mobile network.
     *
     * @return The location area code
     */
    public String getLAC()
    {
        return lac;
    }

    /**
     * Retrieves the cell identity of the current mobile network.
     *
     * @return The cell identity
     */
    public String getCID()
    {
        return cid;
    }

    /**
     * Retrieves the radio access technology of the current mobile network.
     *
     * @return The radio access technology
     */
    public String getRAT()
    {
        return rat;
    }

    void setSignalStrength(int signalStrength)
    {
        this.signalStrength = signalStrength;
    }

    /**
     * Retrieves the signal strength of the current mobile network
     *
     * @return The signal strength, or null if it is not set
     */
    public Integer getSignalStrength()
    {
        // The sentinel is turned into null here, so callers never see Integer.MIN_VALUE.
        return (this.signalStrength > Integer.MIN_VALUE) ? this.signalStrength : null;
    }

    /**
     * Provides a printable string-representation of the information held in the {@link SpeedTestEnvironment}.
     *
     * @return A printable string-representation of this {@link SpeedTestEnvironment}
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("wifi: ").append(wifi).append("\n");
        builder.append("CID: ").append(cid == null ? "N/A" : cid).append("\n");
        builder.append("LAC: ").append(lac == null ? "N/A" : lac).append("\n");
        builder.append("MCC: ").append(mcc == null ? "N/A" : mcc).append("\n");
        builder.append("MNC: ").append(mnc == null ? "N/A" : mnc).append("\n");
        builder.append("RAT: ").append(rat == null ? "N/A" : rat).append("\n");
        builder.append("Signal strength [dBm]: ");
        // This uses the same sentinel test as getSignalStrength, so an unset value prints "N/A"
        // rather than the raw minimum integer.
        if (this.signalStrength > Integer.MIN_VALUE) builder.append(this.signalStrength);
        else builder.append("N/A");

        return builder.toString();
    }
}
