package obvovio.calltimer.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Extension of AppUsage tailored for plan share reporting
 */
public class PlanShare extends AppUsage {
    private SharedPreferences prefs;
    private long hotspotLimit;

    public PlanShare(Context context) {
        super();
        // Loads the hotspot limit from private preferences, defaulting to 0 when nothing is stored.
        prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        hotspotLimit = prefs.getLong("sp_pl_hs_lm", 0);
    }

    public long getHotspotLimit() {
        return hotspotLimit;
    }

    public int getSharePercentInt() {
        return (int)this.getSharePercent();
    }

    public double getSharePercent() {
        // A zero limit gives 0 instead of dividing; integer division truncates, so 250 of 1000
        // gives 25.
        return hotspotLimit == 0 ? 0 : (this.getTotalBytes() * 100)/hotspotLimit;
    }
}
