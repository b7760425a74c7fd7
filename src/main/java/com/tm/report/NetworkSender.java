package com.tm.report;

import com.tm.common.FileStore;
import com.tm.config.CoreConfig;
import com.tm.config.TMCoreMediator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NetworkSender sends messages to the servers of the config and makes the HTTP requests of the SDK.
 * Messages are sent by a MessageTransmitter on a thread of their own.
 */
public class NetworkSender
{
	/**
	 * Timeout of connect and read when the caller gives none
	 */
	private static final int					DEFAULT_TIMEOUT_MS	= 30000;

	/**
	 * Listeners told about every transmission, besides the listener of the message
	 */
	static final CopyOnWriteArrayList<ReportListener>	listeners	= new CopyOnWriteArrayList<ReportListener>();

	/**
	 * A listener already added is not added again.
	 */
	public static void addListener(ReportListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	/**
	 * Sends a copy of the message on a new thread, so the caller may reuse its message. A message
	 * without payload sends the stored messages.
	 */
	public static void sendInBackground(ReportConfig message)
	{
		new Thread(new MessageTransmitter(message.copy())).start();
	}

	/**
	 * The URLs a message of the service is posted to ("PostPlain" is appended), in the order they are
	 * tried: the own server of incidents (core.lz.rtic01) and of debug messages such as the heartbeat
	 * (core.lz.rt01) first, then the report servers core.lz.01 and core.lz.02; each followed by the
	 * path of the message store service (core.url.service.store). Empty and repeated entries are left
	 * out.
	 */
	static String[] getServerUrls(int serviceCode)
	{
		List<String> urls = new ArrayList<String>();
		CoreConfig config = TMCoreMediator.getSettings();
		if (config != null)
		{
			String own = "";
			if (serviceCode == ReportConfig.SERVICE_INCIDENTS)
			{
				own = config.getLzRtic01();
			}
			else if (serviceCode == ReportConfig.SERVICE_DEBUG)
			{
				own = config.getLzRt01();
			}
			for (String host : new String[] { own, config.getLz01(), config.getLz02() })
			{
				String url = host + config.getServiceStoreUrl();
				if (host.length() > 0 && !urls.contains(url))
				{
					urls.add(url);
				}
			}
		}
		return urls.toArray(new String[urls.size()]);
	}

	/**
	 * Posts the body as UTF-8 text.
	 *
	 * @param timeoutMs connect and read timeout in ms, 0 or less for the default
	 * @return the response body
	 * @throws IOException when the request fails or the server answers with an error status
	 */
	public static byte[] postRequest(String url, String body, int timeoutMs) throws IOException
	{
		HttpURLConnection connection = open(url, timeoutMs);
		try
		{
			byte[] data = body.getBytes("UTF-8");
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			return FileStore.readStream(connection.getInputStream());
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Gets the URL with the query appended (the query starts with '?' or is empty).
	 *
	 * @param timeoutMs connect and read timeout in ms, 0 or less for the default
	 * @return the response body
	 * @throws IOException when the request fails or the server answers with an error status
	 */
	public static byte[] getRequest(String url, String query, int timeoutMs) throws IOException
	{
		HttpURLConnection connection = open(url + query, timeoutMs);
		try
		{
			return FileStore.readStream(connection.getInputStream());
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url, int timeoutMs) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return connection;
	}
}
