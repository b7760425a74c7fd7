/*
 * Counts sent, received and failed SMS since the last sync and turns them into CDR records. sync
 * splits the time since lastSync into whole days plus the current partial day, runs syncRange on
 * each, and stores the new lastSync in AppPrefs. For each range, syncRange reads counts through
 * SmsDataReader and passes records to DataHelper. It also sends a text trace tagged "sms" through
 * TMCoreMediator. Only the current partial day takes its type code from the LocTrafficMediator
 * place; complete days use SPENT_OUT.
 */
package com.tm.usage.sms;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DataHelper;
import com.tm.common.DateUtil;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocTrafficMediator.Place;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.trace.CellInfoCache;
import com.tm.config.CdrData;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;

import java.util.ArrayList;
import java.util.List;

public final class SmsUsageSource implements ReportSource {

  /**
   * Loaded from AppPrefs when the object is created and written back at the end of each sync.
   */
  long lastSync = AppPrefs.getLastSmsTimestamp(SystemInfo.getCurrentTimeMillis());

  private final DataHelper dataHelper;

  private final LocTrafficMediator locTrafficMediator;
  private final SmsDataReader reader;

  SmsUsageSource(DataHelper dataHelper, LocTrafficMediator locTrafficMediator, SmsDataReader reader) {
    this.dataHelper = dataHelper;
    this.locTrafficMediator = locTrafficMediator;
    this.reader = reader;
  }

  public SmsUsageSource(DataHelper dataHelper, LocTrafficMediator locTrafficMediator) {
    this(dataHelper, locTrafficMediator, new SmsDataReader());
  }

  /**
   * Returns -1 without SMS permission. Otherwise it returns the sent plus received segments over
   * all ranges, without error counts.
   */
  public int sync() {
    if (!TMCoreMediator.getPermissionChecker().hasSms()) {
      return -1;
    }
    long now = SystemInfo.getCurrentTimeMillis();
    long to = DateUtil.startOfDay(now);

    int prev = 0;
    // complete days since the last sync are counted day by day
    if (to > lastSync) {
      long day = DateUtil.startOfDay(lastSync + 86400000L);
      while (day <= to) {
        prev += syncRange(lastSync, day, false);
        lastSync = day;
        day = day + 86400000L;
      }
      // Today's start becomes the base of the current range wherever the loop stopped.
      lastSync = to;
    }
    int current = syncRange(lastSync, now, true);
    int total = prev + current;
    lastSync = now;
    AppPrefs.setLastSmsTimestamp(lastSync);
    return total;
  }

  /**
   * All records of a range carry its from time. Records passed to DataHelper use the place type
   * code, while traced records always use type 3. Error records are shared by both: type 4, with
   * the error code in the direction slot. Returns sent plus received.
   */
  private int syncRange(long from, long to, boolean current) {
    int sent = reader.countSent(from, to);
    int received = reader.countReceived(from, to);
    int[] errors = reader.countErrors(from, to);
    Place place = Place.SPENT_OUT;
    if (current) {
      place = currentPlanType();
    }
    List<CdrData> results = new ArrayList<CdrData>();
    List<CdrData> uploads = new ArrayList<CdrData>();

    if (sent > 0) {
      uploads.add(createCdr(place, from, 0, sent));
      results.add(new CdrData(from, 3, 0, sent));
    }

    if (received > 0) {
      uploads.add(createCdr(place, from, 1, received));
      results.add(new CdrData(from, 3, 1, received));
    }
    // errors come as pairs of error code and message count
    if (errors.length > 0) {
      for (int index = 0; index < errors.length; index += 2) {
        int code = errors[index];
        int count = errors[index + 1];
        if (count > 0) {
          CdrData cdr = new CdrData(from, 4, code, count);
          uploads.add(cdr);
          results.add(cdr);
        }
      }
    }
    send(uploads.toArray(new CdrData[0]));
    persist(results);
    return (sent + received);
  }

  /**
   * Without a LocTrafficMediator the place stays SPENT_OUT, which maps to type 3.
   */
  private Place currentPlanType() {
    Place place = Place.SPENT_OUT;
    if (locTrafficMediator != null) {
      place = locTrafficMediator.getPlace();
    }
    return place;
  }

  private static CdrData createCdr(Place place, long timestamp, int direction,
                                   int value) {
    return new CdrData(timestamp, typeCodeOf(place), direction, value);
  }

  /**
   * HOME, WORK and ROAMING map to 14, 15 and 16, the codes DataUsageProvider splits into home,
   * work and roaming; any other place gives 3.
   */
  private static int typeCodeOf(Place place) {
    switch (place) {
      case HOME:
        return 14;
      case WORK:
        return 15;
      case ROAMING:
        return 16;
      default:
        return 3;
    }
  }

  private void send(CdrData[] uploads) {
    dataHelper.updateCdrs(uploads);
  }

  /**
   * Does nothing for an empty list. Operator, network type and cell are read once and written into
   * every entry.
   */
  private void persist(List<CdrData> uploads) {
    if (uploads.size() == 0) {
      return;
    }
    TelephonyProvider simApi = ServiceRegistry.getSimApi();
    String op = simApi.getNetworkOperator2();
    int networkType = simApi.getNetworkType();
    CellState cellState = findSimInfo();
    StringBuilder trc = new StringBuilder();
    for (CdrData cdr : uploads) {
      // Each record becomes e{time#type#direction#value#operator#networkType|cell}, the cell part
      // only when known.
      trc.append("e{");
      trc.append(DateUtil.formatTimestamp(cdr.timestamp));
      trc.append("#");
      trc.append(cdr.type);
      trc.append("#");
      trc.append(cdr.direction);
      trc.append("#");
      trc.append(cdr.value);
      trc.append("#");
      trc.append(op == null ? "" : op);
      trc.append("#");
      trc.append(networkType);
      if (cellState != null) {
        trc.append("|");
        trc.append(cellState.toString());
      }
      trc.append("}");
    }
    TMCoreMediator.getInstance().sendPayload(getTag(), trc.toString());
  }

  /**
   * Returns null unless the configuration enables data cells. When enabled, a cached SMS cell is
   * used only if exactly one is present; otherwise the current cell state from the SIM API is
   * taken.
   */
  private CellState findSimInfo() {
    CellState cellState = null;
    if (TMCoreMediator.getConfiguration().isDataCell()) {
      TraceMonitor session = TMCoreMediator.getSession();
      if (session != null) {
        CellInfoCache trace = session.getCellInfoCache();
        if (trace != null) {
          List<CellRecord> caughtCells =
              trace.getCellsOfType(CellRecord.NetworkType.SMS);
          if (caughtCells.size() == 1) {
            cellState = caughtCells.get(0).getCellState();
          }
        }
      }

      if (cellState == null) {
        cellState = TMCoreMediator.getCellState(ServiceRegistry.getSimApi());
      }
    }
    return cellState;
  }

  /**
   * Reads the stored SMS records back from DataHelper.
   */
  public CdrData[] getRecords() {
    return dataHelper.loadCdrSms();
  }

  @Override
  public String getVersion() {
    return "v{4}";
  }

  @Override
  public ReportSource.MessageHeader getMetadata() {
    return null;
  }

  @Override
  public String getTag() {
    return "sms";
  }
}
