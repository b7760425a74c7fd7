package obvovio.calltimer.models;

import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;

import obvovio.calltimer.DataUnit;

/**
 * Per-app usage record; natural ordering is by name, so a null name fails when sorting.
 */
public class AppUsage implements Comparable {
    private Drawable icon;
    private String name;
    private String packageName;
    private long incomingTime;
    private long outgoingTime;
    private long totalTime;

    private int rank;
    private int uid;

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getIncomingTime() {
        return incomingTime;
    }

    public void setIncomingTime(long incomingTime) {
        this.incomingTime = incomingTime;
    }

    public long getOutgoingTime() {
        return outgoingTime;
    }

    public void setOutgoingTime(long outgoingTime) {
        this.outgoingTime = outgoingTime;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Network bytes are kept in the time fields that the texts below format: label as name,
     * received as incoming, sent as outgoing.
     */
    public void setLabel(String label) {
        this.name = label;
    }

    public void setRxBytes(long rxBytes) {
        this.incomingTime = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.outgoingTime = txBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalTime = totalBytes;
    }

    /**
     * Copies display fields and times but not packageName or rank.
     */
    public void copyFrom(AppUsage copy) {
        this.icon = copy.getIcon();
        this.name = copy.getName();
        this.incomingTime = copy.getIncomingTime();
        this.outgoingTime = copy.getOutgoingTime();
        this.totalTime = copy.getTotalTime();
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Case-sensitive String ordering; throws if either name is null.
     */
    public int compareByName(AppUsage o) {
        return this.name.compareTo(o.getName());
    }

    public String getTotalTimeText() {
        DataUnit unit = DataUnit.forValue(totalTime);
        
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // This text has a space before the unit; the incoming and outgoing texts do not.
        return decimalFormat.format((double) totalTime / unit.getDivisor()) + " " + unit.name();
    }

    public String getOutgoingText() {
        DataUnit unit = DataUnit.forValue(outgoingTime);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) outgoingTime / unit.getDivisor()) + unit.name();
    }

    public String getIncomingText() {
        DataUnit unit = DataUnit.forValue(incomingTime);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) incomingTime / unit.getDivisor()) + unit.name();
    }

    @Override
    public int compareTo(Object another) {
        return compareByName((AppUsage) another);
    }

}
