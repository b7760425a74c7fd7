/*
 * Checks every stored data, voice and SMS quota against recorded usage and raises warning and
 * limit events. refreshAll runs each type's check at most once per 30 seconds. Each evaluate
 * method asks a loader for the last 40 days of usage. In the callback it renews expired periods,
 * sums usage over each limit's current period, compares that with the remaining quota, and saves
 * the type's list only when some flag or period changed. Until loadLimits runs, all three lists
 * are empty and nothing is checked.
 */
package com.tm.quota;

import com.tm.common.DateUtil;
import com.tm.config.TMCoreMediator;
import com.tm.usage.sms.DataUsageProvider;
import com.tm.usage.sms.UsageCounts;
import com.tm.traffic.history.VoiceHistoryLoader;
import com.tm.traffic.history.TrafficTotals;
import com.tm.network.SystemInfo;
import com.tm.trace.TrafficCounters;
import com.tm.x.usage.TrafficHistoryLoader;
import com.tm.quota.DataLimit.DataConnectionType;
import com.tm.quota.DataLimit.DataDirection;
import com.tm.quota.UsageLimit.PeriodType;
import com.tm.quota.UsageLimit.RoamingType;
import com.tm.quota.VoiceLimit.VoiceDirection;

import java.util.ArrayList;
import java.util.List;

public class UsageLimitManager {

    /**
     * The getters return these same lists, so callers see and share the objects that the callbacks
     * mutate and save.
     */
    List<DataLimit> dataLimits = new ArrayList<>();
    List<SmsLimit> smsLimits = new ArrayList<>();
    List<VoiceLimit> voiceLimits = new ArrayList<>();

    /**
     * Times are in milliseconds; 0 makes the first refresh of each type evaluate.
     */
    private long lastSmsCheck = 0;
    private long lastVoiceCheck = 0;
    private long lastDataCheck = 0;

    UsageStore store = new UsageStore();

    public void loadLimits() {
        dataLimits = store.loadDataLimits();
        voiceLimits = store.loadVoiceLimits();
        smsLimits = store.loadSmsLimits();
    }

    public void refreshAll() {
        refreshDataIfDue();
        refreshVoiceIfDue();
        refreshSmsIfDue();
    }

    public void refreshSmsIfDue() {
        final long now = SystemInfo.getCurrentTimeMillis();
        // Math.abs makes a clock moved back by more than 30 s also trigger a check. The time is
        // recorded once evaluate has returned, not when its callback runs.
        if (Math.abs(now - lastSmsCheck) > 30_000) {
            evaluateSmsLimits();
            lastSmsCheck = now;
        }
    }

    public void evaluateSmsLimits() {
        if (!smsLimits.isEmpty()) {
            final DataUsageProvider provider = new DataUsageProvider();
            final DataUsageProvider.UsageCallback callback = new DataUsageProvider.UsageCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(List<DataUsageProvider.UsageBucket> buckets) {
                    // dirty is combined with |= rather than ||, so every update step runs for
                    // every limit.
                    boolean dirty = false;
                    for (SmsLimit limit : smsLimits) {
                        if (limit != null && limit.getPeriod() != UsageLimit.PeriodType.DISABLED) {
                            // The period is renewed first so that the usage range and getRemaining
                            // use the new start and the reset offset.
                            dirty |= renewPeriod(limit);
                            final SmsLimit.SmsDirection direction = limit.getDirection();
                            final UsageLimit.RoamingType location = limit.getLocation();
                            final DataUsageProvider.UsageBucket usage = provider.sumRange(buckets, limit.getStartTime(), limit.getPeriodEnd());
                            final UsageCounts counts = provider.selectDirection(usage, direction);
                            final long value = provider.valueFor(counts, location);
                            // The hard limit passed on is getRemaining, so a limit of 500 with
                            // offset 200 is compared against 300 units.
                            dirty |= updateWarningState(limit, value, limit.getRemaining());
                            dirty |= updateLimitState(limit, value, limit.getRemaining());
                        }
                    }
                    if (dirty) {
                        store.saveSmsLimits(smsLimits);
                    }
                }
            };
            final long now = SystemInfo.getCurrentTimeMillis();
            // look back 40 days from the end of today
            final long rangeStart = DateUtil.endOfDay(now) - 40L * 24 * 60 * 60 * 1000;
            provider.requestUsage(callback, rangeStart, DateUtil.endOfDay(now));
        }
    }

    public void refreshVoiceIfDue() {
        final long now = SystemInfo.getCurrentTimeMillis();
        if (Math.abs(now - lastVoiceCheck) > 30_000) {
            evaluateVoiceLimits();
            lastVoiceCheck = now;
        }
    }

    public void evaluateVoiceLimits() {
        if (!voiceLimits.isEmpty()) {
            final VoiceHistoryLoader loader = new VoiceHistoryLoader();
            final VoiceHistoryLoader.Listener listener = new VoiceHistoryLoader.Listener() {
                @Override
                public void onLoadStarted() {}

                @Override
                public void onLoaded(List<VoiceHistoryLoader.DailyUsage> all) {
                    boolean dirty = false;
                    for (VoiceLimit limit : voiceLimits) {
                        if (limit != null && limit.getPeriod() != PeriodType.DISABLED) {
                            dirty |= renewPeriod(limit);
                            final VoiceDirection direction = limit.getDirection();
                            final RoamingType location = limit.getLocation();
                            final VoiceHistoryLoader.DailyUsage usage = loader.sumInRange(all, limit.getStartTime(), limit.getPeriodEnd());
                            final TrafficTotals totals = loader.pickCounters(usage, direction);
                            // seconds to minutes
                            final long value = loader.selectValue(totals, location) / 60;
                            dirty |= updateWarningState(limit, value, limit.getRemaining());
                            dirty |= updateLimitState(limit, value, limit.getRemaining());
                        }
                    }
                    if (dirty) {
                        store.saveVoiceLimits(voiceLimits);                    }
                }
            };
            final long now = SystemInfo.getCurrentTimeMillis();
            // look back 40 days from the end of today
            final long rangeStart = DateUtil.endOfDay(now) - 40L * 24 * 60 * 60 * 1000;
            // Only the first voice limit's rounder is passed, and it applies to the whole load for
            // all voice limits.
            loader.load(listener, rangeStart, DateUtil.endOfDay(now), voiceLimits.get(0).getRounder());
        }
    }

    public void refreshDataIfDue() {
        final long now = SystemInfo.getCurrentTimeMillis();
        if (Math.abs(now - lastDataCheck) > 30_000) {
            evaluateDataLimits();
            lastDataCheck = now;
        }
    }

    public void evaluateDataLimits() {
        if (!dataLimits.isEmpty()) {
            final TrafficHistoryLoader loader = TrafficHistoryLoader.getInstance();
            final TrafficHistoryLoader.PeriodListener listener = new TrafficHistoryLoader.PeriodListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(List<TrafficHistoryLoader.TrafficPeriod> all) {
                    boolean dirty = false;
                    for (DataLimit limit : dataLimits) {
                        if (limit != null && limit.getPeriod() != PeriodType.DISABLED) {
                            dirty |= renewPeriod(limit);
                            final DataDirection direction = limit.getDirection();
                            final DataConnectionType connectionType = limit.getConnectionType();
                            final RoamingType location = limit.getLocation();
                            final TrafficHistoryLoader.TrafficPeriod usage = loader.aggregatePeriods(all, limit.getStartTime(), limit.getPeriodEnd());
                            final TrafficCounters counters = loader.selectByCategory(usage, location);
                            // The pickBytes value is compared directly with the data limit's
                            // remaining amount.
                            final long value = loader.pickBytes(counters, direction, connectionType);
                            dirty |= updateWarningState(limit, value, limit.getRemaining());
                            dirty |= updateLimitState(limit, value, limit.getRemaining());
                        }
                    }
                    if (dirty) {
                        store.saveDataLimits(dataLimits);
                    }
                }
            };
            final long now = SystemInfo.getCurrentTimeMillis();
            // look back 40 days from the end of today
            final long rangeStart = DateUtil.endOfDay(now) - 40L * 24 * 60 * 60 * 1000;
            loader.requestPeriods(listener, rangeStart, DateUtil.endOfDay(now));
        }
    }

    /**
     * Moves the period forward at most once per call. For example, a monthly limit starting Jan 1
     * ends Jan 31 23:59:59.999; once now reaches that, the start becomes Feb 1 after setStartTime
     * normalises it, both flags clear, and the offset resets.
     */
    boolean renewPeriod(UsageLimit limit) {
        boolean dirty = false;
        final long now = SystemInfo.getCurrentTimeMillis();
        final long periodEnd = limit.getPeriodEnd();
        if (now >= limit.getPeriodEnd()) {
            limit.setStartTime(periodEnd + 24L * 60 * 60 * 1000);
            limit.limitReached = false;
            limit.warnReached = false;
            limit.resetUsage();
            dirty = true;
        }
        return dirty;
    }

    /**
     * For example, with remaining 1000, a current of 1000 reports once and sets the flag. A later
     * current of 500 clears the flag so it can fire again, but a current of 0 does not clear it. A
     * limit of exactly 0 never fires.
     */
    boolean updateLimitState(UsageLimit limit, long current, long hardLimit) {
        boolean dirty = false;
        if (!limit.limitReached && !limit.isExhausted() && current >= hardLimit) {
            reportLimitReached(limit);
            limit.limitReached = true;
            dirty = true;
        } else if (limit.limitReached && hardLimit > 0 && current > 0 && current < hardLimit) {
            limit.limitReached = false;
            dirty = true;
        }
        return dirty;
    }

    boolean updateWarningState(UsageLimit limit, long current, long hardLimit) {
        boolean dirty = false;
        if (!limit.warnReached && !limit.isExhausted() && limit.getWarnPercent() > 0 &&
                current >= limit.getWarnPercent() * hardLimit / 100) {
            reportWarning(limit);
            limit.warnReached = true;
            dirty = true;
        } else if (limit.warnReached && limit.getWarnPercent() > 0 && hardLimit > 0 && current > 0 && current < hardLimit * limit.getWarnPercent() / 100) {
            limit.warnReached = false;
            dirty = true;
        }
        return dirty;
    }

    public List<SmsLimit> getSmsLimits() {
        return smsLimits;
    }

    public List<VoiceLimit> getVoiceLimits() {
        return voiceLimits;
    }

    public List<DataLimit> getDataLimits() {
        return dataLimits;
    }

    private void reportWarning(UsageLimit limit) {
        // Listeners are reached through the event queue, not directly from here.
        TMCoreMediator.getEventQueue().notifyWarningReached(limit);
    }

    private void reportLimitReached(UsageLimit limit) {
        TMCoreMediator.getEventQueue().notifyLimitReached(limit);
    }
}
