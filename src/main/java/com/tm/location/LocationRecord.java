/*
 * Holds one location fix in compact integer form, with optional label, cell signal, service state
 * and extra text, and appends it to a log string in a braced, "#"-separated format. Coordinates
 * are kept as degrees times 1,000,000, and accuracy and speed as clamped shorts where -1 means
 * absent.
 */
package com.tm.location;

import android.location.Location;
import android.telephony.ServiceState;

import com.tm.common.DateUtil;
import com.tm.config.TMCoreMediator;
import com.tm.network.LocationUtil;
import com.tm.signal.CellSignal;

public class LocationRecord {

    protected int longitudeE6;
    protected int latitudeE6;
    protected long time;
    protected short accuracy;
    protected short speed;
    protected CharSequence label;
    protected byte locationType;
    protected StringBuilder extraBuilder;
    protected long extraTimestamp = 0L;
    protected CellSignal cellSignal;
    protected int serviceStateCode = -1;

    public LocationRecord(Location location, String label, ServiceState serviceState, StringBuilder extBuffer) {
        // For example, longitude 13.4050 becomes 13405000; values outside the int range clamp to
        // its limits.
        this.longitudeE6 = toIntCoordinate(location.getLongitude() * 1E6);
        this.latitudeE6 = toIntCoordinate(location.getLatitude() * 1E6);
        this.time = location.getTime();

        this.extraBuilder = extBuffer;


        // -1 marks a missing value, which is why toShortClamped never returns -1 for a real one.
        this.accuracy = location.hasAccuracy() ? toShortClamped((double)location.getAccuracy())
                : -1;
        this.speed = location.hasSpeed() ? toShortClamped((double)location.getSpeed()
        ) : -1;
        this.locationType = LocationUtil.getProviderType(location);
        this.label = label;

        if (serviceState != null)
            this.serviceStateCode = serviceState.getState();
    }

    /**
     * Adds a cell signal and an extra timestamp, which appendTo writes only when they are set.
     */
    public LocationRecord(Location location, String label, ServiceState serviceState, int networkSubtype, CellSignal cellSignal, long timestamp, StringBuilder sb) {
        this(location, label, serviceState, sb);
        this.extraTimestamp = timestamp;
        this.cellSignal = cellSignal;
    }

    public void appendTo(StringBuilder sb) {
        if (sb == null)
            return;
        try {
            // The output is
            // l{x{lonHex#latHex#timeHex#type#accuracy[#speed]}c{label}<signal>s{state}t{time}<extra>}.
            // A missing accuracy leaves an empty "#" field, while a missing speed is omitted.
            sb.append("l").append("{");
            sb.append("x").append("{");

            sb.append(Integer.toHexString(longitudeE6));
            sb.append("#");
            sb.append(Integer.toHexString(latitudeE6));
            sb.append("#");
            sb.append(Long.toHexString(time));
            sb.append("#").append(locationType);

            if (accuracy != -1) {
                sb.append("#").append(accuracy);
            } else
                sb.append("#");

            if (speed != -1) {
                sb.append("#").append(speed);
            }
            sb.append("}");

            if (label != null && label.length() > 0)
                sb.append("c").append("{").append(label).append("}");

            if (cellSignal != null)
                sb.append(cellSignal.toLogString());
            sb.append("s").append("{").append(serviceStateCode).append("}");

            if (extraTimestamp != 0) {
                sb.append("t").append("{").append(DateUtil.formatTimestamp(extraTimestamp)).append("}");
            }

            // Extra text is appended only if it is longer than one character.
            if (extraBuilder != null && extraBuilder.length() > 1)
                sb.append(extraBuilder);
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        } finally {
            // The outer brace is closed even after an exception.
            sb.append("}");
        }
    }

    private static int toIntCoordinate(double value) {
        return (value >= Integer.MAX_VALUE) ? Integer.MAX_VALUE
                : (value <= Integer.MIN_VALUE) ? Integer.MIN_VALUE : (int) value;
    }

    private static short toShortClamped(double value) {
        if (value >= Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        } else if (value <= Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        short clamped = (short) value;
        // A value that truncates to -1, such as -1.5, is stored as -2 so it cannot be mistaken for
        // absent.
        return (clamped == -1) ? (short) -2 : clamped;
    }

}
