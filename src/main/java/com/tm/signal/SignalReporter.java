/*
 * Listens for signal changes and passes the dBm and a network name to a listener on the main
 * thread, but only for readings that list the DATA service type. The listener is held weakly, so
 * the reporter does not keep it alive and deliveries stop once it is collected. Cell info and cell
 * location events are ignored.
 */
package com.tm.signal;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.Logger;
import com.tm.concurrent.Schedulers;
import com.tm.monitor.CellInfoListener;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.networktype.NetworkTypeResolver.NetworkType;

import java.lang.ref.WeakReference;

public class SignalReporter implements CellInfoListener{

    public interface SignalListener {
        void onSignalStrength(final int signalStrength, final String networkName);
    }

    private WeakReference<SignalListener> listener;

    public SignalReporter(SignalListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {
    }

    @Override
    public void onCellLocationChanged(CellState cs) {
    }

    @Override
    public void onSignalStrengthChanged(CellSignal signal) {
        if (signal.supportsNetworkType(CellRecord.NetworkType.DATA)) {
            reportSignal(signal.getDbm(), signal.getNetworkType());
        }
    }

    /**
     * The 99 sentinel is reported as 0. EHRPD, iDEN and unknown subtypes are named UNKNOWN, and
     * other subtypes take the resolver's name. For example, -85 is passed on as -85 and logged as
     * -85 dBm.
     */
    private void reportSignal(final int dbm, final int networkType) {
        final int signal = dbm != 99 ? dbm : 0;
        final String networkName;
        NetworkType type = NetworkType.fromCode(networkType);
        switch (type) {
            case EHRPD:
            case IDEN:
            case UNKNOWN:
                networkName = "UNKNOWN";
                break;
            default:
                networkName = NetworkTypeResolver.getTypeName(type);
        }
        dispatchToListener(listener, signal, networkName);

        Logger.logInfo("RO.MobileSignalStrengthMeter", "Signal Strength: "
                + (dbm != 99 ? (dbm + " dBm") : "INVALID"));
    }

    /**
     * The listener is checked inside the task because it may be collected before the main thread
     * runs it.
     */
    private void dispatchToListener(final WeakReference<SignalListener> listener, final int signal,
            final String networkName) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (listener != null && listener.get() != null) {
                    listener.get().onSignalStrength(signal, networkName);
                }
            }
        };
        Schedulers.mainThread().schedule(runnable);
    }

}
