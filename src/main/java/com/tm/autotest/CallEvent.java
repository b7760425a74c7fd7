/*
 * Records one timestamped call-test event with an optional value and the call ticket it belongs
 * to, and renders it in toString as a JSON array of single-key objects: version, epoch time,
 * formatted time, event name, optional value and the call id. A JSON error is passed to
 * TMCoreMediator.reportException and toString then returns an empty string.
 */
package com.tm.autotest;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.config.TMCoreMediator;

public class CallEvent {

	private SimpleDateFormat	dateFormat	= new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,SSS" );
	private long				timestamp	= 0;
	private EventType			type		= EventType.UNDEFINED;
	private String				value;
	private CallTicket			call;
	
	
	public CallEvent( EventType eventType, long eTimestamp, String eValue, CallTicket call ) {
		
		this.timestamp = eTimestamp;
		this.type = eventType;
		this.value = eValue;
		this.call = call;
		
	}
	
	public CallEvent( EventType eventType, long eTimestamp, CallTicket call ) {
		
		this.timestamp = eTimestamp;
		this.type = eventType;
		this.value = null;
		this.call = call;
		
	}

	@Override
	public String toString() {
		
		String retString = "";
		
		try {
			JSONArray jArr = new JSONArray();
			jArr.put( new JSONObject().put("v", 1) );
			jArr.put( new JSONObject().put("t_epoch", String.valueOf( this.timestamp ) ) );
			// The long is boxed, and DateFormat treats a Number as epoch milliseconds.
			jArr.put( new JSONObject().put("t_human", this.dateFormat.format( this.timestamp ) ) );
			jArr.put( new JSONObject().put("event", this.type.toString() ) );
			// Null and empty values give the same output: the event_val entry is left out.
			if ( this.value != null ) {
				if ( this.value.length() > 0 ) {
					jArr.put( new JSONObject().put("event_val", this.value ) );
				}
			}
			
			if ( this.call != null ) {
				jArr.put( new JSONObject().put("call_id", this.call.taskInit ) );
			} else {
				// Without a ticket, call_id is the string "-1".
				jArr.put( new JSONObject().put("call_id", "-1" ) );
			}
			
			retString = jArr.toString();
			
		} catch ( JSONException e ) {
			TMCoreMediator.reportException( e );
		}
		
		return retString;
	}

	public enum EventType { 
		CALL_STATE_CHANGED,  CALL_RIL_ALERT, CALL_RIL_CONNECT, APC_INVOKE_CALL_START, APC_INVOKE_CALL_END,
		UNDEFINED 
	}

}
