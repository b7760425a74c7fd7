/*
 * Measures how long each data-capable signal sample lasted while the screen is on, and turns the
 * totals into a tagged report payload. Cell, signal and data-connection events each close the
 * current HistogramElement through commit. Commit counts a serving-cell change, then adds the
 * sample both to the shared SignalStrengthTrace and to a per-element histogram map. Cell and data
 * listeners are added on screen-on and removed on screen-off; the constructor adds only the
 * app-state listener. The histograms and cell counts, guarded by lock, are drained into a payload
 * and cleared in three cases: when a histogram's period changes, at screen-off once more than 15
 * minutes of sample time has built up, or by writeTo.
 */
package com.tm.signal;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.monitor.AppStateListener;
import com.tm.monitor.CellInfoListener;
import com.tm.monitor.DataConnectionListener;
import com.tm.monitor.DisplayState;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.SystemInfo;

import java.util.HashMap;
import java.util.Map;

public class SignalHistogramTrace implements ReportSource, DataConnectionListener, AppStateListener, CellInfoListener
{

    /**
     * Milliseconds of sample time gathered since the last payload.
     */
    private long timeSpanMs = 0;
    private HistogramElement currentSample = null;

    private final Object lock = new Object();
    private final HashMap<HistogramElement, SignalHistogram> histograms = new HashMap<>(10);
    private final HashMap<String, Integer> cellCounts = new HashMap<>(10);
    /**
     * Static, so every constructed instance reassigns it; it holds the SignalStrengthTrace
     * singleton.
     */
    private static SignalStrengthTrace strengthTrace;

    public SignalHistogramTrace()
    {
        final ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
        registry.addAppStateListener(this);
        currentSample = new HistogramElement();
        strengthTrace = SignalStrengthTrace.getInstance();
    }

    public SignalStrengthTrace getTrace()
    {
        return strengthTrace;
    }

    @Override
    public void onCellLocationChanged(CellState cellState)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onROCellLocationChanged");

        if (cellState.supportsNetworkType(CellRecord.NetworkType.DATA))
        {
            // The sample is closed before it is replaced, so its duration ends at this event.
            commit();

            if (currentSample != null)
            {
                currentSample = currentSample.next(cellState);
            }
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord)
    {}

    @Override
    public void onSignalStrengthChanged(CellSignal cellSignal)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onROSignalStrengthEvaluatedChanged");

        if (cellSignal.supportsNetworkType(CellRecord.NetworkType.DATA))
        {
            // Runs before commit, so a sample opened with an invalid level can still take this
            // reading before it is closed.
            evaluateSignalLevel(cellSignal);

            commit();

            // Each valid data signal starts a fresh sample carrying that signal.
            currentSample = new HistogramElement(cellSignal);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onDataConnectionStateChanged");

        // Returns early while the dual-SIM monitor is active (isDualSimActive), so the sample
        // is neither closed nor cleared.
        if (ServiceRegistry.getSimApi().isDualSimActive())
        {
            return;
        }

        commit();

        if (currentSample != null)
        {
            currentSample = currentSample.next(null);
        }
    }

    @Override
    public void onDisplayStateOn(DisplayState.DisplayStateType displayStateType)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onScreenOn");
        registerListeners();
        // Replaces the sample closed at screen-off, so timing starts again from now.
        currentSample = new HistogramElement();
    }

    @Override
    public void onDisplayStateOff(DisplayState.DisplayStateType displayStateType)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "onScreenOff");
        // Listeners are removed first, so no cell or data event closes a sample after this commit.
        // saveSnapshot then sends a payload only if the 15-minute span is exceeded.
        unregisterListeners();
        commit();
        saveSnapshot();
    }

    private void registerListeners()
    {
        final ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
        registry.addCellInfoListener(this);
        registry.addDataConnectionListener(this);
    }

    private void unregisterListeners()
    {
        final ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
        registry.removeDataConnectionListener(this);
        registry.removeCellInfoListener(this);
    }

    private void commit()
    {
        // Counting runs first because aggregateHistogram may persist, and appendHistograms clears
        // cellCounts after writing them.
        countServingCell();
        aggregateHistogram();
    }

    private void aggregateHistogram()
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "aggregateSignalStrengthHistogram");

        try
        {
            if (currentSample == null)
            {
                return;
            }

            long timestamp = SystemInfo.getCurrentTimeMillis();
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "timestamp aggregation has finished: " + DateUtil.formatDateTime(timestamp));

            currentSample.setEndTime(timestamp);

            // Passed on before the duration check, so SignalStrengthTrace also sees samples that
            // are then discarded here.
            strengthTrace.recordHistogram(currentSample);


            int timeDelta = currentSample.getDurationSeconds();

            Logger.logInfo("RO.SignalStrengthHistogramTrace", "time delta: " + timeDelta + " s");
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "signal level: " + currentSample.getSignal().getDbm() + " dBm");

            // Only positive durations below 3600000 seconds reach the time span and the histogram;
            // for example, a 90 s sample adds 90000 ms to timeSpanMs.
            if (timeDelta <= 0 || timeDelta >= 3600000)
            {
                return;
            }

            this.timeSpanMs += timeDelta * 1000;

            Logger.logInfo("RO.SignalStrengthHistogramTrace", "time span aggregation: " + this.timeSpanMs + " ms");

            synchronized (lock)
            {
                final SignalHistogram histogram = histogramFor(currentSample);
                // A period change sends everything at once with persist(true), bypassing the
                // 15-minute rule.
                if (histogram.hasPeriodChanged(timestamp))
                {
                    persist(true);
                }
            }
        } catch (Exception ex)
        {
            // Exceptions are reported instead of being thrown back into the listener callback.
            TMCoreMediator.reportException(ex);
        }
    }

    /**
     * Elements that compare equal under their equals and hashCode share one histogram, and each
     * call adds the element to it.
     */
    SignalHistogram histogramFor(final HistogramElement element)
    {
        SignalHistogram histogram = histograms.get(element);
        if (histogram == null)
        {
            histogram = new SignalHistogram();
            histogram.addElement(element);
            histograms.put(element, histogram);
        } else
        {
            histogram.addElement(element);
        }
        return histogram;
    }

    private void countServingCell()
    {
        // Only samples flagged as changed are counted, once per commit; a null network key is
        // skipped.
        if (currentSample != null && currentSample.isChanged())
        {
            final String key = currentSample.getNetworkKey();
            synchronized (lock)
            {
                if (key != null)
                {
                    Integer count;
                    if (cellCounts.containsKey(key))
                    {
                        count = cellCounts.get(key) + 1;
                    } else
                    {
                        count = 1;
                    }
                    cellCounts.put(key, count);
                    Logger.logInfo("RO.SignalStrengthHistogramTrace", "New serving cell: " + key + " Count: " + count);
                }
            }
        }
    }

    private void clearHistograms()
    {
        synchronized (lock)
        {
            histograms.clear();
            cellCounts.clear();
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "Cleared Signal Strength Histogram");
        }
    }

    private void appendHistograms(final StringBuilder sb)
    {
        // With no histograms, nothing is written or cleared, so any cell counts wait for the next
        // report.
        if (histograms.isEmpty())
        {
            return;
        }

        synchronized (lock)
        {
            // The layout is the version tag, then h{nw{..}ch{..}<histogram>} for each histogram
            // and cc{hash{..}cnt{..}} for each cell, with no separators.
            sb.append(getVersion());

            for (Map.Entry<HistogramElement, SignalHistogram> entry : histograms.entrySet())
            {
                sb.append("h{");

                sb.append("nw{");
                sb.append(entry.getKey().getConnName());
                sb.append("}");

                sb.append("ch{");
                sb.append(entry.getKey().getNetworkKey());
                sb.append("}");

                entry.getValue().appendHistogram(sb);

                sb.append("}");
            }

            for (Map.Entry<String, Integer> entry : cellCounts.entrySet())
            {
                sb.append("cc{");

                sb.append("hash{");
                sb.append(entry.getKey());
                sb.append("}");

                sb.append("cnt{");
                sb.append(entry.getValue());
                sb.append("}");

                sb.append("}");
            }
        }

        // Each report drains both maps, so gathered data goes into only one payload.
        clearHistograms();
    }

    @Override
    public String getTag()
    {
        return "SIGNALHISTO";
    }

    public void writeTo(StringBuilder report)
    {
        // A null report is ignored; otherwise the output is SIGNALHISTO{...} wrapped around the
        // drained histograms.
        if (report == null)
        {
            return;
        }

        report.append(getTag());
        report.append("{");

        appendHistograms(report);

        report.append("}");
    }

    @Override
    public ReportSource.MessageHeader getMetadata()
    {
        return null;
    }

    private void saveSnapshot()
    {
        persist(false);
    }

    private void persist(boolean hasToBeStoredDirectly)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "toPersistentStorage()");

        // persist(false) acts only beyond 900000 ms (15 minutes). timeSpanMs is zeroed before
        // building, so the next span starts fresh.
        if (isTimeSpanExceeded() || hasToBeStoredDirectly)
        {
            Logger.logInfo("RO.SignalStrengthHistogramTrace", "toPersistentStorage() - can be stored! (time span aggregation = " + timeSpanMs + " ms, hasToBeStoredDirectly = " + hasToBeStoredDirectly + ")");

            timeSpanMs = 0;

            final StringBuilder sb = new StringBuilder(1024);
            appendHistograms(sb);

            TMCoreMediator.getInstance().sendPayload(getTag(), sb.toString());
        }
    }
    
    private void evaluateSignalLevel(CellSignal signal)
    {
        Logger.logInfo("RO.SignalStrengthHistogramTrace", "evaluateSignalLevel");

        if ((signal == null) || (currentSample == null))
        {
            return;
        }

        CellSignal signalInfo = currentSample.getSignal();
        if ((signalInfo != null) && (signalInfo.isInvalid()) && (!signal.isInvalid()))
        {
            // Replaces the sample's invalid level only with a valid reading taken within 30000 ms
            // of the sample's start, before or after it.
            if (Math.abs(signal.getTimestamp() - currentSample.getStartTime()) < 30000)
            {
                Logger.logInfo("RO.SignalStrengthHistogramTrace", "use current signal level: " + signal.getDbm() + " dBm (instead of UNKNOWN)");
                currentSample.setSignal(signal);
            }
        }
    }

    // more than 15 minutes aggregated
    private boolean isTimeSpanExceeded()
    {
        return timeSpanMs > 900000L;
    }

    @Override
    public String getVersion()
    {
        return "v{2}";
    }
}
