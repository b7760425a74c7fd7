/*
 * Immutable usage reading whose percent values are computed by the caller and passed in as given;
 * an unlimited reading reports 100 for both. getAmountText picks a unit through DataUnit.forValue
 * and formats the byte amount with up to two decimals and a space before the unit name.
 */
package obvovio.calltimer.models;

import java.text.DecimalFormat;

import obvovio.calltimer.DataUnit;

public class UsageLevel {
    private boolean unlimited;
    private int percentInt;
    private double percentDouble;
    private long amountBytes;

    public UsageLevel(boolean unlimited, int percentInt, double percentDouble, long amountBytes) {
        this.unlimited = unlimited;
        this.percentInt = percentInt;
        this.percentDouble = percentDouble;
        this.amountBytes = amountBytes;
    }

    public int getPercentInt() {
        // percentInt and percentDouble are stored separately, so nothing here makes them agree.
        return unlimited ? 100 : percentInt;
    }

    public double getPercent() {
        return unlimited ? 100 : percentDouble;
    }

    public String getPercentText() {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        // At most one fraction digit is kept, so 12.345 prints as "12.3".
        return decimalFormat.format(getPercent()) + "%";
    }

    public String getAmountText() {
        DataUnit unit = DataUnit.forValue(amountBytes);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) amountBytes / unit.getDivisor()) + " " + unit.name();
    }

    public boolean isUnlimited() {
        return unlimited;
    }
}
