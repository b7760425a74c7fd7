/*
 * Reads SMS statistics straight from the system SMS content provider for a time range: message
 * segments of type 2 (sent) or type 1 (received), and message counts per error code. Each query
 * first checks the SMS permission. Any exception is reported to TMCoreMediator, and whatever was
 * counted so far is returned. The column check for the error query runs once, and its outcome is
 * kept in a static field for all later calls.
 */
package com.tm.usage.sms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tm.config.TMCoreMediator;

class SmsDataReader {

  private static final Uri SMS_URI = Uri.parse("content://sms");

  /**
   * Null until the first countErrors call checks the columns, then true or false for the rest of
   * the process.
   */
  private static Boolean columnCacheOk = null;


  /**
   * Returns -1 without SMS permission and 0 when the query gives no cursor. Each row counts as one
   * segment, plus one per started block of 160 characters beyond the first 160. For example,
   * bodies of 350 and 100 characters give 3 + 1 = 4 segments.
   */
  private static int countSegments(long from, long to, int type) {
    if (!TMCoreMediator.getPermissionChecker().hasSms()) {
      return -1;
    }

    int segments = 0;

    try {
      ContentResolver resolver = TMCoreMediator.getContext().getContentResolver();
      // The end bound is exclusive, so back-to-back ranges never count a message twice.
      final String filter = "type = " + type + " AND date >= " + from + " AND date < " + to;
      Cursor cursor =
          resolver.query(SMS_URI, new String[]{"ifnull(length(body), 0)"}, filter, null, null);
      if (cursor == null) {
        return 0;
      }
      segments = cursor.getCount();
      if (segments > 0) {
        if (cursor.moveToFirst()) {
          // every further 160 characters of a message count as one more segment
          do {
            int left = cursor.getInt(0) - 160;
            if (left > 0) {
              segments += left / 160;
              if (left % 160 > 0) {
                segments++;
              }
            }
          } while (cursor.moveToNext());
        }
      }
      cursor.close();
    } catch (Exception e) {
      TMCoreMediator.reportException(e);
    }

    return segments;
  }

  int countSent(long from, long to) {
    return countSegments(from, to, 2);
  }

  int countReceived(long from, long to) {
    return countSegments(from, to, 1);
  }

  /**
   * Returns a flat array with one pair per group: the error code, then its message count. An empty
   * array means no permission, missing columns, no rows or an error.
   */
  int[] countErrors(long from, long to) {
    if (!TMCoreMediator.getPermissionChecker().hasSms()) {
      return new int[0];
    }

    int[] entries = new int[0];
    try {
      ContentResolver resolver = TMCoreMediator.getContext().getContentResolver();

      final String reportFields = "error_code";
      final String reportSummary = "COUNT(*)";
      final Cursor reportQuery;
      final String rangeFilter;

      // check once whether the provider has all columns the query needs
      if (columnCacheOk == null) {
        Cursor cursor = resolver.query(SMS_URI, null, null, null, null);
        if (cursor == null) {
          columnCacheOk = false;
          return entries;
        }
        String[] columns = cursor.getColumnNames();
        cursor.close();
        if (columns == null) {
          columnCacheOk = false;
        } else {
          int ok = 0;
          for (String c : columns) {
            if (c != null) {
              if (c.equals("type")) {
                ok++;
              } else if (c.equals("date")) {
                ok++;
              } else if (c.equals(reportFields)) {
                ok++;
              }
            }
          }

          // The grouped query needs the type, date and error_code columns to exist.
          if (ok >= 3) {
            columnCacheOk = true;
          } else {
            columnCacheOk = false;
          }
        }
      }

      if (columnCacheOk) {
        // the selection closes the provider's parentheses to append a GROUP BY clause
        rangeFilter =
            "type = 5) AND (date >= " + from
                + " AND date < " + to + ") GROUP BY (" + reportFields;
        reportQuery = resolver
            .query(SMS_URI, new String[]{reportFields, reportSummary},
                rangeFilter, null, null);
      } else {
        reportQuery = null;
      }
      if (reportQuery == null) {
        return entries;
      }
      int count = reportQuery.getCount();
      if (count > 0) {
        if (reportQuery.moveToFirst()) {
          // Two pairs of ints per row, so for example 3 groups fill 6 entries.
          entries = new int[count * 2];
          int index = 0;
          do {
            entries[index] = reportQuery.getInt(0);
            entries[index + 1] = reportQuery.getInt(1);
            index += 2;
          } while (reportQuery.moveToNext());
        }
      }
      reportQuery.close();
    } catch (Exception e) {
      TMCoreMediator.reportException(e);
    }
    return entries;
  }
}
