/*
 * Holds personalization states in memory, persists the list to preferences, and reports each
 * change to the server in the background. Adding, updating or changing a status leads to
 * transmitConfig. The listener callback, the removal of disabled states and the final save run
 * later in notifyListener, once the send starts. loadConfigs restores the list from preferences
 * and needs to run before lookups that depend on earlier state.
 */
package com.tm.config2;

import android.util.Base64;

import com.tm.common.DataCodec;
import com.tm.common.Logger;
import com.tm.common.NetPerformSdk.SdkLog;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.config2.PersonalizationState.ConfigType;
import com.tm.config2.PersonalizationState.PersonalizationStatus;
import com.tm.prefs.AppPrefs;
import com.tm.report.NetworkSender;
import com.tm.report.ReportConfig;
import com.tm.report.ReportListener;
import com.tm.report.ServerResult;
import com.ixvoza.netperform.NetPerformStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class PersonalizationManager
{
    /**
     * Kept in insertion order; findByType returns the first state with a matching type.
     */
    private final List<PersonalizationState> configs = new ArrayList<>();

    public PersonalizationState findByType(ConfigType type)
    {
        for (PersonalizationState state : configs)
        {
            if (state.type == type)
            {
                return state;
            }
        }

        return null;
    }

    public void addIfAbsent(PersonalizationState config, NetPerformStateListener listener)
    {
        // Add anonimity config
        if (!hasType(config.type))
        {
            // When a state of this type already exists, neither the list nor the server is touched
            // and the listener is never called.
            addConfig(config, listener);
        }
    }

    /**
     * Replaces the same-type config, persists, then transmits. The listener is called later, from
     * the transmission's onTransmissionStart.
     */
    public void addConfig(PersonalizationState config, NetPerformStateListener listener)
    {
        // Remove any old config of the same type
        removeByType(config.type);

        // Add it
        configs.add(config);
        saveConfigs();

        transmitConfig(config, listener);

    }

    public boolean updateConfig(PersonalizationState config, NetPerformStateListener listener)
    {
        // Only update an existing one
        if (config == null || !hasType(config.type) || configs.isEmpty()) return false;

        // Same config already stored: mark it as updated and report it
        for ( PersonalizationState state : configs)
        {
            if (state.equals(config))
            {
                config.status = PersonalizationStatus.UPDATED;
                transmitConfig(config, listener);
                return true;
            }
        }

        return false;
    }

    public void setConfigEnabled(ConfigType type, boolean enabled, NetPerformStateListener listener)
    {
        // Always sets the OFF_MANUAL status, and the enabled argument becomes resultFlag, so true
        // makes notifyListener clear the random ids when it removes the state. A type that is not
        // stored does nothing.
        updateStatus(type, PersonalizationStatus.OFF_MANUAL, enabled, listener);
    }

    private void updateStatus(ConfigType type, PersonalizationStatus status, boolean resultFlag, NetPerformStateListener listener)
    {
        // Status changes are not saved here; notifyListener saves them once the send starts.
        final PersonalizationState state = findByType(type);
        if (state != null)
        {
            state.status = status;
            state.resultFlag = resultFlag;
            transmitConfig(state, listener);
        }
    }

    private void removeByType(ConfigType type)
    {
        final Iterator<PersonalizationState> iterator = configs.iterator();

        // Removing through the iterator allows every state of the type to be deleted during the
        // loop without a ConcurrentModificationException.
        while (iterator.hasNext())
        {
            final PersonalizationState state = iterator.next();

            if (state.type == type)
            {
                iterator.remove();
            }
        }
    }

    private void saveConfigs()
    {
        try
        {
            // Serializes the whole list, transforms the bytes in place with crcXorBytes and a
            // fixed key, and stores them as Base64 without line breaks. loadConfigs reverses these
            // steps with the same key, so both places must change together.
            JSONArray jsonConfigs = new JSONArray();

            for (PersonalizationState state : configs)
            {
                jsonConfigs.put(state.toJson());
            }

            byte[] jsonBytes = jsonConfigs.toString().getBytes();
            DataCodec.crcXorBytes(jsonBytes, 0, jsonBytes.length, -8526607216885045059L);

            AppPrefs.setAnonModes(Base64.encodeToString(jsonBytes, Base64.NO_WRAP));
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    public void loadConfigs()
    {
        try
        {
            String persisted = AppPrefs.getAnonModes();
            if (persisted == null || persisted.length() == 0)
            {
                return;
            }

            byte[] bytes = Base64.decode(persisted.getBytes(), Base64.NO_WRAP);
            DataCodec.crcXorBytes(bytes, 0, bytes.length, -8526607216885045059L);

            String decoded = new String(bytes);

            JSONArray jsonModes = new JSONArray(decoded);

            // The list is cleared only after decoding and parsing succeed, so unreadable stored
            // data leaves the in-memory list as it was. An exception while reading entries keeps
            // only the entries read before it.
            configs.clear();

            if (jsonModes.length() > 0)
            {
                for (int i = 0; i < jsonModes.length(); i++)
                {
                    PersonalizationState state = PersonalizationFactory.create(jsonModes.getJSONObject(i));
                    // Entries with an unknown type come back null and are dropped.
                    if (state != null)
                    {
                        configs.add(state);
                    }
                }
            }
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    public boolean hasType(ConfigType type)
    {
        return findByType(type) != null;
    }

    public void appendDetails(StringBuilder result)
    {
        // Emits dAM{e0{...}e1{...}} with each state's serialize() output, or dAM{state{0}} when
        // the list is empty, 0 being the OFF_MANUAL ordinal.
        result.append("dAM{");
        if (!configs.isEmpty())
        {
            for (int i = 0; i < configs.size(); i++)
            {
                result.append("e").append(i);
                result.append(configs.get(i).serialize());
            }
        }
        else
        {
            // None of the anonymisation modes is enabled
            result.append("state{").append(PersonalizationStatus.OFF_MANUAL.ordinal()).append("}");
        }
        result.append("}");
    }

    /**
     * Sends the report asynchronously with retries. The listener runs only from
     * onTransmissionStart, which is called as the transmission to a host starts, before its
     * outcome is known; a failed send is stored and sent again later.
     */
    private void transmitConfig(final PersonalizationState config, final NetPerformStateListener listener)
    {
        // Callbacks of the transmission; the listener is notified on the first one
        final ReportListener reportListener = new ReportListener()
        {
            @Override
            public void onTransmissionStart(ServerResult result)
            {
                Logger.logInfoFor(PersonalizationManager.class, "onTransmissionStart");
                notifyListener(listener, config);
            }

            @Override
            public void onTransmissionFailed(ServerResult result)
            {
                Logger.logInfoFor(PersonalizationManager.class, "onTransmissionFailed");
            }

            @Override
            public void onTransmissionSuccess(ServerResult result)
            {
                Logger.logInfoFor(PersonalizationManager.class, "onTransmissionSuccess");
            }

            @Override
            public void onConfigReceived(long configVersion)
            {
                Logger.logInfoFor(PersonalizationManager.class, "onConfigReceived");
            }

            @Override
            public void onTaskDefReceived(long taskDefVersion)
            {
                Logger.logInfoFor(PersonalizationManager.class, "onTaskDefReceived");
            }
        };

        // Large initial capacity for the trace text passed as the report's payload. With no
        // session the value is empty.
        final StringBuilder trace = new StringBuilder(50000);
        TraceMonitor session = TMCoreMediator.getSession();
        if (session != null)
        {
            session.appendTrace(trace);
        }

        // The message type comes from the state's status, and store-on-failure keeps the report
        // for a later send.
        ReportConfig reportConfig = new ReportConfig(reportListener).setType(anonymisationFor(config.status)).setPayload(trace.toString()).setStoreOnFailure(true).setServiceCode(102);
        NetworkSender.sendInBackground(reportConfig);
    }

    private void notifyListener(NetPerformStateListener listener, PersonalizationState config)
    {
        // extraText is cleared before the save below.
        if (config.extraText != null && config.extraText.length() > 0)
        {
            config.extraText = "";
        }

        // Disabled states leave the list only here, not when they are disabled, and the list is
        // saved for every status.
        if (config.status == PersonalizationStatus.OFF_REMOTE || config.status == PersonalizationStatus.OFF_MANUAL)
        {
            // Personalization was disabled
            if (config.resultFlag)
            {
                AppPrefs.clearRandomIds();
            }
            removeByType(config.type);
        }

        saveConfigs();

        // Notify
        if (listener != null)
        {
            // A null listener, as with handleSpecialCode, skips only the callbacks; the removal
            // and the save still happen.
            switch (config.status)
            {
                case ON:
                    SdkLog.log(SdkLog.LogCategory.LIFECYCLE, "Personalization enabled");
                    listener.onPersonalizedStarted();
                    break;
                case UPDATED:
                    SdkLog.log(SdkLog.LogCategory.LIFECYCLE, "Personalization updated");
                    listener.onPersonalizationUpdated();
                    break;
                case OFF_MANUAL:
                case OFF_REMOTE:
                    SdkLog.log(SdkLog.LogCategory.LIFECYCLE, "Personalization disabled");
                    listener.onPersonalizedStopped();
                    break;
            }
        }
    }

    private ReportConfig.MessageType anonymisationFor(PersonalizationStatus status)
    {
        // The message is the opposite of the personalization status: ON sends ANONYMISATION_OFF,
        // UPDATED sends the update, and both off states, like any other value, send
        // ANONYMISATION_ON.
        switch (status)
        {
            case ON:
                return ReportConfig.MessageType.ANONYMISATION_OFF;
            case UPDATED:
                return ReportConfig.MessageType.ANONYMISATION_UPDATE;
            case OFF_MANUAL:
            case OFF_REMOTE:
            default:
                return ReportConfig.MessageType.ANONYMISATION_ON;
        }
    }

    public void handleSpecialCode(long code)
    {
        // Both codes switch the USER_ONLY state to OFF_REMOTE with no listener and differ only in
        // resultFlag, so only the second clears the random ids. Other codes, or a missing
        // USER_ONLY state, do nothing.
        if (code == 1992022801L)
        {
            // Deactivate personalization
            updateStatus(ConfigType.USER_ONLY, PersonalizationStatus.OFF_REMOTE, false, null);
        }
        else if (code == 1992022802L)
        {
            // Deactivate personalization with the result flag set
            updateStatus(ConfigType.USER_ONLY, PersonalizationStatus.OFF_REMOTE, true, null);
        }
    }

    public static boolean isSpecialCode(long code)
    {
        // Lets callers test a code before handing it to handleSpecialCode, so these two values
        // must match the ones there.
        return code == 1992022801L || code == 1992022802L;
    }
}
