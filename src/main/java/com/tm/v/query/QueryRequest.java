/*
 * Holds the timings, sizes, status and error details of one network request and carries them
 * across process boundaries as a Parcelable. Setters return this so that calls can be chained.
 * Numeric fields start at -1 and strings start empty until they are set. CREATOR reaches the
 * private Parcel constructor, which must read in the same order that writeToParcel writes.
 */
package com.tm.v.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class QueryRequest implements Parcelable {
	private String summary = "";
	private int durationMs = -1;
	private int handshakeMs = -1;
	private int statusCode = -1;
	private int contentLength = -1;
	private int errorCode = -1;
	private int headerLength = -1;
	private int bytesRead = -1;
	private String errorMessage = "";
	private String userAgent = "";
	private String remoteIp = "";
	/**
	 * Starts as an empty list. Only setDnsServers can make it null, and a presence byte in the
	 * parcel carries that null across.
	 */
	private List<InetAddress> dnsServers = new ArrayList<InetAddress>(0);

	public QueryRequest() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. That order is
	 * headerLength, bytesRead, then errorCode, which differs from the declaration order. Any change
	 * must be made on both sides.
	 */
	private QueryRequest(Parcel source) {
		summary = source.readString();
		durationMs = source.readInt();
		handshakeMs = source.readInt();
		statusCode = source.readInt();
		contentLength = source.readInt();
		headerLength = source.readInt();
		bytesRead = source.readInt();
		errorCode = source.readInt();
		errorMessage = source.readString();
		userAgent = source.readString();
		remoteIp = source.readString();

		// Only a byte of exactly 1 rebuilds the list. Any other value, including the 0 written for
		// a null list, leaves dnsServers null.
		if (source.readByte() != 1) {
			dnsServers = null;
		} else {
			dnsServers = new ArrayList<InetAddress>();
			// The given class loader is used to resolve the classes of the list elements as they
			// are read back.
			source.readList(dnsServers, InetAddress.class.getClassLoader());
		}
	}

	public QueryRequest setSummary(String summary) {
		this.summary = summary;
		return this;
	}

	public QueryRequest setDurationMs(int durationMs) {
		this.durationMs = durationMs;
		return this;
	}

	public QueryRequest setHandshakeMs(int handshakeMs) {
		this.handshakeMs = handshakeMs;
		return this;
	}

	public QueryRequest setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	public QueryRequest setContentLength(int contentLength) {
		this.contentLength = contentLength;
		return this;
	}

	public QueryRequest setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
		return this;
	}

	public QueryRequest setBytesRead(int bytesRead) {
		this.bytesRead = bytesRead;
		return this;
	}

	public QueryRequest setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public QueryRequest setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
		return this;
	}

	public QueryRequest setDnsServers(List<InetAddress> dnsServers) {
		this.dnsServers = dnsServers;
		return this;
	}

	public String getSummary() {
		return summary;
	}

	public int getDurationMs() {
		return durationMs;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getContentLength() {
		return contentLength;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public List<InetAddress> getDnsServers() {
		return dnsServers;
	}

	public int getHandshakeMs() {
		return handshakeMs;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public int getBytesRead() {
		return bytesRead;
	}

	public QueryRequest setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	/**
	 * Writes the same errorMessage field as setErrorMessage, so whichever of the two is called
	 * later wins.
	 */
	public QueryRequest setDescription2(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(summary);
		dest.writeInt(durationMs);
		dest.writeInt(handshakeMs);
		dest.writeInt(statusCode);
		dest.writeInt(contentLength);
		dest.writeInt(headerLength);
		dest.writeInt(bytesRead);
		dest.writeInt(errorCode);
		dest.writeString(errorMessage);
		dest.writeString(userAgent);
		dest.writeString(remoteIp);

		// The presence byte before the list lets the reader tell a null list apart from an empty
		// one.
		if (dnsServers == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(dnsServers);
		}
	}

	/**
	 * newArray only allocates, and its slots stay null until they are filled with results of
	 * createFromParcel.
	 */
	public static final Parcelable.Creator<QueryRequest> CREATOR = new Parcelable.Creator<QueryRequest>() {
		@Override
		public QueryRequest createFromParcel(Parcel source) {
			return (new QueryRequest(source));
		}

		@Override
		public QueryRequest[] newArray(int size) {
			return (new QueryRequest[size]);
		}
	};
}
