/*
 * Turns a byte count into a short text such as "1.5 KB", scaling by powers of 1024 up to GB.
 * formatSize picks the unit, and switchStyle picks one of three shared US-locale formats, so the
 * decimal separator is always a dot.
 */
package com.tm.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ByteFormatter {

  public enum SizeUnit {
    B,
    KB,
    MB,
    GB
  }

  public enum NumberStyle {
    INTEGER,
    DECIMAL
  }

  private static DecimalFormat decimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));
  private static DecimalFormat integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
  private static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));

  /**
   * Converts byte number to KB, MB or GB.
   *
   * @param byteNumber number of bytes
   * @param numberStyle style for the number, use NumberStyle.INTEGER or NumberStyle.DECIMAL
   * @return Formatted byte number
   */
  public static String formatSize(final double byteNumber, final NumberStyle numberStyle) {
    final double absValue = Math.abs(byteNumber);
    SizeUnit unit;
    double number;

    // The unit is chosen from the absolute value, but the sign is kept, so -2048 formats as "-2
    // KB".
    if (absValue < 1024) {
      number = byteNumber;
      unit = SizeUnit.B;
    } else if (absValue < 1024 * 1024) {
      number = byteNumber / 1024.0;
      unit = SizeUnit.KB;
    } else if (absValue < 1024 * 1024 * 1024) {
      number = byteNumber / (1024.0 * 1024.0);
      unit = SizeUnit.MB;
    } else {
      number = byteNumber / (1024.0 * 1024.0 * 1024.0);
      unit = SizeUnit.GB;
    }
    return switchStyle(numberStyle, number, unit) + " " + unit.name();
  }

  private static String switchStyle(final NumberStyle numberStyle, final double number, final SizeUnit unit) {
    String numberString;
    if (numberStyle == NumberStyle.DECIMAL) {
      numberString = decimalFormat.format(number);
    } else if (unit != SizeUnit.B && number < 10) {
      numberString = oneDecimalFormat.format(number);
    } else {
      numberString = integerFormat.format(number);
    }
    return numberString;
  }
}
