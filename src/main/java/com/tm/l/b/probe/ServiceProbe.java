/*
 * Decides whether a log source can be read and records the answer in a ProbeState.
 * checkAvailability first looks for the provider package and content provider shared with
 * EncryptedProviderReader and, when both are found, sets AVAILABLE_VIA_UPDATES at once. Otherwise
 * startCheck runs the log command on a new thread and sets AVAILABLE or NOT_AVAILABLE from whether
 * it printed anything, with a ten-second timeout that interrupts the thread and destroys the
 * process. The thread's result arrives later, so getState right after checkAvailability can still
 * return UNKNOWN.
 */
package com.tm.l.b.probe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.common.DataCodec;
import com.tm.concurrent.Cancelable;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.usage.packages.PackageInfos.PackageSummary;

import java.io.BufferedInputStream;
import java.util.concurrent.TimeUnit;

public class ServiceProbe {
    /**
     * The lock is static, so checks from all instances are serialized, but it only covers starting
     * a check; the check thread sets the state later without it.
     */
    private static final Object LOCK = new Object();
    private ProbeState state = ProbeState.UNKNOWN;
    private Context context = null;
    private Cancelable timeoutTask;
    /**
     * Volatile so the timeout runnable on the main thread sees the process started by the check
     * thread.
     */
    private volatile Process process;

    ServiceProbe(Context context) {
        this.context = context;
    }

    void checkAvailability() {

        synchronized (LOCK) {

            if (isProviderAvailable(this.context)) {
                this.state = ProbeState.AVAILABLE_VIA_UPDATES;
                this.setState(this.state);
            } else {
                this.startCheck();
            }
        }
    }

    private void setState(ProbeState state) {
        this.state = state;
    }

    ProbeState getState() {
        return this.state;
    }

    // Requires a recent enough provider package and a content provider that answers queries.
    private boolean isProviderAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            try {
                // 128 is PackageManager.GET_META_DATA; a missing package or a version code below
                // 5300 counts as unavailable.
                PackageSummary packageSummary = ServiceRegistry.getPackageInfoProvider().getPackageInfo(EncryptedProviderReader.lookupKey, 128);
                if (packageSummary == null || packageSummary.versionCode < 5300) {
                    return false;
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                return false;
            }
            try {
                // A non-null cursor is enough; it is closed at once without reading rows.
                Cursor cursor = ctx.getContentResolver().query(Uri.parse(EncryptedProviderReader.uriString), null, null, null, null);
                if(cursor == null) {
                    return false;
                } else {
                    cursor.close();
                    return true;
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                return false;
            }
        }
    }

    private void startCheck() {
        // On SDK 16 or lower the check runs only with the logs permission; otherwise nothing
        // starts and the state keeps its previous value.
        if (ServiceRegistry.getSdkVersion() <= 16 && !TMCoreMediator.getPermissionChecker().hasLogs()) {
        } else {
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        boolean hasOutput = ServiceProbe.this.hasShellOutput();
                        ProbeState state = hasOutput ? ProbeState.AVAILABLE : ProbeState.NOT_AVAILABLE;
                        ServiceProbe.this.setState(state);
                    } catch (Exception e) {
                        TMCoreMediator.reportException(e);
                    } finally {
                        // Cancelling here keeps the timeout from interrupting a thread that has
                        // already finished.
                        ServiceProbe.this.cancelTimeout();
                    }

                }
            });
            // The timeout is scheduled before the thread starts so timeoutTask is already set when
            // the thread's finally block calls cancelTimeout.
            this.scheduleInterrupt(thread);
            thread.start();
        }
    }

    // Interrupts the check thread after ten seconds unless cancelled before; the command is ended
    // too, as a blocked read does not answer the interrupt.
    private void scheduleInterrupt(final Thread thread) {
        this.timeoutTask = Schedulers.mainThread().schedule(new Runnable() {
            public void run() {
                thread.interrupt();
                if (process != null) {
                    process.destroy();
                }
            }
        }, 10L, TimeUnit.SECONDS);
    }

    private void cancelTimeout() {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
        }

    }

    // Runs the command and reports whether it produced any output.
    private boolean hasShellOutput() {
        boolean hasOutput = false;
        BufferedInputStream inputStream = null;

        try {
            // The process goes into the field before any read so the timeout can destroy it.
            Process exec = process = Runtime.getRuntime().exec(RilLogTrace.logCommand);
            inputStream = new BufferedInputStream(exec.getInputStream());
            byte[] buffer = new byte[90];

            int byteCount;
            // Reads until one read returns at least one byte or the stream ends, where byteCount
            // is set to 0; a single byte of output is enough for true.
            do {
                if ((byteCount = inputStream.read(buffer)) == -1) {
                    byteCount = 0;
                    break;
                }
            } while (byteCount <= 0);

            if (byteCount > 0) {
                hasOutput = true;
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            // The stream is closed on every path, including after an exception.
            DataCodec.closeQuietly(inputStream);
        }

        return hasOutput;
    }

    /**
     * getValue gives the numeric form of each state, with -1 for UNKNOWN.
     */
    public static enum ProbeState {
        UNKNOWN(-1),
        NOT_AVAILABLE(0),
        AVAILABLE(1),
        AVAILABLE_VIA_UPDATES(2);

        private final int value;

        private ProbeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
