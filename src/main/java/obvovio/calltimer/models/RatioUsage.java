/*
 * Reports the share of a limit that has been used, plus a text of both raw values.
 */
package obvovio.calltimer.models;

import java.text.DecimalFormat;

public class RatioUsage {
    private boolean limited;
    private long limit;
    private long used;

    public RatioUsage(boolean limited, long limit, long used) {
        this.limited = limited;
        this.limit = limit;
        this.used = used;
    }

    public int getPercentInt() {
        return (int) getPercent();
    }

    public double getPercent() {
        // Integer division happens before widening, so used 2 with limit 3 gives 66.0. A limited
        // instance with limit 0 throws ArithmeticException; an unlimited one gives 0.
        return limited ? (used * 100)/limit : 0;
    }

    public String getPercentText() {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(getPercent()) + "%";
    }

    public String getMinutesText() {
        return String.valueOf(used) + " / " + String.valueOf(limit);
    }
}
