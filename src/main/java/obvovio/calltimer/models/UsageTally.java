/*
 * Collects AppUsage entries against a byte baseline and reports the total and how far it exceeds
 * the baseline. getTotal and getOverage each re-sum the entries' totalBytes on every call, so they
 * reflect entries added through addEntry or through the list returned by getEntries. An unlimited
 * tally shows the unlimited resource string as its limit and reports zero overage.
 */
package obvovio.calltimer.models;

import android.content.Context;

import com.calltimer.full.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import obvovio.calltimer.DataUnit;

public class UsageTally {
    private ArrayList<AppUsage> entries = new ArrayList<>();
    private long baseline;
    private boolean unlimited;

    public String getLimitText(Context context) {
        if (unlimited) return context.getResources().getString(R.string.unlimited);

        // Format to most suitable units
        DataUnit unit = DataUnit.forValue(baseline);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) baseline / unit.getDivisor()) + unit.name();
    }

    public void setBaseline(long baseline) {
        this.baseline = baseline;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public void addEntry(AppUsage entry) {
        entries.add(entry);
    }

    public ArrayList<AppUsage> getEntries() {
        // This returns the internal list itself, so edits made by callers change the tally.
        return entries;
    }

    /**
     * Sum of every entry's total bytes; an empty tally gives 0.
     */
    public long getTotal() {
        long total = 0;
        for (AppUsage entry : entries) {
            total += entry.getTotalBytes();
        }
        return total;
    }

    public String getTotalText() {
        long total = getTotal();
        DataUnit unit = DataUnit.forValue(total);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) total / unit.getDivisor()) + unit.name();
    }

    public long getOverage() {
        // The check runs before summing, so the baseline is ignored entirely when the tally is
        // unlimited.
        if (unlimited) return 0;

        long total = 0;
        for (AppUsage entry : entries) {
            total += entry.getTotalBytes();
        }

        long diff = total - baseline;
        // Usage below the baseline clamps to 0: baseline 1000 with entries of 600 and 700 gives
        // 300, while 600 alone gives 0.
        if (diff < 0) diff = 0;

        return diff;
    }

    public String getOverageText() {
        long overage = getOverage();
        DataUnit unit = DataUnit.forValue(overage);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // A space precedes the unit name here, unlike getTotalText and getLimitText.
        return decimalFormat.format((double) overage / unit.getDivisor()) + " " + unit.name();
    }

}
