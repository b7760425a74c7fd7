package com.tm.netprobe;

import com.tm.config.TMCoreMediator;
import com.tm.v.query.QueryResultBuilder;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

public class PingUtils {
	
	private static String testFilePath = "/testfolder/smallfile.gif";
	
	/**
	 * Parse ping result.
	 * 
	 * @param plainResult plain ping result
	 * @param host tested host
	 * @param errorCode error code of the ping, 0 when it ran
	 * @param status status message of the result
	 * @return query results builder
	 */
	public static QueryResultBuilder parsePingResult(String plainResult, String host, int errorCode, String status) {
		QueryResultBuilder builder = new QueryResultBuilder();
		
		builder.setErrorCode(errorCode).setStatus(status).setOutput(plainResult == null ? "" : plainResult).setHost(host == null ? "" : host);
		
		if (plainResult == null || plainResult.length() == 0) {
			// Code 506 marks an empty ping result.
			builder.setErrorCode(506).setStatus("Invalid ping response");
			return builder;
		}
		// Reads the summary line after the "---" statistics header, taking the text between " = "
		// and the next space, e.g. "1.2/3.4/5.6/0.7" becomes four values.
		int firstIndex = plainResult.indexOf("---");
		
		if (firstIndex > 0) {
			firstIndex = plainResult.indexOf(" = ");
		}
		if (firstIndex > 0) {
			firstIndex += 3;
		}
		int secondIndex = plainResult.indexOf(" ", firstIndex);
		if (firstIndex > 0 && secondIndex > firstIndex) {
			String newResult = plainResult.substring(firstIndex, secondIndex);
			String[] res = newResult.split("/");
			// The four values fill the min RTT, latency, max RTT and jitter fields in that order;
			// any other count leaves them unset.
			if (res != null && res.length == 4) {
				try {
					builder.setMinRtt(Double.parseDouble(res[0]))
					.setLatency(Double.parseDouble(res[1]))
					.setMaxRtt(Double.parseDouble(res[2]))
					.setJitter(Double.parseDouble(res[3]));
				} catch (Exception e) {
					builder.setErrorCode(506).setStatus("Can not parse ping values");
				}
			}
		}
		return builder;
	}

	/**
	 * Get average ping from the result.
	 * 
	 * @param result query result
	 * @return average ping value - 0 when failed
	 */
	public static double getPingValue(QueryResultBuilder result) {
		double pingvalue = parseAverageRtt(result.getOutput());
		return pingvalue;
	}
	
	/**
	 * Collects up to five "time=...ms" values; only with exactly five does it average the three
	 * smallest and truncate to a whole number, e.g. 10,12,11,50,13 gives (10+11+12)/3 = 11.
	 * Otherwise returns 0.
	 */
	private static double parseAverageRtt(String val) {
		double result = 0.0;
		if (val == null || val.length() == 0) {
			return result;
		}
		String value = val;
		double values[] = new double[5];
		int length = value.length();
		int timeIndex = value.indexOf("time=", 0);
		int timeEndIndex = value.indexOf("ms", timeIndex);
		int count = 0;
		while (timeIndex > 0 && timeEndIndex > timeIndex && timeEndIndex < length) {
			timeIndex = timeIndex + 5;
			if (timeEndIndex > timeIndex) {
				String intermediate = value.substring(timeIndex, timeEndIndex);
				if (count >= 0 && count < values.length) {
					try {
						double interVal = Double.parseDouble(intermediate.trim());
						// An unparsable value still counts, leaving 0 in its slot.
						values[count] = interVal;
					} catch (Exception e) {}
					count++;
				}
			}
			timeIndex = value.indexOf("time=", timeIndex);
			timeEndIndex = value.indexOf("ms", timeIndex);
		}
		if (count == 5) {
			Arrays.sort(values);
			int maxIndex = 3;
			for (int i = 0; i < maxIndex; i++) {
				result += values[i];
			}
			result = (int)(result/maxIndex);
		}
		return result;
	}
	
	/**
	 * Get remote IP address. Resolve hostname and get it's address.
	 * 
	 * @param url remote URL
	 * @return remote host address or empty string if could not resolve IP
	 */
	public static String resolveHostAddress(URL url) {
		try {
			String address = url.getHost();
			InetAddress netAddress = InetAddress.getByName(address);
			if (netAddress != null) {
				return netAddress.getHostAddress();
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return "";
	}
	
	/**
	 * Extract hostname from the url.
	 * 
	 * @param testURL test url to
	 * @return the hostname or the initial string on error while parsing 
	 */
	public static String extractHost(String testURL) {
		// Null input returns null; on parse failure the scheme is stripped by hand and everything
		// from the first slash on is cut.
		if (testURL == null) {
			return testURL;
		}
		testURL = testURL.trim();

		try {
			URL url = new URL(testURL);

			String host = url.getHost();

			if (host != null && host.length() > 0) {
				return host.trim();
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		
		// try manual parse the string

		try {
			String tmpstr = null;
			if (testURL.toLowerCase().startsWith("https://")) {
				tmpstr = testURL.substring(8);
			} else if (testURL.toLowerCase().startsWith("http://")) {
				tmpstr = testURL.substring(7);
			} else {
				tmpstr = testURL;
			}

			int slashIndex = tmpstr.indexOf("/");
			if (slashIndex > 0) {
				tmpstr = tmpstr.substring(0, slashIndex);
			}
			return tmpstr.trim();
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return testURL;
	}
	
	/**
	 * Add the test path to the url - testfolder/smallfile.gif
	 * 
	 * @param url the test url
	 * @return a URL with the test path part
	 */
	public static String appendTestPath(String url) {
		if (url != null) {
			// Adds the path only once, so repeated calls do not stack it.
			if (!url.contains(testFilePath)) {
				StringBuilder builder = new StringBuilder();
				builder.append(url).append(testFilePath);
				return builder.toString();
			} else {
				return url;
			}
		} else {
			return "";
		}
	}

}
