/*
 * Performs one raw HTTP/1.1 GET over a plain socket and times each phase: DNS lookup, TCP
 * handshake, request send, header read and parse, and body read. connect, sendRequest,
 * readResponseHeaders, parseResponseHeaders, readContent and disconnect must run in that order,
 * since each uses state set by the one before it: the socket streams, the buffered header,
 * headerLength and the parsed headers. Each phase logs start and end entries into the timestamps
 * and labels arrays. buildResult pairs those entries into durations and packs them, with header
 * values, into a QueryRequest.
 */
package com.tm.netprobe;

import android.text.format.DateUtils;

import com.tm.common.DataCodec;
import com.tm.common.LineEndings;
import com.tm.network.SystemInfo;
import com.tm.v.query.QueryRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpTimingProbe {

    private static final String CONNECT_PHASE = "connect";

    private static final String LOOKUP_PHASE = "dns lookup";

    private static final String HANDSHAKE_PHASE = "tcp handshake";

    private static final String REQUEST_PHASE = "send request";

    private static final String HEADERS_PHASE = "read response header";

    private static final String PARSE_PHASE = "parse response header";

    private static final String CONTENT_PHASE = "read content";

    private static final String READ_PHASE = "read stream";

    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

    /**
     * Order of the per-phase durations written into the delay block of the summary.
     */
    private static final String[] phaseNames = { CONNECT_PHASE, LOOKUP_PHASE, HANDSHAKE_PHASE, REQUEST_PHASE, HEADERS_PHASE, PARSE_PHASE, CONTENT_PHASE, READ_PHASE};

    private static final String STATUS_HEADER = "val";

    private static final String TIMING_HEADER = "delay";

    private static final String ERROR_HEADER = "err";

    private Socket socket;

    URL url;

    private String ifModifiedSince;

    private int timeout;

    InputStream input;

    private OutputStream output;

    /**
     * Holds the response header from offset 0; readContent later overwrites it, so parsing has to
     * happen before the body is read.
     */
    byte[] buffer;

    byte[] requestBytes;

    private HttpHeaders headers;

    /**
     * Parallel to labels: each phase records a start entry and an end entry under the same label,
     * and every socket read adds another pair.
     */
    private long[] timestamps;

    private String[] labels;

    private int timingCount;

    private int bytesRead;

    private long startTime;

    private long endTime;

    private int addressCount;

    private int addressIndex;

    private byte[] remoteAddress;

    /**
     * Offset of the first CRLFCRLF, which is also where the CRLF ending the last header line
     * begins.
     */
    private int headerLength;

    private int contentLength;

    public HttpTimingProbe(URL url) {
        this(url, 30 * 1000);
    }

    public HttpTimingProbe(URL url, int timeout) {
        this.url = url;

        this.timeout = timeout;

        try {
            // HTTP date format in GMT, with the US locale for English day and month names, set two
            // days before now; a failure leaves ifModifiedSince null and the header out of the
            // request.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

            format.setTimeZone(GMT_ZONE);

            ifModifiedSince = format.format(new Date(SystemInfo.getCurrentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        } catch (Exception e) {
            // ignore this errors
        }

        requestBytes = buildRequest(url, ifModifiedSince);

        buffer = new byte[8192];

        headers = new HttpHeaders();

        // A run with one header read uses 14 entries before readContent, which leaves room for 8
        // body reads plus the content pair; later entries are not recorded.
        timestamps = new long[32];

        labels = new String[32];
    }

    public void connect() throws IOException {
        String host = url.getHost();

        int port = url.getPort();

        // getPort returns -1 when the URL names no port, which falls back to 80.
        if (port <= 0) {
            port = 80;
        }

        long minTimestamp = SystemInfo.getCurrentTimeMillis();

        startTime = minTimestamp;

        InetAddress[] addresses = InetAddress.getAllByName(host);

        long maxTimestamp = SystemInfo.getCurrentTimeMillis();

        // CONNECT and LOOKUP share the start time; the CONNECT end is recorded only after the
        // streams are open, so it covers lookup, handshake and setup.
        recordPhase(CONNECT_PHASE, minTimestamp);

        recordPhase(LOOKUP_PHASE, minTimestamp);

        recordPhase(LOOKUP_PHASE, maxTimestamp);

        Socket lastSocket = null;

        addressCount = addresses.length;

        // Tries addresses in DNS order and keeps the first that connects; only the last address's
        // failure propagates. minTimestamp is reset per attempt, so the handshake time covers only
        // the successful attempt.
        for (int i = 0; i < addressCount; ++i) {
            lastSocket = new Socket();

            InetAddress address = addresses[i];

            try {
                minTimestamp = SystemInfo.getCurrentTimeMillis();

                lastSocket.connect(new InetSocketAddress(address, port), timeout);

                maxTimestamp = SystemInfo.getCurrentTimeMillis();

                addressIndex = i;

                remoteAddress = address.getAddress();

                break;
            } catch (IOException e) {
                if (i == addressCount - 1) {
                    throw e;
                }
            }
        }

        if (lastSocket == null) {
            throw new IOException("Can't establish connection");
        }

        recordPhase(HANDSHAKE_PHASE, minTimestamp);

        recordPhase(HANDSHAKE_PHASE, maxTimestamp);

        socket = lastSocket;

        socket.setReceiveBufferSize(8192);

        socket.setKeepAlive(false);

        input = socket.getInputStream();

        output = socket.getOutputStream();

        recordPhase(CONNECT_PHASE, SystemInfo.getCurrentTimeMillis());
    }

    public void sendRequest() throws IOException {
        long startTs = SystemInfo.getCurrentTimeMillis();

        output.write(requestBytes);

        output.flush();

        long endTs = SystemInfo.getCurrentTimeMillis();

        recordPhase(REQUEST_PHASE, startTs);

        recordPhase(REQUEST_PHASE, endTs);
    }

    public int readResponseHeaders() throws IOException {
        long startTs = SystemInfo.getCurrentTimeMillis();

        // Each read appends after the bytes already held and shrinks space; once space reaches 0
        // the read asks for no bytes, returns 0 and ends the loop, as -1 does at end of stream.
        int space = buffer.length;

        int readed = readStream(input, buffer, 0, space, this);

        int headersSize = -1;

        int offset = 0;

        while (readed > 0) {
            bytesRead += readed;

            // Searches from offset 0 over all bytes so far, so a terminator split across two reads
            // is still found. For HTTP/1.1 200 OK, CRLF, A: b, CRLF, CRLF the match starts at 21.
            headersSize = indexOfBytes(buffer, 0, bytesRead, LineEndings.crlfCrlf);

            if (headersSize >= 0) {
                break;
            }

            offset += readed;

            space -= readed;

            readed = readStream(input, buffer, offset, space, this);
        }

        // Without a blank line the first CRLF is used, so headerLength covers only the status
        // line; no CRLF at all is an error.
        if (headersSize < 0) {
            headersSize = indexOfBytes(buffer, 0, bytesRead, LineEndings.crlf);

            if (headersSize < 0) {
                throw new IOException("Invalid response headers");
            }
        }

        headerLength = headersSize;

        long endTs = SystemInfo.getCurrentTimeMillis();

        recordPhase(HEADERS_PHASE, startTs);

        recordPhase(HEADERS_PHASE, endTs);

        return headerLength;
    }

    public void parseResponseHeaders() throws Exception {
        long startTs = SystemInfo.getCurrentTimeMillis();

        final int end = headerLength;

        int lineEnd = indexOfBytes(buffer, 0, end, LineEndings.crlf);

        if (lineEnd < 0) {
            lineEnd = end;
        }

        // The status code lies between the first and second spaces: for HTTP/1.1 200 OK start is 9
        // and stop is 12, giving 200. A line without a second space, or with a non-numeric code,
        // makes this throw.
        int start = indexOfByte(buffer, 0, lineEnd, (byte) 0x20) + 1;

        int stop = indexOfByte(buffer, start, lineEnd, (byte) 0x20);

        int statusCode = Integer.parseInt(new String(buffer, start, stop - start));

        headers.setStatusCode(statusCode);

        int headerStart = lineEnd + LineEndings.crlf.length;

        while (true) {
            // Stop is extended by two so that the CRLF at headerLength, which ends the last header
            // line, is found: with headerLength 21 the search matches at 21, and the next search,
            // from 23, finds nothing.
            int headerEnd = indexOfBytes(buffer, headerStart, end + LineEndings.crlf.length, LineEndings.crlf);

            if (headerEnd < 0) {
                break;
            }

            // Splits at the first colon and skips it plus the following character; addHeader trims
            // the rest. A line with no colon is stored with an empty name and the whole line as
            // value.
            int sep = indexOfByte(buffer, headerStart, headerEnd, (byte) 0x3A);

            String name = "";

            String value;

            if (sep > 0) {
                name = new String(buffer, headerStart, sep - headerStart);

                value = new String(buffer, sep + 2, headerEnd - sep - 2);
            } else {
                value = new String(buffer, headerStart, headerEnd - headerStart);
            }

            headers.addHeader(name, value);

            headerStart = headerEnd + LineEndings.crlf.length;
        }

        long endTs = SystemInfo.getCurrentTimeMillis();

        recordPhase(PARSE_PHASE, startTs);

        recordPhase(PARSE_PHASE, endTs);
    }

    public void readContent() throws IOException {
        long startTs = SystemInfo.getCurrentTimeMillis();

        // The target total is the header, the blank line and Content-Length: with headerLength 21
        // and length 100, reading stops at 125 bytes in all. A missing length gives -1 and an
        // unparseable one 0, so once the blank line was found nothing more is read.
        contentLength += headerLength + LineEndings.crlfCrlf.length + headers.getContentLength();

        while (bytesRead < contentLength) {
            // Body bytes overwrite the buffer from offset 0 and are only counted.
            int readed = readStream(input, buffer, 0, buffer.length, this);

            if (readed <= 0) {
                break;
            }

            bytesRead += readed;
        }

        long endTs = SystemInfo.getCurrentTimeMillis();

        recordPhase(CONTENT_PHASE, startTs);

        recordPhase(CONTENT_PHASE, endTs);
    }

    public void disconnect() {
        // endTime feeds the total duration in buildResult, so this must run before a result is
        // built.
        endTime = SystemInfo.getCurrentTimeMillis();

        DataCodec.closeQuietly(input);

        DataCodec.closeQuietly(output);

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // can't disconnect - ignore this error
            } finally {
                socket = null;
            }
        }
    }

    private void recordPhase(String phase, long ts) {
        // Entries beyond the arrays' capacity are dropped without error.
        if (timingCount < 0 || timingCount >= labels.length) {
            return;
        }

        timestamps[timingCount] = ts;

        labels[timingCount] = phase;

        ++timingCount;
    }

    public QueryRequest getResult() {
        return buildResult(0, "");
    }

    public QueryRequest buildResult(int code, String text) {
        QueryRequest request = new QueryRequest();

        text = text != null ? text : "";

        // buildSummary runs first and calls getContentLength, which fills the cached length read
        // below; it stays -1 when the header is absent.
        String description = buildSummary(code, text);

        long handshakeTime = sumPhaseDuration(HANDSHAKE_PHASE);

        request.setSummary(description);

        request.setDurationMs((int) (endTime - startTime));

        request.setHandshakeMs((int) handshakeTime);

        request.setContentLength(headers.cachedContentLength);

        request.setStatusCode(headers.getStatusCode());

        request.setHeaderLength(headerLength);

        request.setBytesRead(bytesRead);

        request.setErrorCode(code);

        request.setErrorMessage(text);

        return request;
    }

    private String buildSummary(int code, String text) {
        StringBuilder builder = new StringBuilder();

        // Layout: delay{eight phase sums, then total ms, separated by
        // #}val{status#length#type#header length#bytes read#address count#address index#dotted
        // address}, plus err{code#text} when code is positive.
        builder.append(TIMING_HEADER).append("{");

        for (String phaseName : phaseNames) {
            long phaseTime = sumPhaseDuration(phaseName);

            builder.append(phaseTime).append("#");
        }

        builder.append((int) (endTime - startTime));

        builder.append("}");

        builder.append(STATUS_HEADER).append("{");

        builder.append(headers.getStatusCode()).append("#");

        builder.append(headers.getContentLength()).append("#");

        builder.append(headers.getContentType()).append("#");

        builder.append(headerLength).append("#");

        builder.append(bytesRead).append("#");

        builder.append(addressCount).append("#");

        builder.append(addressIndex).append("#");

        if (remoteAddress != null) {
            for (int i = 0; i < remoteAddress.length; ++i) {
                // Masks each byte so that it prints unsigned, giving 192 rather than -64.
                builder.append(remoteAddress[i] & 0xFF);

                if (i < remoteAddress.length - 1) {
                    builder.append(".");
                }
            }
        }

        builder.append("}");

        if (code > 0) {
            builder.append(ERROR_HEADER).append("{");

            builder.append(code).append("#");

            // Braces are removed so the text cannot open or close a block early.
            builder.append(text.replace("{", "").replace("}", ""));

            builder.append("}");
        }

        return builder.toString();
    }

    /**
     * Pairs the entries of one label in order: the first is a start, the next an end, and so on.
     * Reads at 100, 105, 200 and 230 ms sum to 35; an unpaired start adds nothing.
     */
    private int sumPhaseDuration(String phase) {
        int duration = 0;

        int start = -1;

        for (int i = 0; i < timingCount; ++i) {
            if (phase.equals(labels[i])) {
                if (start < 0) {
                    start = i;
                } else {
                    duration += (int) (timestamps[i] - timestamps[start]);

                    start = -1;
                }
            }
        }

        return duration;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    /**
     * Static but records into the given probe, so every read, in header or body, is timed under
     * the read-stream label. Returns the byte count, or -1 at end of stream.
     */
    private static int readStream(InputStream in, byte[] buf, int start, int space, HttpTimingProbe probe) throws IOException {
        long startTs = SystemInfo.getCurrentTimeMillis();

        int readed = in.read(buf, start, space);

        long endTs = SystemInfo.getCurrentTimeMillis();

        probe.recordPhase(READ_PHASE, startTs);

        probe.recordPhase(READ_PHASE, endTs);

        return readed;
    }

    /**
     * Returns the first index in [start, stop) holding the byte, or -1; a stop before start just
     * yields -1.
     */
    private static int indexOfByte(byte[] data, int start, int stop, byte match) {
        if (start < 0 || start > data.length || stop < 0 || stop > data.length) {
            throw new IndexOutOfBoundsException();
        }

        int result = -1;

        for (int i = start; i < stop; ++i) {
            if (data[i] == match) {
                result = i;

                break;
            }
        }

        return result;
    }

    private static int indexOfBytes(byte[] data, int start, int stop, byte[] mask) {
        if (start < 0 || start > data.length || stop < 0 || stop > data.length) {
            throw new IndexOutOfBoundsException();
        }

        int result = -1;

        // The last candidate start is stop - mask.length, so a match may end exactly at stop.
        int maxIndex = stop - mask.length;

        for (int i = start; i <= maxIndex && result < 0; ++i) {
            boolean matched = true;

            for (int j = 0; j < mask.length; ++j) {
                if (mask[j] != data[i + j]) {
                    matched = false;

                    break;
                }
            }

            if (matched) {
                result = i;
            }
        }

        return result;
    }

    private static byte[] buildRequest(URL url, String ifModifiedSince) {
        String host = url.getHost();

        // An empty path becomes /, and any query is kept after a question mark.
        String filename = url.getPath().isEmpty() ? "/" : url.getPath();

        if (url.getQuery() != null) {
            filename += "?" + url.getQuery();
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append("GET ").append(filename).append(" HTTP/1.1").append("\r\n");

        buffer.append("Accept-Encoding").append(":").append("gzip,deflate").append("\r\n");

        buffer.append("Connection").append(":").append("close").append("\r\n");

        buffer.append("Accept").append(":").append("*/*").append("\r\n");

        buffer.append("Host").append(":").append(host).append("\r\n");

        if (ifModifiedSince != null) {
            buffer.append("If-Modified-Since").append(":").append(ifModifiedSince).append("\r\n");
        }

        buffer.append("\r\n");

        return buffer.toString().getBytes();
    }

}
