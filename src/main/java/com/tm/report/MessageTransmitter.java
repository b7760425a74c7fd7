package com.tm.report;

import com.tm.common.DataCodec;
import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.config.Refresher;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.TxCounters;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * MessageTransmitter transmits a message to the server. A message that cannot be sent is stored in the database
 * for a later transmission. Stored messages are re-sent after a successful transmission or when the passed
 * message is empty.
 */
class MessageTransmitter implements Runnable
{
	private ReportConfig	message;
	private static final Object dbLock = new Object();
	private static final Object listenerLock = new Object();

	MessageTransmitter(ReportConfig message)
	{
		this.message = message;
	}

	private void clearPayload()
	{
		message.payload = null;
	}

	@Override
	public void run()
	{
		boolean success = false;
		final DataHelper dataHelper = TMCoreMediator.getDataCollector();
		final int apiKey = TMCoreMediator.getSdkLevel();
		
		// Only one transmitter at a time reads, sends or stores database messages and changes the
		// shared counters.
		synchronized (dbLock)
		{
			try
			{
				TxCounters txPrefs = AppPrefs.getTxCounters();
				boolean store = false;
				try
				{
					if (message.payload == null)
					{
						// the message is empty: send previously stored messages
						sendStoredMessages(txPrefs);
					}
					else
					{
						Date now = SystemInfo.getCurrentDate();
			
						// counters: api key in the top byte, sequence number in the next 16 bits,
						// number of attempts in the low byte
						if(message.messageCode != 103)
						{
							// api key
							if (apiKey > 0 && apiKey <= 255)
							{
								message.counters = apiKey;
							}
							else
							{
								message.counters = 255;
							}
							message.counters = message.counters << 24;
							
							if(txPrefs != null)
							{
								// The sequence number takes bits 8..23 and wraps to 0 after 65535;
								// e.g. api key 7 and sequence 300 give 0x07012C00 before the
								// attempt byte is counted.
								message.counters = message.counters | ((txPrefs.sequenceNumber & 0xFFFF) << 8);
								txPrefs.sequenceNumber++;
								txPrefs.sequenceNumber = txPrefs.sequenceNumber & 0xFFFF;
							}
						}
			
						if (txPrefs != null)
						{
							if (message.forceSessionId)
							{
								// insert master session ID when forced in the message
								message.payload = ReportBuilder.buildFullHeader(true, now) + message.payload;
							}
							else if (message.sessionPrefix != null && message.sessionPrefix.length() > 0)
							{
								// group the message in a session
								message.payload = message.sessionPrefix + message.payload;
							}
						}
			
						// Check if transmission should be skipped
						store = message.storeOnFailure;
						// The non-short-circuit & still evaluates isNetworkConnected() when the message
						// skips transmission; code 102 is sent even when offline.
						if ((NetworkUtil.isNetworkConnected() || message.messageCode == 102) & !message.skipTransmission)
						{
							// transmit message
							message.counters++;
							// Stored messages are flushed only after this message succeeds, so
							// they are never sent over a connection that just failed.
							if (sendSingleMessage(message, now, txPrefs, false))
							{
								sendStoredMessages(txPrefs);
								store = false;
								success = true;
							}
						}
			
						Logger.logDebug("RO.ServerHelper", "messages stored in db: " + dataHelper.countTxMessageRows());
			
						if (store)
						{
							Logger.logDebug("RO.ServerHelper", "transmission skipped or failed => dump message to db for later transmission");
							
							// Clean up database before storing
							deleteOutdatedMessages(txPrefs);
							
							// The database holds at most 30 stored messages; beyond that the
							// current message is dropped and counted as dropped.
							if (dataHelper.countTxMessageRows() < 30)
							{
								message.timestamp = now.getTime();
								// Stored payloads are encoded and are decoded in
								// sendStoredMessages before a resend.
								message.payload = MessageEncoder.encodeForStorage(message.payload);
								dataHelper.insertTxMessage(message);
								Logger.logDebug("RO.ServerHelper", "  => messages in db: " + dataHelper.countTxMessageRows());
							}
							else
							{
								Logger.logDebug("RO.ServerHelper", "  => max messages in db (drop current): " + dataHelper.countTxMessageRows());
								if (txPrefs != null)
								{
									txPrefs.droppedCount++;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					TMCoreMediator.reportException(e);
				}
				// storing message prefs is mandatory
				if (txPrefs != null)
				{
					Logger.logDebug("RO.ServerHelper", "store prefs: " + txPrefs.sentCount + ", " + txPrefs.failedCount + ", " + txPrefs.droppedCount);
				}
				// Saved even when sending threw, so counter and sequence changes are not lost;
				// txPrefs may be null here. The core's state keeps the time of this report.
				AppPrefs.saveCounters(txPrefs, TMCoreMediator.getDataUsageState());
			}
			catch (Exception e)
			{
				TMCoreMediator.reportException(e);
			}
		}
		
		// Runs after the lock is released, so listener callbacks in onTransmitFinished do not hold
		// the database lock.
		clearPayload();
		onTransmitFinished(success);
	}

	private void onTransmitFinished(boolean success)
	{
		// Only service 26200 incident reports are reported to the trace monitor.
		if (26200 == message.serviceCode && ReportConfig.MessageType.INCIDENTS == message.messageType)
		{
			TraceMonitor traceMonitor = TMCoreMediator.getSession();
			if (traceMonitor != null)
			{
				if (success)
				{
					traceMonitor.onReportSent();
				}
				else
				{
					traceMonitor.onReportFailed();
				}
			}
		}
		 
		// A successful or failed send both record the current version code once the refresher
		// reports an update.
		if(Refresher.detectChange() == Refresher.VersionState.UPDATED)
		{			
			final int versionCode = TMCoreMediator.getAppInfo().getVersionCode();
			AppPrefs.setLastVersionCode(versionCode);
			TMCoreMediator.setStoredAppVersionCode(versionCode);
			 Logger.logInfo("RO.ServerHelper.Version", "version code changed: message sent, updated version code");
		}
	}

	private static void deleteOutdatedMessages(TxCounters txPrefs)
	{
		DataHelper dataHelper = TMCoreMediator.getDataCollector();
		// check if there are outdated messages
		if(dataHelper.countTxMessageRows() > 0)
		{
			// clean-up old messages from the db
			int objectsDroppedOutdated = dataHelper.deleteOldTxMessages(1000L * 3600L * 24L * 30L); // in ms: 30 days
			if (objectsDroppedOutdated > 0  && txPrefs != null)
			{
				txPrefs.droppedCount += objectsDroppedOutdated;
			}
			if(objectsDroppedOutdated != 0)
			{
				Logger.logDebug("RO.ServerHelper", "deleted " + objectsDroppedOutdated + " outdated messages from re-transmission database.");
			}
		}
	}

	/**
	 * sendStoredMessages sends the messages that are stored in the database. It stops at the first failed
	 * transmission or when the limits for one run are reached.
	 */
	private void sendStoredMessages(TxCounters txPrefs)
	{
		try
		{
			final DataHelper dataHelper = TMCoreMediator.getDataCollector();
			Logger.logDebug("RO.ServerHelper", "sent messages stored in db: " + dataHelper.countTxMessageRows());
			// check if there are outdated messages
			deleteOutdatedMessages(txPrefs);
			
			int tries = 0;
			int lastMessageId = -1;
			ReportConfig message;

			// Only attempt to send up to 20 database entries on WI-FI, otherwise limit to 5
			int maxTotalTries = 30;
			int maxTx = NetworkUtil.isWifiConnected() ?  20 : 5;
			// Three limits bound one run: 20 sends on Wi-Fi or 5 otherwise, 30 reads in total, and
			// an empty database.
			while(maxTx > 0 && tries < maxTotalTries && dataHelper.countTxMessageRows() > 0)
			{
				// take the next message from the db
				message = new ReportConfig();
				if(!dataHelper.loadTxMessage(message))
				{
					Logger.logWarn("RO.ServerHelper", "tx stored messages: did not get message from db");
					break;
				}
				// loadTxMessage returning the same id again means the previous message was neither
				// deleted nor changed, so the loop would spin on it.
				if (tries > 0 && lastMessageId == message.id)
				{
					// already tried to send this message
					break;
				}
				lastMessageId = message.id;
				tries++;
				// The low byte holds the number of attempts so far; attempts is that count after
				// this retry, so a message stored after one attempt reaches 2 here and is deleted
				// on failure once it reaches 3.
				int attempts = (message.counters & 0xFF ) + 1;
				// Stops the attempt byte at 255 so the increment never carries into the sequence
				// bits.
				if(attempts < 256)
				{
					message.counters++;
				}
				maxTx--;
				message.payload = MessageEncoder.decodeFromStorage(message.payload);
				message.timeoutMs = 0;
				if (!sendSingleMessage(message, SystemInfo.getCurrentDate(), txPrefs, true))
				{
					// A message whose attempt count has reached 3 is removed instead of being
					// stored again.
					if (attempts >= 3)
					{
						// after three attempts the message is removed from the db
						dataHelper.deleteTxMessage(message.id);
					}
					else
					{
						dataHelper.updateTxAttempts(message.id, message.counters);
					}				
					// The first failure ends the run, since later messages would most likely fail
					// too.
					break;
				}
				else
				{
					// A sent message that cannot be deleted ends the run so it is not sent twice.
					if (!dataHelper.deleteTxMessage(message.id))
					{
						// the sent message could not be removed; do not try to send again
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * Forwards the config and task definition versions of the server response to the listeners
	 */
	private void applyServerCommands(ReportConfig message, JSONObject jsonResponse)
	{
		if(jsonResponse != null)
		{
			if(jsonResponse.has("config"))
			{
				try
				{
					long configVersion = jsonResponse.getLong("config");
					notifyConfigChanged(message.listener, configVersion);
				}
				catch (Exception e)
				{
					TMCoreMediator.reportException(e);
				}
			}
			if(jsonResponse.has("taskdef"))
			{
				try
				{
					long taskDefinitionVersion = jsonResponse.getLong("taskdef");
					notifyTaskDefChanged(message.listener, taskDefinitionVersion);
				}
				catch (Exception e)
				{
					TMCoreMediator.reportException(e);
				}
			}
		}
	}

	/**
	 * Sends a message to the server hosts and handles the server's response.
	 * Note that this method performs an I/O operation and needs to block while polling for the
	 * server's response so should not be run on the UI thread.
	 *
	 * @param message ReportConfig
	 * @param connectTimestamp Current system timestamp
	 * @param txPrefs transmission counters, may be null
	 * @param isRetry if the message has already been tried to be transmitted; a header is then
	 * prepended to the message
	 */
	private boolean sendSingleMessage(ReportConfig message, Date connectTimestamp,
					   TxCounters txPrefs, boolean isRetry) {
		boolean isSuccess = false;
		try 
		{
			String[] serverPostUrls = NetworkSender.getServerUrls(message.serviceCode);

			// Code 103 messages get no session id, no header and leave the counters untouched.
			boolean pushupSessionId = message.messageCode != 103;
			boolean postHeader =  message.messageCode != 103;
			boolean updateCounters = message.messageCode != 103;
			
			// start with message
			String msgClear;
			if (message.payload == null)
			{
				// A null payload is sent as the text "null".
				msgClear = "null";
			}
			else
			{
				msgClear = message.payload;
			}
			
			if (pushupSessionId && isRetry)
			{
				msgClear = ReportBuilder.buildDeviceHeader(true, connectTimestamp) + msgClear;
			}

			String msgClearAndEncoded = MessageEncoder.encode(msgClear, 
					true, postHeader, pushupSessionId, txPrefs, message.counters, message.messageType);
			
			Logger.logVerbose("RO.ServerHelper","=> L-plain=" + ((message.payload==null)?"null":message.payload.length()) + ", L-enc=" + (msgClearAndEncoded.length()) + " (characters)");
			String transportError = "";
			
			ServerResult serverResult = new ServerResult();

			// Hosts are tried in order until one acknowledges; the result object is reused so each
			// host replaces the previous host and error.
			for (String addr : serverPostUrls)
			{
				try
				{
					serverResult.setHost(addr);
					notifySent(message.listener, serverResult);
					
					Logger.logInfo("RO.ServerHelper", "TransmitThread: Send message (" + message.messageCode + ") to host: " + addr);
					transportError = "";
					
					byte[] response = null;
					try
					{
						// An IOException leaves the response null and its message in
						// transportError, which makes the attempt fail below.
						response = NetworkSender.postRequest(addr + "PostPlain", msgClearAndEncoded, message.timeoutMs);
					}
					catch (IOException e)
					{
						transportError = e.getMessage();
						TMCoreMediator.reportException(e);
					}
					
					String msg = "";
					
					if (response != null)
					{
						msg = new String(response);
					}
					
					msg = DataCodec.decode(msg);
	
					JSONObject jsonResponse = null;
					if(msg != null && msg.length() > 0)
					{
						jsonResponse = new JSONObject(msg);
					}				
					
					int ackStatus = -1;
					int ackLength = -1;
	
					// extract acknowledgement fields from JSON message response only if it can be parsed
					if (jsonResponse != null)
					{
						ackStatus = jsonResponse.optInt("status", -1);
						// length of the data received
						ackLength = jsonResponse.optInt("length", -1);
					}
	
					// Success needs status 10 or 100, no transport error and a length field
					// present in the reply.
					isSuccess = (10 == ackStatus || 100 == ackStatus) && transportError.length() == 0 && ackLength > -1;
					
					if (isSuccess)
					{
						serverResult.setResponse(jsonResponse);
						notifyAcknowledged(message.listener, serverResult);
						// Evaluate if any actions are requested from the server
						applyServerCommands(message, jsonResponse);
						break;
					}

					serverResult.setError(transportError);
					notifyFailed(message.listener, serverResult);
				}
				catch (Exception e)
				{
					Logger.logError("RO.ServerHelper", "Exception in sendSingleMessage()" + e.getMessage());
					TMCoreMediator.reportException(e);
					serverResult.setError("caught " + e.getClass().getSimpleName() + " exception");
					notifyFailed(message.listener, serverResult);
				}
			}

			if(updateCounters && txPrefs != null)
			{
				if(isSuccess)
				{
					if(postHeader)
					{
						// A successful send with a header resets the statistics, since they were
						// sent along with it.
						txPrefs.sentCount = 1;
						txPrefs.failedCount = 0;
						txPrefs.droppedCount = 0;
					}
					else
					{
						txPrefs.sentCount++;
					}
				}
				else
				{
					txPrefs.failedCount++;
					// Counts a drop when this failure used up the third attempt, matching the
					// deletion in sendStoredMessages.
					if ((message.counters & 0xFF ) >= 3)
					{
						txPrefs.droppedCount++;
					}	
				}
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
		synchronized(listenerLock)
		{
			// The listener is notified for one send only, so retries or stored resends do not
			// report to it again.
			message.listener = null;
		}
		return isSuccess;
	}
	
	private void notifySent(ReportListener listener, ServerResult result)
	{
		// Callbacks run under listenerLock so the listener cannot be cleared while it is being
		// notified.
		synchronized(listenerLock)
		{
			if(listener != null)
			{
				listener.onTransmissionStart(result);
			}
			if(!NetworkSender.listeners.isEmpty())
			{
				for(ReportListener obsr : NetworkSender.listeners)
				{
					obsr.onTransmissionStart(result);
				}
			}
		}
	}
	private void notifyAcknowledged(ReportListener listener, ServerResult result)
	{
		synchronized(listenerLock)
		{
			if(listener != null)
			{
				listener.onTransmissionSuccess(result);
			}
			if(!NetworkSender.listeners.isEmpty())
			{
				for(ReportListener obsr : NetworkSender.listeners)
				{
					obsr.onTransmissionSuccess(result);
				}
			}
		}
		
	}
	private void notifyConfigChanged(ReportListener listener, long configVersion)
	{
		synchronized(listenerLock)
		{
			if(listener != null)
			{
				listener.onConfigReceived(configVersion);
			}
			if(!NetworkSender.listeners.isEmpty())
			{
				for(ReportListener obsr : NetworkSender.listeners)
				{
					obsr.onConfigReceived(configVersion);
				}
			}
		}
		
	}
	private void notifyTaskDefChanged(ReportListener listener, long taskDefVersion)
	{
		synchronized(listenerLock)
		{
			if(listener != null)
			{
				listener.onTaskDefReceived(taskDefVersion);
			}
			if(!NetworkSender.listeners.isEmpty())
			{
				for(ReportListener obsr : NetworkSender.listeners)
				{
					obsr.onTaskDefReceived(taskDefVersion);
				}
			}
		}
		
	}
	private void notifyFailed(ReportListener listener, ServerResult result)
	{
		synchronized(listenerLock)
		{
			if(listener != null)
			{
				listener.onTransmissionFailed(result);
			}
			if(!NetworkSender.listeners.isEmpty())
			{
				for(ReportListener obsr : NetworkSender.listeners)
				{
					obsr.onTransmissionFailed(result);
				}
			}
		}
		
	}
}
