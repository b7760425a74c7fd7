package obvovio.calltimer.hangup;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.calltimer.full.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.DataUnit;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.models.CallStatistics;
import obvovio.calltimer.models.PercentUsage;
import obvovio.calltimer.models.PlanShare;
import obvovio.calltimer.models.RatioUsage;

/**
 * The data plan that PlanConfigFragment saves in the "sp_pl_*" preferences, its current cycle, and
 * the usage counted against it: mobile data and hotspot data from NetworkStatsManager, outgoing
 * call time from the call log and sent SMS.
 */
public class UsageTracker {
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private Context context;
    private SharedPreferences prefs;
    // Mobile bytes of the device in this cycle, queried once per tracker; -1 until then.
    private long deviceBytes = -1;

    public UsageTracker(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    /**
     * The saved plan, in the CallStatistics fields that PlanConfigFragment fills when saving and
     * reads when restoring.
     */
    public CallStatistics loadPlan() {
        CallStatistics plan = new CallStatistics();
        plan.setUnlimited(prefs.getBoolean("sp_pl_unl_da", false));
        plan.setDataAmount(prefs.getFloat("sp_pl_da_am", 0f));
        plan.setDataUnit(prefs.getInt("sp_pl_da_un", 0));
        plan.setPlanType(prefs.getInt("sp_pl_ty", 0));
        plan.setBillCycle(prefs.getInt("sp_pl_cy", 0));
        plan.setBillDay(prefs.getInt("sp_pl_bi_da", 1));
        plan.setFirstTime(prefs.getLong("sp_pl_st_da", 0));
        plan.setLastTime(prefs.getLong("sp_pl_en_da", 0));
        plan.setCachedDays(prefs.getInt("sp_pl_cy_du", 0));
        return plan;
    }

    public boolean isUnlimited() {
        return prefs.getBoolean("sp_pl_unl_da", false);
    }

    public boolean isHotspotEnabled() {
        return prefs.getBoolean("sp_pl_hs_st", false);
    }

    public boolean isCallEnabled() {
        return prefs.getBoolean("sp_pl_call_st", false);
    }

    public boolean isSmsEnabled() {
        return prefs.getBoolean("sp_pl_sms_st", false);
    }

    /**
     * Call time is counted from the call log, so a call limit needs READ_CALL_LOG too.
     */
    public boolean isCallTrackingActive(Context context) {
        return isCallEnabled() && PermissionChecks.hasCallLogPermission(context);
    }

    /**
     * Start of the current cycle. Prepaid: the stored start. Postpaid monthly: the latest bill day
     * at 00:00 that is not after now (the 31st falls on the last day of shorter months). Postpaid
     * custom: the stored start moved on by whole cycles of the stored number of days.
     */
    public long getCycleStartMillis() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        if (isPrepaid()) {
            return prefs.getLong("sp_pl_st_da", now);
        } else if (isCustomCycle()) {
            long start = prefs.getLong("sp_pl_st_da", now);
            int duration = getCustomDuration();
            calendar.setTimeInMillis(start);
            if (now > start) {
                int days = (int) ((now - start) / DAY_MILLIS);
                calendar.add(Calendar.DAY_OF_YEAR, days / duration * duration);
            }
            return calendar.getTimeInMillis();
        }
        int billDay = prefs.getInt("sp_pl_bi_da", 1);
        calendar.setTimeInMillis(now);
        setBillDay(calendar, billDay);
        if (calendar.getTimeInMillis() > now) {
            calendar.add(Calendar.MONTH, -1);
            setBillDay(calendar, billDay);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Days left in the cycle, today included; 0 once a prepaid plan has ended. A cycle that
     * starts again on the 15th leaves 5 days on the 10th.
     */
    public int getDaysRemaining() {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounded, so a daylight saving hour or the stored dates' leftover milliseconds do not
        // cost a day.
        long days = Math.round((double) (getCycleEndMillis() - today.getTimeInMillis()) / DAY_MILLIS);
        return (int) Math.max(days, 0);
    }

    public String getDaysRemainingText() {
        int days = getDaysRemaining();
        return context.getResources().getQuantityString(R.plurals.days_left, days, days);
    }

    /**
     * Mobile data used in this cycle as a percent of the plan's data; 0 for an unlimited plan,
     * which stores no amount.
     */
    public double getUsagePercent() {
        long limit = prefs.getLong("sp_pl_raw_da", 0);
        if (limit == 0) {
            return 0;
        }
        return getDeviceBytes() * 100 / (double) limit;
    }

    /**
     * The unit that formatUsage expresses the used data in.
     */
    public DataUnit getDataUnit() {
        return DataUnit.forValue(getDeviceBytes());
    }

    /**
     * Mobile data used in this cycle in getDataUnit(), with up to two decimals.
     */
    public String formatUsage() {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) getDeviceBytes() / getDataUnit().getDivisor());
    }

    /**
     * Hotspot (tethering) data used in this cycle, measured against the hotspot limit.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public PlanShare getHotspotUsage() {
        PlanShare share = new PlanShare(context);
        long tethered = 0;
        try {
            NetworkStats networkStats = getStatsManager().querySummary(ConnectivityManager.TYPE_MOBILE,
                    getSubscriberId(), getCycleStartMillis(), System.currentTimeMillis());
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                if (bucket.getUid() == NetworkStats.Bucket.UID_TETHERING) {
                    tethered += bucket.getRxBytes() + bucket.getTxBytes();
                }
            }
            networkStats.close();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        share.setTotalBytes(tethered);
        return share;
    }

    /**
     * Seconds of outgoing calls in this cycle against the call limit, which is stored in seconds.
     */
    public PercentUsage loadCallUsage() {
        long used = 0;
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DURATION},
                CallLog.Calls.TYPE + "=? and " + CallLog.Calls.DATE + ">=?",
                new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(getCycleStartMillis())},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                used += cursor.getLong(0);
            }
            cursor.close();
        }
        return new PercentUsage(isCallEnabled(), prefs.getLong("sp_pl_call_lm", 0), used);
    }

    /**
     * Messages sent in this cycle against the SMS limit; none are counted without READ_SMS.
     */
    public RatioUsage loadSmsUsage() {
        long sent = 0;
        if (PermissionChecks.hasSmsPermission(context)) {
            Cursor cursor = context.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                    new String[]{Telephony.Sms._ID}, Telephony.Sms.DATE + ">=?",
                    new String[]{String.valueOf(getCycleStartMillis())}, null);
            if (cursor != null) {
                sent = cursor.getCount();
                cursor.close();
            }
        }
        return new RatioUsage(isSmsEnabled(), prefs.getInt("sp_pl_sms_lm", 0), sent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private long getDeviceBytes() {
        if (deviceBytes < 0) {
            deviceBytes = 0;
            try {
                NetworkStats.Bucket bucket = getStatsManager().querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                        getSubscriberId(), getCycleStartMillis(), System.currentTimeMillis());
                deviceBytes = bucket.getRxBytes() + bucket.getTxBytes();
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return deviceBytes;
    }

    private NetworkStatsManager getStatsManager() {
        return (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    /**
     * From Android 10 apps may not read the subscriber id; null then asks for all mobile networks.
     */
    public String getSubscriberId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    /**
     * The end of the cycle, which is also where the next one starts.
     */
    private long getCycleEndMillis() {
        if (isPrepaid()) {
            return prefs.getLong("sp_pl_en_da", 0);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCycleStartMillis());
        if (isCustomCycle()) {
            calendar.add(Calendar.DAY_OF_YEAR, getCustomDuration());
        } else {
            calendar.add(Calendar.MONTH, 1);
            setBillDay(calendar, prefs.getInt("sp_pl_bi_da", 1));
        }
        return calendar.getTimeInMillis();
    }

    private boolean isPrepaid() {
        return prefs.getInt("sp_pl_ty", 0) == 1;
    }

    private boolean isCustomCycle() {
        return prefs.getInt("sp_pl_cy", 0) == 3;
    }

    private int getCustomDuration() {
        return prefs.getInt("sp_pl_cy_du", 1);
    }

    /**
     * Moves the calendar to 00:00 of the bill day in its month, or of the month's last day when
     * the month is shorter.
     */
    private void setBillDay(Calendar calendar, int billDay) {
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(billDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
