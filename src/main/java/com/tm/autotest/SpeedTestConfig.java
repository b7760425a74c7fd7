package com.tm.autotest;

import org.json.JSONObject;

import com.tm.config.TMCoreMediator;
import com.tm.speedtest.TestConfig;

/**
 * Configuration for an automatic speed test , it extends TestConfig since it
 * has more options.
 */
public class SpeedTestConfig extends TestConfig {

	/**
	 * 
	 * ctor loading the initial value
	 * 
	 * @param rootObj
	 */
	public SpeedTestConfig(JSONObject rootObj) {
		// The values are loaded after the base constructor has set its defaults, so JSON values
		// override them.
		super();
		loadFromJson( rootObj );
	}

	/**
	 * 
	 * default ctor
	 */
	public SpeedTestConfig() {
		super();
	}

	/**
	 * gets the battery level below which the tests will not be run
	 */
	public int getBatteryLimit() {

		return getInt( "core.st.auto.battlimit", -1 );

	}

	/**
	 * sets the battery level below which the test wont be run
	 * 
	 * @param value
	 */
	public void setBatteryLimit(int value) {

		put( "core.st.auto.battlimit", value );
	}

	/**
	 * loads the configuration from a JSONObject
	 */
	@Override
	public void loadFromJson(JSONObject rootObj) {

		super.loadFromJson( rootObj );

		// rootObj must not be null, because has() is called on it after the base class has loaded
		// it.
		if (rootObj.has( "core.st.auto.battlimit" )) {
			setBatteryLimit( rootObj.optInt( "core.st.auto.battlimit", -1 ) );
		}
	}

	/**
	 * Converts the speed test configuration to JSONObject
	 */
	@Override
	public JSONObject toJson() {

		// The battery limit is added to whatever the base class serialised; if the base returns
		// null, null is returned unchanged.
		JSONObject jObj = super.toJson();

		if (jObj != null) {

			try {
				jObj.put( "core.st.auto.battlimit", getBatteryLimit() );
			} catch (Exception e) {
				TMCoreMediator.reportException( e );
			}
		}

		return jObj;
	}

	/**
	 * Appends the configuration to the given builder
	 * 
	 * @param sb
	 */
	public void appendTo(StringBuilder sb) {

		sb.append( "stCfg{" );
		sb.append( "bl{" ).append( getBatteryLimit() ).append( "}" );
		sb.append( "vUrl{" ).append( getVideoUrl() ).append( "}" );
		sb.append( "ulMin{" ).append( getUploadMin() ).append( "}" );
		sb.append( "pingMin{" ).append( getPingMin() ).append( "}" );
		sb.append( "webMin{" ).append( getWebMin() ).append( "}" );
		sb.append( "videoMin{" ).append( getVideoMin() ).append( "}" );
		sb.append( "}" );
	}

	@Override
	public String getType() {
		// Identifies this configuration as the automatic variant of the base test configuration.
		return "automatic";
	}

}
