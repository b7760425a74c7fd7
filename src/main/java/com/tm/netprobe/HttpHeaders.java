package com.tm.netprobe;

import java.util.ArrayList;

/**
 * Stores header information.
 */
public final class HttpHeaders {

    /**
     * Stores names and values alternately: even index is the name, the next index its value.
     */
    ArrayList<String> headerPairs = new ArrayList<>();

    int cachedContentLength = -1;

    String cachedContentType = null;

    private int statusCode;

    public void addHeader(String field, String value) {
        headerPairs.add(field);

        // Values are trimmed, but names are stored as given, including "" for lines without a
        // colon.
        headerPairs.add(value.trim());
    }

    /**
     * Fetch the MIME type from the headers.
     *
     * @return the MIME content type or an empty string
     */
    public String getContentType() {
        String type = this.cachedContentType;

        if (type != null) {
            return type;
        }

        final int end = headerPairs.size() - 1;

        // Stopping at size - 1 keeps i + 1 in range for an odd-sized list.
        for (int i = 0; i < end; i += 2) {
            String field = headerPairs.get(i);

            String value = headerPairs.get(i + 1);

            if ("Content-Type".equalsIgnoreCase(field)) {
                this.cachedContentType = type = value;

                break;
            }
        }

        if (type == null) {
            // A missing Content-Type is cached as "", so later calls skip the search.
            this.cachedContentType = type = "";
        }

        return type;
    }

    /**
     * Fetch the content length from the headers.
     *
     * @return the content size, <code>0</code> when it can't be parsed or <code>-1</code> when missing
     */
    public int getContentLength() {
        // A cached -1 (missing) is not trusted, so a later call searches again.
        if (this.cachedContentLength >= 0) {
            return this.cachedContentLength;
        }

        final int end = headerPairs.size() - 1;

        for (int i = 0; i < end; i += 2) {
            String field = headerPairs.get(i);

            String value = headerPairs.get(i + 1);

            if ("Content-Length".equalsIgnoreCase(field)) {
                try {
                    this.cachedContentLength = Integer.parseInt(value);
                    break;
                } catch (Exception e) {
                    // An unparsable value gives 0 but the loop continues, so a later valid
                    // Content-Length header can still win.
                    this.cachedContentLength = 0;
                }
            }
        }

        return this.cachedContentLength;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Sets the HTTP status code.
     *
     * @param statusCode the HTTP status value
     * @return itself
     */
    public HttpHeaders setStatusCode(int statusCode) {
        this.statusCode = statusCode;

        return this;
    }

}
