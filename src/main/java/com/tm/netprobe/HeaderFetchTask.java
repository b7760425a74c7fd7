/*
 * Requests a URL on a background thread and records the resolved remote IP plus any of three fixed
 * response headers as a braced text record in fieldBuffer; onPostExecute then appends that record
 * to the StringBuilder passed in, so the caller's buffer changes only after the task completes.
 */
package com.tm.netprobe;

import android.os.AsyncTask;

import com.tm.common.DataCodec;
import com.tm.config.TMCoreMediator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HeaderFetchTask extends AsyncTask {
	
	private final List<String> headerNames = new ArrayList<String>();
	private StringBuilder fieldBuffer = null;
	private StringBuilder output = null;
	private String urlString;
	private HttpURLConnection connection = null;
	private InputStream stream = null;
	
	public HeaderFetchTask(String testURL, StringBuilder buf) {
		headerNames.add("X-CDN-Pop");
		headerNames.add("X-CDN-Pop-IP");
		headerNames.add("X-CF1");
		this.urlString = testURL;
		this.output = buf;
	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		fieldBuffer = new StringBuilder(1024);
		// The closing brace is appended after the finally block, so even a failed request leaves a
		// complete hfields{...} record, possibly empty.
		fieldBuffer.append("hfields{");
		try {
			
			URL url = new URL(urlString);
			
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(2000);
			connection.setRequestMethod("GET");
			
			connection.connect();
			
			stream = connection.getInputStream();
			
			// Resolves the host again, apart from the connection; a failed lookup yields an empty
			// string, giving rmIp{}.
			String remoteIp = PingUtils.resolveHostAddress(url);
			
			fieldBuffer.append("rmIp").append("{").append(remoteIp).append("}");
			
			for (String tmpFieldName : headerNames) {
				String tmpValue = connection.getHeaderField(tmpFieldName);
				// Missing or empty headers are left out entirely.
				if (tmpValue != null && tmpValue.length() > 0) {
					fieldBuffer.append(tmpFieldName).append("{").append(tmpValue).append("}");
				}
				
			}
			
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		} finally {
			if (connection != null) {
				try {
					DataCodec.closeQuietly(stream);
					
					connection.disconnect();
					
					connection = null;
				} catch (Exception e) {
					TMCoreMediator.reportException(e);
				}
			}
		}
		fieldBuffer.append("}");
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (output != null && fieldBuffer != null) {
			output.append(fieldBuffer.toString());
		}
	}

}
