package com.tm.autotest;

import org.json.JSONObject;

import com.tm.common.PropertyBag;
import com.tm.config.TMCoreMediator;

/**
 * Configuration parameters for the auto data task runs
 */
public class DataConfig extends PropertyBag {

	/**
	 * Shared empty default, so a missing exclusion key yields a zero-length array rather than
	 * null.
	 */
	private static final String[]	EMPTY_EXCLUSIONS	= new String[ 0 ];

	/**
	 * Data Connection Type
	 * 
	 */
	public enum ConnectionType {

		/**
		 * The codes equal the ordinals, which matters because the setter stores the ordinal while
		 * toJson writes the code.
		 */
		MOBILE( 0 ), WIFI( 1 ), ALL( 2 );

		private final int code;

		ConnectionType( int code ) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * ALL (2) is the default when no connection type has been stored.
	 */
	private static final int	DEFAULT_CONN_TYPE	= ConnectionType.ALL.getCode();

	DataConfig() {
		super();
	}

	/**
	 * Sets the connection type
	 * 
	 * @param connType
	 */
	public void setConnType(ConnectionType connType) {
		put( "core.auto.data.conn.type", connType.ordinal() );
	}

	/**
	 * Gets the connection type
	 */
	public ConnectionType getConnType() {

		int idx = getInt( "core.auto.data.conn.type", DEFAULT_CONN_TYPE );
		// A stored value outside 0..2 throws ArrayIndexOutOfBoundsException.
		return ConnectionType.values()[ idx ];

	}

	/**
	 * Sets the attribute minimum battery level
	 * 
	 * @param batteryLimit
	 */
	public void setBatteryLimit(int batteryLimit) {
		put( "core.data.battlimit", batteryLimit );
	}

	/**
	 * Gets the battery limit allowed to start the test
	 */
	public int getBatteryLimit() {

		return getInt( "core.data.battlimit", -1 );
	}

	/**
	 * Sets the data timeout (in seconds )
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {

		put( "core.auto.data.timeout", timeout );
	}

	/**
	 * Gets the data transfer timeout in seconds
	 */
	public int getTimeout() {
		return getInt( "core.auto.data.timeout", -1 );
	}

	/**
	 * Sets the rat subtype to get the data
	 * 
	 * @param subtype
	 */
	public void setRatSubtype(int subtype) {

		put( "core.auto.data.conn.rat.subtype", subtype );
	}

	/**
	 * Gets the Rat subtype right to get the data
	 */
	public int getRatSubtype() {
		return getInt( "core.auto.data.conn.rat.subtype", -1 );
	}

	/**
	 * sets the rat type rigth to get the data
	 * 
	 * @param family
	 */
	public void setRatFamily(int family) {
		put( "core.auto.data.conn.rat.familiy", family );
	}

	/**
	 * Gets the rat type right to get the data
	 */
	public int getRatFamily() {
		return getInt( "core.auto.data.conn.rat.familiy", -1 );
	}

	/**
	 * Sets the transfer delay to run the test
	 * 
	 * @param delay
	 */
	public void setTransDelay(long delay) {

		put( "core.auto.data.conn.trans.delay", delay );
	}

	/**
	 * gets the transfer delay
	 */
	public long getTransDelay() {
		return getLong( "core.auto.data.conn.trans.delay", -1L );
	}

	/**
	 * sets the list of rats with no transfer rights
	 * 
	 * @param arr
	 */
	public void setExclusions(int[] arr) {

		// A null array leaves the stored exclusions unchanged; an empty array stores an empty
		// list.
		if (arr != null) {
			String[] strArr = new String[ arr.length ];

			if (arr.length > 0) {

				for (int i = 0; i < arr.length; i++) {
					strArr[ i ] = String.valueOf( arr[ i ] );
				}
			}

			put( "core.auto.data.rat.excl", strArr );
		}

	}

	/**
	 * gets the rat exclussion array
	 */
	public int[] getExclusions() {

		String[] strArr = getStringArray( "core.auto.data.rat.excl", EMPTY_EXCLUSIONS );
		int[] retArr = new int[ strArr.length ];

		if (strArr.length > 0) {

			for (int i = 0; i < strArr.length; i++) {
				// Each stored entry must parse as an integer, otherwise NumberFormatException is
				// thrown.
				retArr[ i ] = Integer.valueOf( strArr[ i ] );
			}
		}

		return retArr;
	}

	/**
	 * Parses the exclusions string values format should be separated by pipes
	 * 
	 * @param exclusions
	 */
	private void parseExclusions(String exclusions) {

		if (exclusions.length() > 0) {

			// The input is pipe separated, for example "3|13" becomes {3, 13}; an empty or
			// non-numeric entry throws, and loadFromJson reports that exception.
			String[] arr = exclusions.split( "\\|" );

			if (arr.length > 0) {

				int[] retArr = new int[ arr.length ];

				for (int i = 0; i < arr.length; i++) {
					retArr[ i ] = Integer.valueOf( arr[ i ] );
				}

				setExclusions( retArr );

			}
		}
	}

	/**
	 * Returns the exclusions values as a strin separated by |
	 */
	private String exclusionsToString() {

		String str = "";
		int[] arr = getExclusions();

		// This produces the same pipe format that parseExclusions reads back, so toJson and
		// loadFromJson round-trip.
		if (arr.length > 0) {

			for (int i = 0; i < arr.length; i++) {

				if (i == 0) {
					str += String.valueOf( arr[ i ] );
				} else {
					str += "|" + String.valueOf( arr[ i ] );
				}

			}

		}

		return str;

	}

	/**
	 * Loads the data from a json object
	 * 
	 * @param rootObj
	 */
	public void loadFromJson(JSONObject rootObj) {

		try {

			if (rootObj != null && rootObj.length() > 0) {
				// Only keys that are present are applied, so absent keys keep their current
				// values.
				if (rootObj.has( "core.auto.data.conn.type" )) {

					int connVal = rootObj.optInt( "core.auto.data.conn.type", DEFAULT_CONN_TYPE );
					// An out-of-range value throws here, is caught below, and skips every key
					// after it.
					setConnType( ConnectionType.values()[ connVal ] );
				}

				if (rootObj.has( "core.auto.data.timeout" )) {
					setTimeout( rootObj.optInt( "core.auto.data.timeout", -1 ) );
				}

				if (rootObj.has( "core.auto.data.conn.rat.subtype" )) {

					setRatSubtype( rootObj.optInt( "core.auto.data.conn.rat.subtype", -1 ) );
				}

				if (rootObj.has( "core.auto.data.conn.rat.familiy" )) {

					setRatFamily( rootObj.optInt( "core.auto.data.conn.rat.familiy", -1 ) );
				}

				if (rootObj.has( "core.auto.data.conn.trans.delay" )) {

					setTransDelay( rootObj.optLong( "core.auto.data.conn.trans.delay", -1 ) );
				}

				if (rootObj.has( "core.data.battlimit" )) {
					setBatteryLimit( rootObj.optInt( "core.data.battlimit", -1 ) );
				}

				if (rootObj.has( "core.auto.data.rat.excl" )) {

					parseExclusions( rootObj.optString( "core.auto.data.rat.excl" ) );
				}

			}
		} catch (Exception e) {
			TMCoreMediator.reportException( e );
		}

	}

	/**
	 * Gets the internal configuration as a json object
	 */
	JSONObject toJson() {

		JSONObject jObj = new JSONObject();

		try {

			// The stored ordinal is written back out as the code; the two agree while the codes
			// match the ordinals.
			jObj.put( "core.auto.data.conn.type", this.getConnType().getCode() );
			jObj.put( "core.auto.data.timeout", getTimeout() );
			jObj.put( "core.auto.data.conn.rat.subtype", getRatSubtype() );
			jObj.put( "core.auto.data.conn.rat.familiy", getRatFamily() );
			jObj.put( "core.auto.data.conn.trans.delay", getTransDelay() );
			jObj.put( "core.data.battlimit", getBatteryLimit() );
			jObj.put( "core.auto.data.rat.excl", exclusionsToString() );

		} catch (Exception e) {
			TMCoreMediator.reportException( e );
		}

		return jObj;
	}

	/**
	 * Appends the configuration to the given builder
	 * 
	 * @param sb
	 */
	public void appendTo(StringBuilder sb) {

		sb.append( "dataCfg{" );
		sb.append( "ct{" ).append( getConnType().getCode() ).append( "}" );
		sb.append( "cto{" ).append( getTimeout() ).append( "}" );
		sb.append( "sub{" ).append( getRatSubtype() ).append( "}" );
		sb.append( "fam{" ).append( getRatFamily() ).append( "}" );
		sb.append( "del{" ).append( getTransDelay() ).append( "}" );
		sb.append( "bl{" ).append( getBatteryLimit() ).append( "}" );
		sb.append( "excl{" ).append( exclusionsToString() ).append( "}" );
		sb.append( "}" );

	}

}
