package com.tm.v.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable request settings. The numeric fields start at -1 and the strings start empty until a
 * setter changes them.
 */
public class QueryRequest implements Parcelable {
	private String host = "";
	private int timeoutMs = -1;
	private int retryCount = -1;
	private int packetSize = -1;
	private int packetCount = -1;
	private int interval = -1;
	private int ttl = -1;
	private int hopLimit = -1;
	private String description = "";
	private String userAgent = "";
	private String protocol = "";
	private List<InetAddress> addresses = new ArrayList<InetAddress>(0);

	public QueryRequest() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. That order is ttl,
	 * hopLimit, then interval, which differs from the declaration order. Any change must be made
	 * on both sides.
	 */
	private QueryRequest(Parcel source) {
		host = source.readString();
		timeoutMs = source.readInt();
		retryCount = source.readInt();
		packetSize = source.readInt();
		packetCount = source.readInt();
		ttl = source.readInt();
		hopLimit = source.readInt();
		interval = source.readInt();
		description = source.readString();
		userAgent = source.readString();
		protocol = source.readString();

		// The flag byte tells whether the address list was null (0) or followed by its entries
		// (1). A null list stays null after the round trip.
		if (source.readByte() != 1) {
			addresses = null;
		} else {
			addresses = new ArrayList<InetAddress>();
			// The list is appended to a fresh ArrayList, so the restored list is never the same
			// object as the one written.
			source.readList(addresses, InetAddress.class.getClassLoader());
		}
	}

	public QueryRequest setHost(String host) {
		this.host = host;
		return this;
	}

	public QueryRequest setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
		return this;
	}

	public QueryRequest setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public QueryRequest setPacketSize(int packetSize) {
		this.packetSize = packetSize;
		return this;
	}

	public QueryRequest setPacketCount(int packetCount) {
		this.packetCount = packetCount;
		return this;
	}

	public QueryRequest setTtl(int ttl) {
		this.ttl = ttl;
		return this;
	}

	public QueryRequest setHopLimit(int hopLimit) {
		this.hopLimit = hopLimit;
		return this;
	}

	public QueryRequest setDescription(String description) {
		this.description = description;
		return this;
	}

	public QueryRequest setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public QueryRequest setAddresses(List<InetAddress> addresses) {
		this.addresses = addresses;
		return this;
	}

	public String getHost() {
		return host;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getPacketCount() {
		return packetCount;
	}

	public int getInterval() {
		return interval;
	}

	public String getDescription() {
		return description;
	}

	public String getProtocol() {
		return protocol;
	}

	public List<InetAddress> getAddresses() {
		return addresses;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getTtl() {
		return ttl;
	}

	public int getHopLimit() {
		return hopLimit;
	}

	public QueryRequest setInterval(int interval) {
		this.interval = interval;
		return this;
	}

	public QueryRequest setDescription2(String description) {
		this.description = description;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeInt(timeoutMs);
		dest.writeInt(retryCount);
		dest.writeInt(packetSize);
		dest.writeInt(packetCount);
		dest.writeInt(ttl);
		dest.writeInt(hopLimit);
		dest.writeInt(interval);
		dest.writeString(description);
		dest.writeString(userAgent);
		dest.writeString(protocol);

		// This flag byte lets the reader tell a null list from an empty one.
		if (addresses == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(addresses);
		}
	}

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
