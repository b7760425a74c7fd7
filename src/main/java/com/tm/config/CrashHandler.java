/*
 * Turns an uncaught exception into a stored crash record and then hands the exception on to the
 * handler this one replaced. The throwable's class name and message are Base64-encoded, and its
 * printed stack trace is gzip-compressed and then Base64-encoded. These are written, together with
 * app, library, configuration and clock values, into a brace-delimited text record.
 * FileStore.encodeRecord wraps the record with an "Exception_UC" tag, and the mediator instance
 * stores it.
 */
package com.tm.config;

import android.util.Base64;

import com.tm.common.DataCodec;
import com.tm.common.DateUtil;
import com.tm.common.FileStore;
import com.tm.network.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The crash handler class intercepts uncaught exceptions, encodes a crash record for them
 * and passes the exception on to the previous handler.
 *
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * The handler that was in place before this one; when it is null the exception ends here.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    CrashHandler(Thread.UncaughtExceptionHandler defHandler)
    {
        defaultHandler = defHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // A null throwable returns at once, before any record is written and before the previous
        // handler is called.
        if(e == null)
        {
            return;
        }

        // Any exception raised while building or storing the record is swallowed, so forwarding to
        // the previous handler still happens.
        try
        {
            String exceptionClass;
            String exceptionMessage;
            String exceptionTrace;

            final Class<?> exceptionClassRef = e.getClass();

            exceptionClass = exceptionClassRef != null ? e.getClass().getName() : null;
            // Base64 with NO_WRAP gives a single line with no braces, so a name or message that
            // contains braces cannot end its field early; a null or empty value becomes an empty
            // field.
            exceptionClass = ((exceptionClass != null) && (exceptionClass.length() > 0)) ? Base64.encodeToString(exceptionClass.getBytes(), Base64.NO_WRAP) : "";

            exceptionMessage = e.getMessage();
            exceptionMessage = ((exceptionMessage != null) && (exceptionMessage.length() > 0)) ? Base64.encodeToString(exceptionMessage.getBytes(), Base64.NO_WRAP) : "";

            final ByteArrayOutputStream binaryBuffer = new ByteArrayOutputStream();

            // Autoflush is on, so the whole trace reaches the buffer before its size is checked;
            // an empty buffer leaves the trace field empty.
            e.printStackTrace(new PrintStream(binaryBuffer, true));

            final byte[] compressedTrace = binaryBuffer.size() > 0 ? DataCodec.gzipCompress(binaryBuffer.toByteArray()) : null;
            exceptionTrace = (compressedTrace != null) ? Base64.encodeToString(compressedTrace, Base64.NO_WRAP) : "";

            final StringBuilder exceptionEncoder = new StringBuilder();

            exceptionEncoder.append("exuc{"); // Record begin

            exceptionEncoder.append("ver{1}");
            exceptionEncoder.append("na{").append(TMCoreMediator.getAppName()).append("}");
            exceptionEncoder.append("np{").append(TMCoreMediator.getPackageName()).append("}");
            exceptionEncoder.append("mfv{").append(TMCoreMediator.getAppVersionName()).append("}");
            exceptionEncoder.append("mfvc{").append(TMCoreMediator.getAppVersionCode()).append("}");

            final CoreConfig settings = TMCoreMediator.getSettings();
            // Without settings, the app, library and configuration version fields are left out
            // entirely; vn is also skipped when the name is null or empty.
            if(settings != null)
            {
                exceptionEncoder.append("v{").append(settings.getAppVer()).append("}");
                exceptionEncoder.append("vc{").append(TMCoreMediator.getStoredAppVersionCode()).append("}");
                final String appVname = settings.getAppVname();
                if(appVname != null && appVname.length() > 0)
                {
                    exceptionEncoder.append("vn{").append(appVname).append("}");
                }
                exceptionEncoder.append("libv{").append(settings.getVersionName()).append("}");
                exceptionEncoder.append("libvc{").append(settings.getVersionCode()).append("}");
                exceptionEncoder.append("cfgid{").append(settings.getConfigId()).append("}");
            }

            exceptionEncoder.append("dt{").append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis())).append("}");
            // Both clocks are divided down to whole seconds, e.g. 125400 ms becomes 125.
            exceptionEncoder.append("ut{").append(SystemInfo.getElapsedRealtime() / 1000L).append("}");
            exceptionEncoder.append("wt{").append(SystemInfo.getUptimeMillis() / 1000L).append("}");
            exceptionEncoder.append("caut{").append(TMCoreMediator.getElapsedSeconds()).append("}");
            exceptionEncoder.append("name{").append(exceptionClass).append("}");
            exceptionEncoder.append("msg{").append(exceptionMessage).append("}");
            exceptionEncoder.append("trace{").append(exceptionTrace).append("}");

            exceptionEncoder.append("}"); // Record end

            final byte[] tag = ("Exception_UC").getBytes();
            final byte[] encodedObject = exceptionEncoder.toString().getBytes();

            final byte[] record = FileStore.encodeRecord(tag, encodedObject);

            TMCoreMediator.instance.storeRecord(record);
        }
        catch(Exception ignored)
        {
        }

        if(defaultHandler != null)
        {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
