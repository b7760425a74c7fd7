/*
 * Holds a push-delivered event that is either a notification or a questionnaire, with its display
 * texts, content, tone flag and action, and lets it travel between Android components as a
 * Parcelable. The notification getters hide their fields unless the type is NOTIFICATION,
 * returning an empty string, false or null instead. For a questionnaire, sendEventToServer checks
 * the configuration, requires the content to be JSON with a "qnn" key, then wraps the Base64
 * content in a ticket and submits it. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.ixvoza.netperform.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.tm.config.TMCoreMediator;
import com.tm.task.TaskAction;

import org.json.JSONObject;

public class NetPerformEvent implements Parcelable
{
	/**
	 * Decides which getters expose their fields and whether sendEventToServer submits anything.
	 */
	public enum Type
	{
		NOTIFICATION,
		QUESTIONNAIRE
	}

	private String notificationTickerText;
	private String notificationTitle;
	private String notificationSummary;
	private String eventContent;
	private Type type;
	private boolean notificationToneEnabled;
	private TaskAction notificationActionDescription;

	public NetPerformEvent()
	{
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	/**
	 * Gives "" rather than the stored text for any other type, including an unset (null) type.
	 */
	public String getNotificationTickerText()
	{
		return this.type == Type.NOTIFICATION ? notificationTickerText : "";
	}

	public void setNotificationTickerText(String notificationTickerText)
	{
		this.notificationTickerText = notificationTickerText;
	}

	public String getNotificationTitle()
	{
		return this.type == Type.NOTIFICATION ? notificationTitle : "";
	}

	public void setNotificationTitle(String notificationTitle)
	{
		this.notificationTitle = notificationTitle;
	}

	public String getNotificationSummary()
	{
		return this.type == Type.NOTIFICATION ? notificationSummary : "";
	}

	public void setNotificationSummary(String notificationSummary)
	{
		this.notificationSummary = notificationSummary;
	}

	/**
	 * eventContent also carries the questionnaire payload, which this getter hides for
	 * QUESTIONNAIRE events, so sendEventToServer reads the field directly.
	 */
	public String getEventContent()
	{
		return this.type == Type.NOTIFICATION ? eventContent : "";
	}

	public void setEventContent(String notificationDetail)
	{
		this.eventContent = notificationDetail;
	}

	public boolean isNotificationToneEnabled()
	{
		return this.type == Type.NOTIFICATION && notificationToneEnabled;
	}

	public void setNotificationToneEnabled(boolean notificationToneEnabled)
	{
		this.notificationToneEnabled = notificationToneEnabled;
	}

	public TaskAction getNotificationActionDescription()
	{
		return this.type == Type.NOTIFICATION ? notificationActionDescription : null;
	}

	public void setNotificationActionDescription(TaskAction notificationActionDescription)
	{
		this.notificationActionDescription = notificationActionDescription;
	}

	public void sendEventToServer()
	{
		// The configuration null check must stay first because getConfiguration is called a second
		// time for isQuestionnaireEnabled; a null or non-JSON eventContent fails the payload
		// check, so nothing is submitted.
		if (TMCoreMediator.getConfiguration() != null && TMCoreMediator.getConfiguration().isQuestionnaireEnabled() && this.getType() == Type.QUESTIONNAIRE && isQuestionnairePayload(this.eventContent))
		{
			StringBuilder report = new StringBuilder("QuestionaireTickets{");
			// getBytes uses the platform default charset, and NO_WRAP keeps the Base64 text on a
			// single line between the braces.
			report.append(new String(Base64.encode(this.eventContent.getBytes(), Base64.NO_WRAP)));
			report.append("}");
			TMCoreMediator.getInstance().submitTicket(report);
		}
	}

	/**
	 * Any parse failure, null input included, yields false instead of an exception.
	 */
	private boolean isQuestionnairePayload(String payload)
	{
		try {
			JSONObject json = new JSONObject(payload);
			return json.has("qnn");
		}
		catch (Exception e) {
		}
		return false;
	}

	public static final Parcelable.Creator<NetPerformEvent> CREATOR = new Parcelable.Creator<NetPerformEvent>()
	{
		public NetPerformEvent createFromParcel(Parcel in)
		{
			return new NetPerformEvent(in);
		}

		public NetPerformEvent[] newArray(int size)
		{
			return new NetPerformEvent[size];
		}
	};

	/**
	 * Each read must mirror writeToParcel's order; swapping two reads would put values into the
	 * wrong fields.
	 */
	public NetPerformEvent(Parcel in)
	{
		notificationTickerText = in.readString();
		notificationTitle = in.readString();
		notificationSummary = in.readString();
		eventContent = in.readString();
		// writeValue and readValue carry the enum as a Serializable, so a null type survives the
		// round trip.
		type = (Type) in.readValue(Type.class.getClassLoader());
		// The boolean travels as a byte, 1 for true and 0 for false.
		notificationToneEnabled = in.readByte() != 0;
		notificationActionDescription = in.readParcelable(TaskAction.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(notificationTickerText);
		dest.writeString(notificationTitle);
		dest.writeString(notificationSummary);
		dest.writeString(eventContent);
		dest.writeValue(type);
		dest.writeByte((byte) (notificationToneEnabled ? 1 : 0));
		dest.writeParcelable(notificationActionDescription, flags);

	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
