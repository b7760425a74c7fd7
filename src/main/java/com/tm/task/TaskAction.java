/*
 * Describes what a notification does when acted on: an ActionType plus its argument string, built
 * from JSON or rebuilt from a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, type first, then action.
 */
package com.tm.task;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.config.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAction implements Parcelable
{
	public enum ActionType
	{

		OPEN_URL( "url" ), OPEN_APP( "app" ), SEND_MAIL( "mail" ), NONE( "" );

		private String value;

		ActionType( String value )
			{
				this.value = value;
			}

		/**
		 * @param actionTypeStr
		 * @return the matching type, NONE if there is none
		 */
		public static ActionType parse( String actionTypeStr )
			{
				// Matching ignores case. Null or unmatched text yields NONE, and an empty string
				// also matches NONE's value.
				ActionType retType = NONE;

				if ( actionTypeStr != null )
					{
						for ( ActionType type : values() )
							{
								if ( actionTypeStr.equalsIgnoreCase( type.value ) )
									{
										retType = type;
										break;
									}
							}
					}

				return retType;
			}
	}

	public ActionType	type	= ActionType.NONE;
	public String		action	= "";

	/**
	 * @param in
	 */
	TaskAction( Parcel in )
		{
			// Reads in the order writeToParcel wrote, type first, then action.
			type = (ActionType) in.readValue( ActionType.class.getClassLoader() );
			action = in.readString();
		}

	/**
	 * @param actionJson
	 */
	TaskAction( JSONObject actionJson )
		{
			// A null object keeps the NONE and empty defaults; a JSONException keeps whatever was
			// set before it.
			if ( actionJson != null )
				{
					try
						{
							type = actionJson.has( "type" ) ? ActionType.parse( actionJson.getString( "type" ) ) : ActionType.NONE;
							action = actionJson.has( "action" ) ? ( actionJson.getString( "action" ) ) : "";
						}
					catch ( JSONException e )
						{
							TMCoreMediator.reportException( e );
						}
				}
		}
	
	@Override
	public int describeContents()
		{
			return 0;
		}

	@Override
	public void writeToParcel( Parcel dest, int flags )
		{
			// The enum goes through writeValue, which stores it as a Serializable.
			dest.writeValue( type );
			dest.writeString( action );
		}
	
	/**
	 * Parcelable needs this so the platform can recreate instances and arrays from a Parcel.
	 */
	public static final Creator< TaskAction > CREATOR = new Creator< TaskAction >()
	{
		public TaskAction createFromParcel( Parcel in )
			{
				return new TaskAction( in );
			}

		public TaskAction[] newArray( int size )
			{
				return new TaskAction[ size ];
			}
	};
	
}
