package com.tm.common;

import android.util.Base64;

import com.tm.config.TMCoreMediator;
import com.tm.report.NetworkSender;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Miscellaneous tools.
 */

public final class DataCodec {

  /**
   * The initial value has all 64 bits set. The CRC and keystream routines share these constants.
   */
  private static long crcInit = 0xffffffffffffffffL;
  private static long crcPolynomial = 0x42f0e1eba9ea3693L;
  private static long crcTopBit = 0x8000000000000000L;
  private static long[] crcTable = new long[256];
  private static byte[] crcByteTable = new byte[256];

  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  static {
    for (int divident = 0; divident < 256; divident++) {
      byte keyByte = 0;
      long curByte = ((long) divident << 56);
      for (int bit = 0; bit < 8; bit++) {
        // Collects each shifted-out top bit MSB-first. This equals the key byte xorKeystream
        // produces bit by bit.
        keyByte <<= 1;
        if ((curByte & crcTopBit) != 0) {
          keyByte |= 0x1;
          curByte = (curByte << 1) ^ crcPolynomial;
        } else {
          curByte = (curByte << 1);
        }
      }
      crcTable[divident] = curByte;
      crcByteTable[divident] = keyByte;
    }
  }

  /**
   * Compresses data stream using gzip.
   *
   * @param data the uncompressed data.
   * @return the compressed stream.
   */
  public static byte[] gzipCompress(final byte[] data) {
    if (data == null) {
      return null;
    }

    final ByteArrayOutputStream compressed = new ByteArrayOutputStream(data.length);
    GZIPOutputStream gzip = null;
    final byte[] compressedArray;
    try {
      gzip = new GZIPOutputStream(compressed);
      gzip.write(data);
      gzip.finish();
    } catch (final Exception e) {
      // ignore
    } finally {
      // This runs in finally, so a result is taken even when compression threw.
      compressedArray = compressed.toByteArray();

      closeQuietly(compressed);
      closeQuietly(gzip);
    }
    return compressedArray;
  }

  /**
   * Decompresses data stream using gzip.
   *
   * @param data the compressed stream.
   * @return the decompressed data.
   */
  public static byte[] gzipDecompress(final byte[] data) {
    if (data == null) {
      return null;
    }
    byte[] decompressed = null;

    final ByteArrayInputStream in = new ByteArrayInputStream(data);
    // The initial capacity assumes roughly tenfold expansion; the stream still grows beyond that.
    final ByteArrayOutputStream decompressedOut = new ByteArrayOutputStream(data.length * 10);
    BufferedInputStream bufferedIn = null;
    GZIPInputStream gzip = null;
    try {
      int size;
      final byte[] buffer = new byte[10000];

      bufferedIn = new BufferedInputStream(in);
      gzip = new GZIPInputStream(bufferedIn);
      while ((size = gzip.read(buffer)) > 0) {
        decompressedOut.write(buffer, 0, size);
      }
      decompressed = decompressedOut.toByteArray();
    } catch (final Exception e) {
      Logger.logExceptionWithMessage("RO.Tools", e, "gzip_uncompress");
    } finally {
      closeQuietly(in);
      closeQuietly(decompressedOut);
      closeQuietly(bufferedIn);
      closeQuietly(gzip);
    }
    return decompressed;
  }

  /**
   * Extracts a string array value from a JSON object.
   *
   * @param object       the JSON object.
   * @param name         the name of the map entry.
   * @param defaultValue the default value.
   * @return the current value or the default if missing or invalid.
   */
  public static String[] getStringArray(final JSONObject object, final String name,
                                        final String[] defaultValue) {
    String[] value = defaultValue;
    try {
      if (object != null && object.has(name)) {
        final JSONArray objectArray = object.getJSONArray(name);
        final int arraySize = objectArray.length();
        final String[] values = new String[arraySize];
        for (int i = 0; i < arraySize; i++) {
          values[i] = objectArray.getString(i);
        }
        value = values;
      }
    } catch (final Exception e) {
      TMCoreMediator.reportException(e);
    }
    return value;
  }

  /**
   * Converts a String array to a JSONArray (used for building JSON).
   *
   * @param data a String array (String[]).
   * @return the JSONArray.
   */
  public static JSONArray toJsonArray(final Object[] data) {
    final JSONArray array = new JSONArray();
    if (data != null) {
      try {
        return new JSONArray(Arrays.asList(data));
      } catch (final Exception e) {
        TMCoreMediator.reportException(e);
      }
    }
    return array;
  }

  /**
   * Calculates the SHA-1 hash value hex encoded.
   *
   * @param bytes the information to hash.
   * @return the encoded hash.
   */
  public static byte[] sha1Hex(final byte[] bytes) {
    try {
      final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(bytes);
      return toHex(sha1.digest()).getBytes();
    } catch (final Exception ex) {
      return new byte[]{};
    }
  }

  /**
   * Formats the long value either in HEX representation or as string corresponding to the timestamp.
   *
   * @param value the long value.
   * @param asTimestamp if TRUE, it would transform the value into timestamp string representation.
   * @return the formatted value.
   */
  public static String formatLong(final long value, final boolean asTimestamp) {
    if (asTimestamp) {
      return DateUtil.formatTimestamp(value);
    } else {
      return Long.toHexString(value);
    }
  }

  /**
   * Formats the long value in HEX with prepended length, to more optimally presented the value.
   *
   * @param builder to write the hex string.
   * @param value number to be formatted to hex value string.
   * @param lenByte prefix bits, shifted left by two in the result.
   * @return written length format information.
   */
  public static byte writeHexLength(final Formatter builder, long value, byte lenByte) {
    if (value < 0) {
      value = Long.MAX_VALUE;
    }
    // The prefix is shifted left by 2 first, which leaves the two low bits for the length code.
    // Those bits are 0 for none, 1 for 4 digits, 2 for 8 digits and 3 for 16 digits. For example,
    // value=0x12345 with lenByte 1 writes "00012345" and returns 0x06.
    lenByte = (byte) (lenByte << 2);
    if (value <= 0) {
      return lenByte; // all zero with lenByte prefix
    } else if (value <= 0xFFFF) {
      builder.format("%04x", value);
      lenByte = (byte) (lenByte | 0x01); // low two bits: length
    } else if (value <= 0xFFFFFFFFL) {
      builder.format("%08x", value);
      lenByte = (byte) (lenByte | 0x02); // low two bits: length
    } else {
      builder.format("%016x", value);
      lenByte = (byte) (lenByte | 0x03); // low two bits: length
    }
    return lenByte;
  }

  /**
   * A bitwise CRC-64 with no final xor or reflection. It gives the same value as crc64 for the
   * same bytes.
   */
  private static String crc64Hex(final byte[] bytes) {
    long remainder = crcInit;
    for (int byteNum = 0, offset = 0, len = bytes.length; byteNum < len; byteNum++) {
      byte curByte = bytes[byteNum + offset];
      for (int bit = 0; bit < 8; bit++) {
        final boolean keyBit = (curByte & 0x80) != 0;
        curByte <<= 1;
        final boolean remBit = (remainder & crcTopBit) != 0;
        remainder <<= 1;
        if (keyBit ^ remBit) remainder ^= crcPolynomial;
      }
    }
    return String.format("%016x", remainder);
  }

  /**
   * This method calculates the crc of a string, interpreted either as binary, utf-8,
   * or hex representation
   *
   * @param data       content
   * @param codingMode 0 for hex, 1 for UTF-8, otherwise the default charset
   * @return hex string of 8 bytes
   */
  public static String hashHex(final String data, final int codingMode) {
    byte[] bytes;
    if (codingMode == 0) {
      bytes = hexToBytes(data);
    } else if (codingMode == 1) {
      try {
        bytes = data.getBytes("utf-8");
      } catch (final UnsupportedEncodingException e) {
        bytes = data.getBytes();
      }
    } else {
      bytes = data.getBytes();
    }
    return crc64Hex(bytes);
  }

  /**
   * This method computes the crc of a string, being a hex representation.
   *
   * @return the CRC-64 value
   */
  public static long crc64(final String data) {
    final byte[] msg = hexToBytes(data);
    long crc = crcInit;
    for (int byteNum = 0, offset = 0, len = msg.length; byteNum < len; byteNum++) {
      byte curByte = msg[byteNum + offset];
      for (int bit = 0; bit < 8; bit++) {
        final boolean keyBit = (curByte & 0x80) != 0;
        curByte <<= 1;
        final boolean crcBit = (crc & crcTopBit) != 0;
        crc <<= 1;
        if (keyBit ^ crcBit) crc ^= crcPolynomial;
      }
    }
    return crc;
  }

  /**
   * Expects an even-length string of hex digits. An odd length makes charAt(i + 1) throw.
   */
  private static byte[] hexToBytes(final String data) {
    final int len = data.length();
    final byte[] bytes = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
          + Character.digit(data.charAt(i + 1), 16));
    }
    return bytes;
  }

  /**
   * This method does:<br/>
   * 1. Converts a hex string of bytes to a byte array, <br/>
   * 2. Igniting a xor key stream,<br/>
   * 3. Xoring and thereby "decoding" the input hex string,<br/>
   * 4. Converting into a hex string again.<br/>
   *
   * @param input       content encoded as hex string.
   * @param initialPrng initial prng status (aka id).
   * @return hex string of input bytes.
   */
  public static String xorDecodeHex(final String input, final long initialPrng) {
    final byte[] data = hexToBytes(input);
    xorKeystream(data, 0, data.length, initialPrng);
    return toHex(data);
  }

  /**
   * xor the src array with the keystream of the CRC algorithm. Calling it again
   * on the same array with the same id restores the original bytes.
   *
   * @param data   source and target byte array
   * @param offset offset within src and trg
   * @param count  number of bytes to xor
   * @param id     a prng initial state
   */
  static void xorKeystream(final byte[] data, int offset, final int count, long id) {
    for (int byteNum = offset, len = offset + count; byteNum < len; byteNum++) {
      byte keyByte = 0;
      for (int bit = 0; bit < 8; bit++) {
        // Each byte takes the 8 bits shifted out of the top of the state. It yields the same key
        // bytes as crcXorBytes for the same id.
        if ((id & crcTopBit) != 0) {
          keyByte = (byte) ((keyByte << 1) | 1);
          id = (id << 1) ^ crcPolynomial;
        } else {
          keyByte <<= 1;
          id <<= 1;
        }
      }
      data[byteNum] ^= keyByte;
    }
  }

  public static String toHex(final byte[] data) {
    if (data == null) return null;

    final char[] hexChars = new char[data.length * 2];

    for (int index = 0; index < data.length; index++) {
      final int element = data[index] & 0xFF;
      hexChars[index * 2] = hexArray[element >>> 4];
      hexChars[index * 2 + 1] = hexArray[element & 0x0F];
    }

    return new String(hexChars);
  }

  /**
   * Null or empty input is left untouched. Applying it twice with the same id restores the data.
   */
  public static void scrambleInPlace(final byte[] data, final long id) {
    if (data == null || data.length <= 0) return;
    crcXorBytes(data, 0, data.length, id);
  }

  public static void crcXorBytes(final byte[] msg, final int offset, final int len, long crc) {
    // Clamps to the array end, so an oversized len processes only the available bytes.
    final int msgLen = Math.min(msg.length, offset + len);
    for (int byteNum = offset; byteNum < msgLen; byteNum++) {
      final int divident = (int) (crc >> 56) & 0xff;
      crc = (crc << 8) ^ crcTable[divident];
      msg[byteNum] ^= crcByteTable[divident];
    }
  }

  /**
   * This method calculates a long value from two ints, lat and lon coordinates
   * in micro degrees, so one long can hold 2 lat/lon coordinates.
   *
   * @param lat the latitude component
   * @param lon the longitude component
   * @return 64bit long, that is <code>(long) lon | (long) lat  </code>
   */
  public static long packCoordinates(final double lat, final double lon) {
    return DataCodec.packInts((int) (lat * 1E6), (int) (lon * 1E6));
  }

  /**
   * Decodes the input string with the default mode.
   *
   * @param input
   * @return decoded content or an empty array on failure
   */
  public static byte[] decryptHex(final String input) {
    return decryptString(input, -1);
  }

  /**
   * Decodes the input string with the given mode.
   *
   * @param input  utf-8 directly decodable string
   * @param action the decoding mode
   * @return decoded content or an empty array on failure
   */
  public static byte[] decryptString(final String input, final int action) {
    byte[] decoded;
    try {
      decoded = NetworkSender.getRequest(input, "", action);
    } catch (final Exception e) {
      TMCoreMediator.reportException(e);
      decoded = new byte[0];
    }
    return decoded;
  }

  /**
   * This method prefixes the Base64 encoding of the input with the first 16 characters
   * of a SHA-1 hex checksum.
   *
   * @param input the plain input string
   * @return the checksum followed by the Base64 bytes, or null on failure
   */
  public static byte[] encodeWithChecksum(final String input) {
    final byte[] base64 = Base64.encode(input.getBytes(), Base64.NO_WRAP);
    byte[] resultBuf = null;
    try {
      final String msg = new String(base64) + "01067";
      final byte[] hexChecksum = DataCodec.sha1Hex(msg.getBytes());
      final int resultLen = base64.length + 16;
      resultBuf = new byte[resultLen];
      // Keeps the first 16 of the 40 hex digest characters. The result length is always the Base64
      // length plus 16.
      System.arraycopy(hexChecksum, 0, resultBuf, 0, 16);
      System.arraycopy(base64, 0, resultBuf, 16, base64.length);
    } catch (final Exception ex) {
      // ignore
    }
    return resultBuf;
  }


  public static String prefixWithId(final String key) {
    return TMCoreMediator.getPackageName() + "_" + key;
  }

  public static void closeQuietly(final Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (final IOException ignore) {
      // ignore exceptions
    }
  }

  /**
   * Decodes a message of the transmission format: Base64, then gunzip when the data starts with
   * the gzip magic bytes, then UTF-8. It is the inverse of the encoding of the reports, and decodes
   * the server replies. Input that is no Base64 (such as a plain JSON reply) is returned unchanged.
   *
   * @param input the encoded message
   * @return the text, or null when the compressed data is broken
   */
  public static String decode(final String input) {
    // The platform decoder skips characters outside the Base64 alphabet, so such input is plain.
    if (input == null || !input.matches("[A-Za-z0-9+/=\\s]+")) return input;
    byte[] data;
    try {
      data = Base64.decode(input, Base64.DEFAULT);
    } catch (final IllegalArgumentException notBase64) {
      return input;
    }
    if (data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) {
      data = gzipDecompress(data);
    }
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }

  public static String unescapeJson(final String input) {
    // Removes escaped quotes and the quotes around nested objects. This replacement is plain text
    // and is applied to the whole string, including string values.
    return input.replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
  }

  /**
   * This method encodes the two integers (lo, hi) in a long, lo in the lower
   * and hi in the upper 32 bits.
   *
   * @param lo low int
   * @param hi high int
   * @return 64bit long
   */
  public static long packInts(final int lo, final int hi) {
    final long lhi = ((long) hi) << 32;
    // Masking keeps a negative lo from filling the high word with sign bits. For example,
    // packInts(-1, 0) is 0x00000000FFFFFFFF.
    final long llo = ((long) lo) & 0xFFFFFFFFL;
    return lhi | llo;
  }
}
