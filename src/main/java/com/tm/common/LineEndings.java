/*
 * Shared CR LF byte sequences, single and doubled, for line breaks.
 */
package com.tm.common;

public class LineEndings {

  public final static byte[] crlf = { '\r', '\n' };
  public final static byte[] crlfCrlf = { '\r', '\n', '\r', '\n' };
}
