package com.tm.report;

import android.util.Base64;

import com.tm.common.DataCodec;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.TxCounters;

import java.nio.charset.StandardCharsets;

/**
 * Wire format of the messages: the UTF-8 text of the message, gzip-compressed or not, in Base64
 * (no line breaks). The text starts with the transmission header records, written like the records
 * of the report:
 * <ul>
 * <li>tx{c{counters as hex}t{message type code}s{sent}f{failed}d{dropped}}, when a header is
 * posted; s, f and d (the transmission statistics) only when counters are kept,</li>
 * <li>sid{user id}, when the session id is pushed up.</li>
 * </ul>
 * DataCodec.decode turns the wire format back into the text.
 */
class MessageEncoder
{
	static String encode(String clear, boolean compress, boolean postHeader, boolean pushupSessionId,
			TxCounters txCounters, int counters, ReportConfig.MessageType messageType)
	{
		StringBuilder text = new StringBuilder();
		if (postHeader)
		{
			text.append("tx{c{").append(Integer.toHexString(counters)).append("}");
			text.append("t{").append(messageType.getCode()).append("}");
			if (txCounters != null)
			{
				text.append("s{").append(txCounters.sentCount).append("}");
				text.append("f{").append(txCounters.failedCount).append("}");
				text.append("d{").append(txCounters.droppedCount).append("}");
			}
			text.append("}");
		}
		if (pushupSessionId)
		{
			text.append("sid{").append(AppPrefs.getRandomId2()).append("}");
		}
		text.append(clear);
		byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
		if (compress)
		{
			data = DataCodec.gzipCompress(data);
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * The payload as it is stored in the database: compressed, without header.
	 */
	static String encodeForStorage(String clear)
	{
		return encode(clear, true, false, false, null, 0, null);
	}

	static String decodeFromStorage(String stored)
	{
		return DataCodec.decode(stored);
	}
}
