package com.tm.report;

/**
 * A message to send, with the settings of its transmission. DataHelper stores and reads it in the
 * TxMessages table (id, dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) through the
 * setters and getters of those columns.
 */
public class ReportConfig implements Cloneable
{
	/**
	 * Service codes; they choose the servers of a message (NetworkSender.getServerUrls).
	 */
	static final int	SERVICE_INCIDENTS	= 26200;
	static final int	SERVICE_DEBUG		= 26100;

	/**
	 * The message text; null means "send the stored messages".
	 */
	String				payload;
	/**
	 * Api key in the top byte, sequence number in the next 16 bits, attempts in the low byte
	 */
	int					counters;
	/**
	 * Row id of a stored message
	 */
	int					id;
	ReportListener		listener;
	int					messageCode;
	MessageType			messageType			= MessageType.REPORT;
	int					serviceCode;
	/**
	 * Record put in front of the payload when no session header is forced
	 */
	String				sessionPrefix;
	/**
	 * Timeout of the request in ms; 0 or less for the default
	 */
	int					timeoutMs;
	boolean				forceSessionId		= true;
	boolean				storeOnFailure		= true;
	boolean				skipTransmission;
	long				timestamp;

	public ReportConfig()
	{
	}

	public ReportConfig(ReportListener listener)
	{
		this.listener = listener;
	}

	/**
	 * A copy to hand to a transmitter, which changes the message while sending it.
	 */
	ReportConfig copy()
	{
		try
		{
			return (ReportConfig) clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	public ReportConfig asIncidents()
	{
		messageType = MessageType.INCIDENTS;
		serviceCode = SERVICE_INCIDENTS;
		return this;
	}

	public ReportConfig asSpeedTest()
	{
		messageType = MessageType.SPEEDTEST;
		return this;
	}

	public ReportConfig asDebug()
	{
		serviceCode = SERVICE_DEBUG;
		return this;
	}

	/**
	 * Sets the row id (column id).
	 */
	public ReportConfig setId(int id)
	{
		this.id = id;
		return this;
	}

	public ReportConfig setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
		return this;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Sets the counters (column iTxFlags).
	 */
	public ReportConfig setCounters(int counters)
	{
		this.counters = counters;
		return this;
	}

	public int getCounters()
	{
		return counters;
	}

	/**
	 * Sets the service code (column iIdService).
	 */
	public ReportConfig setServiceCode(int serviceCode)
	{
		this.serviceCode = serviceCode;
		return this;
	}

	public int getServiceCode()
	{
		return serviceCode;
	}

	/**
	 * Sets the message text (column sMessageGzipped).
	 */
	public ReportConfig setPayload(String payload)
	{
		this.payload = payload;
		return this;
	}

	public String getPayload()
	{
		return payload;
	}

	/**
	 * Sets the message code (column iZone).
	 */
	public ReportConfig setMessageCode(int messageCode)
	{
		this.messageCode = messageCode;
		return this;
	}

	public int getMessageCode()
	{
		return messageCode;
	}

	public ReportConfig setType(MessageType messageType)
	{
		this.messageType = messageType;
		return this;
	}

	public ReportConfig setType(ReportType reportType)
	{
		this.messageType = reportType.messageType;
		return this;
	}

	public MessageType getType()
	{
		return messageType;
	}

	/**
	 * Sets the record that goes in front of the payload when no session header is forced.
	 */
	public ReportConfig setSessionPrefix(String sessionPrefix)
	{
		this.sessionPrefix = sessionPrefix;
		return this;
	}

	/**
	 * Whether the full session header goes in front of the payload (default true).
	 */
	public ReportConfig setForceSessionId(boolean forceSessionId)
	{
		this.forceSessionId = forceSessionId;
		return this;
	}

	/**
	 * Whether a message that is not sent is stored for a later transmission (default true).
	 */
	public ReportConfig setStoreOnFailure(boolean storeOnFailure)
	{
		this.storeOnFailure = storeOnFailure;
		return this;
	}

	/**
	 * Whether the message skips the transmission now and is only stored for the next one.
	 */
	public ReportConfig setSkipTransmission(boolean skipTransmission)
	{
		this.skipTransmission = skipTransmission;
		return this;
	}

	public ReportConfig setTimeoutSeconds(int seconds)
	{
		this.timeoutMs = seconds * 1000;
		return this;
	}

	/**
	 * Kind of a message, sent in its header and stored with it (column iType).
	 */
	public enum MessageType
	{
		REPORT, INCIDENTS, SPEEDTEST, AUTOSPEEDTEST, HEART_BEAT_ON, HEART_BEAT_ACTIVE, HEART_BEAT_OFF,
		ANONYMISATION_ON, ANONYMISATION_OFF, ANONYMISATION_UPDATE;

		public int getCode()
		{
			return ordinal();
		}

		/**
		 * @return the type of the code; REPORT for an unknown code (rows stored before iType existed
		 *         read as 0)
		 */
		public static MessageType fromCode(int code)
		{
			return code >= 0 && code < values().length ? values()[code] : REPORT;
		}
	}

	/**
	 * Kinds of speed test reports
	 */
	public enum ReportType
	{
		AUTOSPEEDTEST(MessageType.AUTOSPEEDTEST);

		private final MessageType messageType;

		ReportType(MessageType messageType)
		{
			this.messageType = messageType;
		}
	}
}
