/*
 * Mutable per-app data usage record holding received, sent and total byte counts plus display
 * name, icon and package. Each text method picks a unit through DataUnit.forValue, divides the
 * count by that unit's divisor and formats the result with at most two decimals. Only getTotalText
 * puts a space before the unit name. The natural ordering is by name.
 */
package obvovio.calltimer.models;

import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;

import obvovio.calltimer.DataUnit;

public class AppUsage implements Comparable {
    private Drawable icon;
    private String name;
    private String packageName;
    private long rxBytes;
    private long txBytes;
    private long totalBytes;

    private int rank;
    private int uid;

    /**
     * totalBytes is set on its own; nothing here derives it from rxBytes plus txBytes.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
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
     * The label is kept as the name; the byte counts are what the texts below format, received as
     * incoming and sent as outgoing.
     */
    public void setLabel(String label) {
        this.name = label;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Copies display fields and byte counts but not packageName or rank.
     */
    public void copyFrom(AppUsage copy) {
        // uid is also left untouched, and the same Drawable reference is shared between both
        // objects.
        this.icon = copy.getIcon();
        this.name = copy.getName();
        this.rxBytes = copy.getRxBytes();
        this.txBytes = copy.getTxBytes();
        this.totalBytes = copy.getTotalBytes();
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int compareByName(AppUsage o) {
        // Ordering is case-sensitive, and a null name on either side throws NullPointerException.
        return this.name.compareTo(o.getName());
    }

    public String getTotalText() {
        DataUnit unit = DataUnit.forValue(totalBytes);
        
        DecimalFormat decimalFormat = new DecimalFormat();
        // DecimalFormat follows the default locale's grouping and rounds half-even, so 1234.5678
        // prints as "1,234.57" in a US locale.
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) totalBytes / unit.getDivisor()) + " " + unit.name();
    }

    public String getOutgoingText() {
        DataUnit unit = DataUnit.forValue(txBytes);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // No space is placed before the unit name here, unlike getTotalText.
        return decimalFormat.format((double) txBytes / unit.getDivisor()) + unit.name();
    }

    public String getIncomingText() {
        DataUnit unit = DataUnit.forValue(rxBytes);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) rxBytes / unit.getDivisor()) + unit.name();
    }

    @Override
    public int compareTo(Object another) {
        // The cast means a non-AppUsage argument throws ClassCastException.
        return compareByName((AppUsage) another);
    }

}
