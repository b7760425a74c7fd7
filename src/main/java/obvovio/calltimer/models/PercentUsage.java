/*
 * Reports the share of a limit that has been used, plus a text showing both values divided by 60.
 */
package obvovio.calltimer.models;

import java.text.DecimalFormat;

public class PercentUsage {
    private boolean limited;
    private long limit;
    private long used;

    public PercentUsage(boolean limited, long limit, long used) {
        this.limited = limited;
        this.limit = limit;
        this.used = used;
    }

    public int getPercentInt() {
        return (int) getPercent();
    }

    public double getPercent() {
        // The long division runs before widening to double, so the fraction is lost: used 1 with
        // limit 3 gives 33.0. A limited instance with limit 0 throws ArithmeticException.
        return limited ? (used * 100)/limit : 0;
    }

    public String getPercentText() {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(getPercent()) + "%";
    }

    public String getMinutesText() {
        // Each value is truncated separately, so 150 and 600 give "2 / 10".
        return String.valueOf(used / 60) + " / " + String.valueOf(limit / 60);
    }
}
