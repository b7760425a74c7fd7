/*
 * Persists app traffic traces, speed tests, queued report messages, connect tests, call and SMS
 * counts, QoS counters, traffic totals, feedback tickets, scheduled tasks, signal, FT, battery,
 * RAT and app usage data in one SQLite database. The nested open helper creates schema version 32
 * or steps an older file up one version at a time, and openDatabase takes the writable connection
 * from it. prepareStatements must run after opening, because most writers reuse the statements it
 * compiles and rebind every parameter on each call. Loaders read columns by index from all-column
 * queries, and store methods usually replace a table or a slice of it within one transaction.
 */
package com.tm.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.tm.config.CdrData;
import com.tm.config.ConnectTestRecord;
import com.tm.config.CoreConfig;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryRecord;
import com.tm.trace.battery.BatteryStates;
import com.obmebex.feedback.IncidentTicket;
import com.tm.location.LocTrafficMediator;
import com.tm.v.speedtest.SpeedTestResult;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.prefs.PrefsEditor;
import com.tm.qos.QosCounters;
import com.tm.report.ReportConfig;
import com.tm.signal.SignalEntity;
import com.tm.signal.SignalHistogram;
import com.tm.task.ScheduledTask;
import com.tm.trace.RatTraceEntry;
import com.tm.trace.TrafficCounters;
import com.tm.facetime.FaceTimeEntry;
import com.tm.x.usage.DataUsageReader;
import com.tm.x.usage.UidTraffic;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Holds one SQLiteDatabase connection per instance, and every method runs on it. The compiled
 * statements below belong to that connection, so prepareStatements recompiles them whenever it
 * finds the database closed.
 */
public class DataHelper {
    private static final String LOG_TAG = "RO.DataHelper";

    private final Context context;

    /**
     * Supplies the database file name used by openDatabase and the speedtest row limit used by
     * trimSpeedtest.
     */
    private final CoreConfig settings;

    /**
     * Stays null until openDatabase succeeds. isDatabaseWritable, clearTable and the delete
     * helpers check it; most other methods assume it is open.
     */
    private SQLiteDatabase database;

    /**
     * These statements are compiled once and reused across calls. Each user binds every parameter
     * it needs again before executing, and the bind positions follow the column lists in
     * prepareStatements.
     */
    public SQLiteStatement insertTraceEntryStmt;

    public SQLiteStatement insertTraceAggregationStmt;

    private SQLiteStatement insertTraceStmt;

    private SQLiteStatement traceCountStmt;

    private SQLiteStatement selectPackageNameStmt;

    private SQLiteStatement selectAppNameStmt;

    private SQLiteStatement selectFlagsStmt;

    private SQLiteStatement selectUidStmt;

    private SQLiteStatement updateTraceUidStmt;

    private SQLiteStatement updateTraceEntriesUidStmt;

    private SQLiteStatement updateAggregationsUidStmt;

    private SQLiteStatement insertSpeedtestStmt;

    private SQLiteStatement speedtestCountStmt;

    private SQLiteStatement txMessageCountStmt;

    private SQLiteStatement insertTxMessageStmt;

    private SQLiteStatement insertConnectTestStmt;

    private SQLiteStatement insertQosStmt;

    private SQLiteStatement insertTotalTrafficStmt;

    private SQLiteStatement insertFeedbackTicketStmt;

    private SQLiteStatement insertSignalStrengthStmt;

    private SQLiteStatement insertFtStmt;

    private SQLiteStatement insertBatteryStmt;

    private SQLiteStatement insertRatDurationStmt;

    private SQLiteStatement insertAppDataBucketStmt;

    /**
     * Each constant's code is written to, and matched against, the technology column of
     * AppDataBuckets. Mobile and Wi-Fi buckets therefore share one table but are replaced and
     * loaded separately.
     */
    public enum BearerType {
        MOBILE(0),
        WIFI(1);

        private final int code;

        BearerType(int code) {
            this.code = code;
        }
    }

    /**
     * Opens the database and compiles all statements right away, so the helper can be used as soon
     * as it is constructed.
     */
    public DataHelper(Context l_context, CoreConfig l_settings) {
        context = l_context;
        settings = l_settings;
        prepareStatements();
    }

    /**
     * Does nothing while the current connection is open. Otherwise it reopens the database and
     * recompiles every statement against the new connection, because statements compiled on a
     * closed connection cannot be reused.
     */
    public void prepareStatements() {
        if (database == null || !database.isOpen()) {
            openDatabase();
            insertTraceEntryStmt =
                    database.compileStatement("insert into TraceEntries(uid,start,stop,startrxbytes,stoprxbytes,"
                            + "starttxbytes,stoptxbytes,type,usagetime,transfercounter,"
                            + "lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)");
            insertTraceAggregationStmt =
                    database.compileStatement("insert into TraceAggregations(uid,timeperiodtype,timeperiodkey,rxbytesmobile,"
                            + "txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)");
            traceCountStmt = database.compileStatement("SELECT COUNT(id) FROM Trace");
            insertTraceStmt =
                    database.compileStatement(
                            "insert into Trace(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)");
            selectPackageNameStmt = database.compileStatement("SELECT PackageName FROM Trace where id = ?");
            selectAppNameStmt = database.compileStatement("SELECT ApplicationName FROM Trace where id = ?");
            selectFlagsStmt = database.compileStatement("SELECT iFlags FROM Trace where id = ?");
            selectUidStmt = database.compileStatement("SELECT uid FROM Trace where id = ?");
            updateAggregationsUidStmt = database.compileStatement("UPDATE TraceAggregations SET uid = ? where uid = ?");
            updateTraceEntriesUidStmt = database.compileStatement("UPDATE TraceEntries SET uid = ? where uid = ?");
            // The rewritten Trace rows get iFlags 5. In the bit layout of insertTrace this sets
            // hidden and labelResolved and clears packageResolved and uidAssigned.
            updateTraceUidStmt = database.compileStatement("UPDATE Trace SET uid = ?,iFLags = 5 where uid = ?");
            // Thirty-six placeholders follow the order of the column list, and bindSpeedtest
            // relies on these positions. Because id occupies cursor column 0, bind position n
            // equals cursor column n in loadSpeedtests.
            insertSpeedtestStmt = database.compileStatement(
                    "INSERT INTO Speedtest(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,"
                            + "filesize_upload,speed_upload,website,website_size,website_time,"
                            + "feedback_dl, feedback_ul, feedback_ping, networkdetail,"
                            + "networktype,networksubtype,networkprovider," + "videotitle,videoqual,videores,videolength,videoloadtime,videothroughput,videodata,"
                            + "videostallcnt,videostalltime,videofbstalltime,videofbloadtime,config,videofbthroughput,"
                            + "throughputcalc"
                            + ") values " + "(?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?)");
            speedtestCountStmt = database.compileStatement("select count(*) from Speedtest");
            txMessageCountStmt = database.compileStatement("SELECT COUNT(id) FROM TxMessages");
            insertTxMessageStmt = database.compileStatement(
                    "insert into TxMessages(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType)" + " values (?,?,?,?,?,?)");

            insertConnectTestStmt = database
                    .compileStatement("insert into ConnectTest(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay,iResponseCode, "
                            + "iErrorCode, iNwTypePre)" + " values (?,?,?,?,?,?,?,?,?,?)");
            insertQosStmt = database.compileStatement(
                    "insert into QOS(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff)" + " values (?,?,?,?,?)");
            insertTotalTrafficStmt = database.compileStatement(
                    "insert into TotalTraffic(iDay, rxmobile, txmobile, rxwifi, txwifi, iType)" + " values (?,?,?,?,?,?)");
            insertFeedbackTicketStmt = database.compileStatement(
                    "INSERT INTO FeedbackTickets(ts, ticket_id, lat, lon, type, comment, state,"
                            + "provider, providername" + ") values (?,?,?,?,?,?,?,?,?)");
            insertSignalStrengthStmt = database.compileStatement(
                    "INSERT INTO SignalStrength(date, id, dBm_value, count)" + " values (?,?,?,?)");
            insertFtStmt = database.compileStatement(
                    "INSERT INTO FT(date, starts, duration, name, uid" + " ) values (?,?,?,?,? )");
            insertBatteryStmt = database.compileStatement(
                    "INSERT INTO Battery(ts, level, status, voltage, temperature, display, dozemode, powersavemode, batteryoptimization"
                            + " ) values (?,?,?,?,?,?,?,?,? )");
            // INSERT OR REPLACE makes a second entry with the same ts, rat and display overwrite
            // the stored row instead of failing on the primary key.
            insertRatDurationStmt = database.compileStatement(
                    "INSERT OR REPLACE INTO RATDuration(ts, rat, display, duration" + ") values (?,?,?,?)");
            insertAppDataBucketStmt = database.compileStatement(
                    "INSERT INTO AppDataBuckets(uid, startTs, endTs, rxBytes, txBytes, roaming, state, technology"
                    + " ) values (?,?,?,?,?,?,?,?)");
        }
    }

    /**
     * Version 32 is the current schema. A new file runs onCreate, which builds every table in its
     * final shape; a file with a lower version runs onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name) {
            super(context, name, null, 32);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logVerbose(LOG_TAG, "create data base tables");
            db.execSQL("CREATE TABLE IF NOT EXISTS Trace("
                    + "id INTEGER PRIMARY KEY, uid INTEGER, " + "packagename TEXT, applicationname TEXT, iFlags INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS TraceEntries("
                    + "id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, "
                    + "startrxbytes LONG, stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, "
                    + "ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, "
                    + "lasttransfer BOOLEAN)");
            db.execSQL("CREATE TABLE IF NOT EXISTS TraceAggregations("
                    + "id INTEGER PRIMARY KEY, uid INTEGER, "
                    + "timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, "
                    + "txbyteswifi LONG)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Speedtest("
                    + "id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, "
                    + "date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, "
                    + "filesize_upload INTEGER, speed_upload INTEGER, " + "website STRING, website_size INTEGER, website_time INTEGER, "
                    + "feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING, "
                    + "networktype INTEGER, networksubtype INTEGER, networkprovider STRING,"
                    + "videotitle TEXT,videoqual TEXT,videores TEXT,videolength INTEGER,videoloadtime INTEGER,videothroughput REAL,videodata INTEGER,"
                    + "videostallcnt INTEGER,videostalltime INTEGER,videofbstalltime INTEGER,videofbloadtime INTEGER, config INTEGER,"
                    + "videofbthroughput INTEGER,throughputcalc INTEGER" + ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages("
                    + "id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest("
                    + "id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER, "
                    + "iResponseCode INTEGER, iErrorCode INTEGER, iNwTypePre INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS QOS("
                    + "id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)");
            // The composite key allows one row per day for each iType: 1 for the totals and 2 to 5
            // for the place-based slices.
            db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic("
                    + "iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))");

            // Holds one row per day start, type and direction. addCdr adds to iValue in place
            // rather than inserting a duplicate row.
            db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(" + "dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, "
                    + "PRIMARY KEY (dtTs, iType, iDir))");

            db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks("
                    + "id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING, iState INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets("
                    + "ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER, provider STRING, providername STRING)");

            db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength("
                    + "date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS FT(" + "date INTEGER, starts INTEGER, duration INTEGER, name String, uid INTEGER, "
                    + "PRIMARY KEY (date,name) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS Battery("
                    + "ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, temperature INTEGER, display INTEGER,"
                    + " dozemode INTEGER, powersavemode INTEGER, batteryoptimization INTEGER, "
                    + "PRIMARY KEY (ts) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration("
                    + "ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, PRIMARY KEY (ts,rat,display) )");

            db.execSQL("CREATE TABLE IF NOT EXISTS AppDataBuckets("
                    + "uid INTEGER, startTs INTEGER, endTs INTEGER, rxBytes INTEGER, txBytes INTEGER, roaming INTEGER, state INTEGER, technology INTEGER, "
                    + "PRIMARY KEY (uid,startTs,roaming,state,technology) )");
        }

        private void upgradeFrom1(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
        }

        /**
         * Creates TxMessages without iZone and iType. upgradeFrom14 appends those two columns,
         * which yields the onCreate layout.
         */
        private void upgradeFrom2(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages("
                    + "id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
        }

        /**
         * Derives type from the old ismobile text: 'false' becomes 1 and 'true' becomes 3. Rows
         * with any other ismobile value keep the default 0.
         */
        private void upgradeFrom3(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
            db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
            db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");
        }

        // Reads the legacy values of the Configuration table and drops the table
        private void upgradeFrom4(SQLiteDatabase db) {
            final PrefsEditor m_xPrefs = new PrefsEditor();

            Cursor cursor = null;
            // Each of the three lookups runs in its own try block. A missing row, an unparsable
            // value or a missing Configuration table therefore does not stop the following lookups
            // or the DROP.
            try {
                cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);

                if (cursor.moveToFirst()) {
                    Long.parseLong(cursor.getString(0));
                }
            } catch (Exception e) {
                // a missing or invalid legacy value is ignored
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'", null);

                if (cursor.moveToFirst()) {
                    Integer.parseInt(cursor.getString(0));
                }
            } catch (Exception e) {
                // a missing or invalid legacy value is ignored
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'", null);

                if (cursor.moveToFirst()) {
                    Boolean.parseBoolean(cursor.getString(0));
                }

            } catch (Exception e) {
                // a missing or invalid legacy value is ignored
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            m_xPrefs.apply();

            // Runs whether or not the lookups succeeded. IF EXISTS keeps it from failing when the
            // table is absent.
            db.execSQL("DROP TABLE IF EXISTS Configuration");
        }

        private void upgradeFrom5(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
        }

        private void upgradeFrom6(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
            db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
        }

        /**
         * Creates ConnectTest with its first eight columns. upgradeFrom23 and upgradeFrom27 later
         * append the response, error and previous network type columns.
         */
        private void upgradeFrom7(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS ConnectTest("
                    + "id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)");
        }

        /**
         * Creates QOS without iPowerOff; upgradeFrom9 appends that column.
         */
        private void upgradeFrom8(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS QOS("
                    + "id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)");
        }

        private void upgradeFrom9(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE QOS ADD COLUMN iPowerOff INTEGER DEFAULT 0");
        }

        /**
         * Here iDay alone is the primary key. upgradeFrom11 rebuilds the table with the key (iDay,
         * iType).
         */
        private void upgradeFrom10(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS TotalTraffic("
                    + "iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)");
        }

        /**
         * SQLite cannot change a primary key with ALTER TABLE, so the table is copied into a
         * temporary table with the new key, dropped, recreated and refilled. The added iType
         * column defaults to 1, so every earlier row becomes a total-traffic row. The SELECT *
         * copies work because all three tables share the same column order.
         */
        private void upgradeFrom11(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE TotalTraffic ADD COLUMN iType INTEGER DEFAULT 1; ");
            db.execSQL("CREATE TABLE TotalTraffic_temp (" + "iDay INTEGER, rxmobile LONG, txmobile LONG, " + "rxwifi LONG, txwifi LONG, "
                    + "iType INTEGER,  " + "PRIMARY KEY (iDay,iType)); ");
            db.execSQL("INSERT INTO TotalTraffic_temp SELECT * FROM TotalTraffic;");
            db.execSQL("DROP TABLE TotalTraffic;");
            db.execSQL("CREATE TABLE TotalTraffic (iDay INTEGER, rxmobile LONG, " + "txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER, "
                    + "PRIMARY KEY(iDay,iType));");
            db.execSQL("INSERT INTO TotalTraffic SELECT * FROM TotalTraffic_temp;");
            db.execSQL("DROP TABLE TotalTraffic_temp;");
        }

        private void upgradeFrom12(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS CdrStatistics(" + "dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, "
                    + "PRIMARY KEY (dtTs, iType, iDir))");
        }

        private void upgradeFrom13(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");
        }

        private void upgradeFrom14(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
            db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");
        }

        /**
         * Creates SchedTasks without iState; upgradeFrom20 appends that column.
         */
        private void upgradeFrom16(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS SchedTasks("
                    + "id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)");
        }

        /**
         * FeedbackTickets starts without the provider columns; upgradeFrom21 appends provider and
         * providername.
         */
        private void upgradeFrom17(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS FeedbackTickets("
                    + "ts LONG PRIMARY KEY, ticket_id STRING, lat REAL, lon REAL, type INTEGER, comment STRING, state INTEGER)");
        }

        private void upgradeFrom18(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS SignalStrength("
                    + "date INTEGER, id INTEGER, dBm_value INTEGER, count INTEGER, PRIMARY KEY ( date, id, dBm_value) )");
        }

        private void upgradeFrom19(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS FT(" + "date INTEGER, starts INTEGER, duration INTEGER, name STRING, uid INTEGER, "
                    + "PRIMARY KEY (date, name) )");
        }

        private void upgradeFrom20(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE SchedTasks ADD COLUMN iState INTEGER");
        }

        private void upgradeFrom21(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN provider STRING");
            db.execSQL("ALTER TABLE FeedbackTickets ADD COLUMN providername STRING");
        }

        private void upgradeFrom22(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN networktype INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN networksubtype INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkprovider STRING");
        }

        private void upgradeFrom23(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iResponseCode INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iErrorCode INTEGER DEFAULT 0");
        }

        /**
         * Battery starts without batteryoptimization; upgradeFrom29 appends that column.
         */
        private void upgradeFrom24(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Battery("
                    + "ts INTEGER, level INTEGER, status INTEGER, voltage INTEGER, temperature INTEGER, display INTEGER,"
                    + " dozemode INTEGER, powersavemode INTEGER, " + "PRIMARY KEY (ts) )");
        }

        /**
         * Adds the video columns in the same order as onCreate. Existing rows get -1 in most
         * numeric video columns and 31 in config.
         */
        private void upgradeFrom25(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videotitle TEXT");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoqual TEXT");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videores TEXT");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videolength INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videoloadtime INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videothroughput REAL DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videodata INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostallcnt INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videostalltime INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbstalltime INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbloadtime INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN config INTEGER DEFAULT 31");
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN videofbthroughput INTEGER DEFAULT -1");
        }

        private void upgradeFrom26(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS RATDuration("
                    + "ts INTEGER, rat INTEGER, display INTEGER, duration INTEGER, PRIMARY KEY (ts,rat,display) )");
        }

        private void upgradeFrom27(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE ConnectTest ADD COLUMN iNwTypePre INTEGER DEFAULT 0");
        }

        /**
         * Removes TraceApps, which onCreate does not create.
         */
        private void upgradeFrom28(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS TraceApps");
        }

        private void upgradeFrom29(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Battery ADD COLUMN batteryoptimization INTEGER DEFAULT 0");
        }

        private void upgradeFrom30(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE Speedtest ADD COLUMN throughputcalc INTEGER DEFAULT 0");
        }

        private void upgradeFrom31(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS AppDataBuckets("
                    + "uid INTEGER, startTs INTEGER, endTs INTEGER, rxBytes INTEGER, txBytes INTEGER, roaming INTEGER, state INTEGER, technology INTEGER, "
                    + "PRIMARY KEY (uid,startTs,roaming,state,technology) )");
        }

        /**
         * Applies the step for oldVersion and then calls itself with oldVersion + 1. A file at
         * version 29 therefore runs upgradeFrom29, upgradeFrom30 and upgradeFrom31, and version 32
         * then reaches the default branch, which ends the chain. newVersion is passed along but
         * never compared, so each schema version bump needs its own case here as well as the new
         * number in the constructor.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logInfo(LOG_TAG, "Upgraded database from Version " + oldVersion);

            switch (oldVersion) {
            case 1:
                upgradeFrom1(db);
                break;
            case 2:
                upgradeFrom2(db);
                break;
            case 3:
                upgradeFrom3(db);
                break;
            case 4:
                upgradeFrom4(db);
                break;
            case 5:
                upgradeFrom5(db);
                break;
            case 6:
                upgradeFrom6(db);
                break;
            case 7:
                upgradeFrom7(db);
                break;
            case 8:
                upgradeFrom8(db);
                break;
            case 9:
                upgradeFrom9(db);
                break;
            case 10:
                upgradeFrom10(db);
                break;
            case 11:
                upgradeFrom11(db);
                break;
            case 12:
                upgradeFrom12(db);
                break;
            case 13:
                upgradeFrom13(db);
                break;
            case 14:
                upgradeFrom14(db);
                break;
            // Version 15 to 16 has no schema change. The case must stay so the chain continues
            // past it instead of stopping at the default branch.
            case 15:
                break;
            case 16:
                upgradeFrom16(db);
                break;
            case 17:
                upgradeFrom17(db);
                break;
            case 18:
                upgradeFrom18(db);
                break;
            case 19:
                upgradeFrom19(db);
                break;
            case 20:
                upgradeFrom20(db);
                break;
            case 21:
                upgradeFrom21(db);
                break;
            case 22:
                upgradeFrom22(db);
                break;
            case 23:
                upgradeFrom23(db);
                break;
            case 24:
                upgradeFrom24(db);
                break;
            case 25:
                upgradeFrom25(db);
                break;
            case 26:
                upgradeFrom26(db);
                break;
            case 27:
                upgradeFrom27(db);
                break;
            case 28:
                upgradeFrom28(db);
                break;
            case 29:
                upgradeFrom29(db);
                break;
            case 30:
                upgradeFrom30(db);
                break;
            case 31:
                upgradeFrom31(db);
                break;
            // Reached at the current version or at any unknown one; returning here ends the
            // recursion.
            default:
                return;
            }

            // Upgrade one version at a time until we reach the current version
            onUpgrade(db, oldVersion + 1, newVersion);
            Logger.logInfo(LOG_TAG, "Database upgrade finished");
        }
    }

    /**
     * Open database connection
     */
    public void openDatabase() {
        Logger.logVerbose(LOG_TAG, "open database");
        try {
            if (database != null && database.isOpen()) {
                Logger.logVerbose(LOG_TAG, "db already open => exit method.");
                return;
            }
            database = (new DatabaseHelper(context, settings.getDbName())).getWritableDatabase();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logDebug(LOG_TAG, "open(): " + e.toString());
        }
    }

    /**
     * Returns false when no connection exists as well as when the connection is read-only.
     */
    public boolean isDatabaseWritable() {
        return database != null && !database.isReadOnly();
    }

    /**
     * Query a table
     *
     * @return Cursor used to iterate
     */
    public Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Returns the new row id, or -1 after a reported failure; a null name makes bindString throw
     * and leads to -1. uid and the flags are bound as text, and the INTEGER affinity of those
     * columns stores them as integers again.
     */
    public long insertTrace(int uid, String packageName, String applicationName, boolean hidden, boolean packageResolved,
            boolean labelResolved, boolean uidAssigned) {
        try {
            insertTraceStmt.bindString(1, Integer.toString(uid));
            insertTraceStmt.bindString(2, packageName);
            insertTraceStmt.bindString(3, applicationName);

            // Bits are set as hidden=1, packageResolved=2, labelResolved=4 and uidAssigned=8.
            int iFlags = 0;
            if (hidden) {
                iFlags |= 1;
            }
            if (packageResolved) {
                iFlags |= 2;
            }
            if (labelResolved) {
                iFlags |= 4;
            }
            if (uidAssigned) {
                iFlags |= 8;
            }
            insertTraceStmt.bindString(4, Integer.toString(iFlags));
            return insertTraceStmt.executeInsert();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * The Trace row is looked up by its id, passed as traceId. The method returns that row's uid
     * column, or -1 if a lookup fails, for example with SQLiteDoneException when there is no row.
     */
    public int loadTraceEntry(UidTraffic traffic, int traceId) {
        try {
            String idString = Integer.toString(traceId);
            selectPackageNameStmt.bindString(1, idString);
            String packageName = selectPackageNameStmt.simpleQueryForString();

            selectAppNameStmt.bindString(1, idString);
            String appName = selectAppNameStmt.simpleQueryForString();

            traffic.setNames(packageName, appName);

            selectFlagsStmt.bindString(1, idString);
            // iFlags is read as text and parsed; a value that is not an integer throws and the
            // method returns -1.
            int iFlags = Integer.parseInt(selectFlagsStmt.simpleQueryForString());

            traffic.hidden = (iFlags & 1) != 0;
            traffic.packageResolved = (iFlags & 2) != 0;
            traffic.labelResolved = (iFlags & 4) != 0;
            traffic.uidAssigned = (iFlags & 8) != 0;

            selectUidStmt.bindString(1, idString);
            return (int) selectUidStmt.simpleQueryForLong();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * Returns -1 instead of a count when the query fails, so a caller must check for it before
     * treating the result as a row count.
     */
    public int countTraceRows() {
        try {
            return (int) traceCountStmt.simpleQueryForLong();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * The three updates run in one transaction. If any of them throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back all three, so the uid never differs between the
     * tables.
     */
    public void updateUid(int iOldUid, int iNewUid) {
        try {
            database.beginTransaction();

            updateAggregationsUidStmt.bindLong(1, iNewUid);
            updateAggregationsUidStmt.bindLong(2, iOldUid);
            updateAggregationsUidStmt.execute();

            updateTraceEntriesUidStmt.bindLong(1, iNewUid);
            updateTraceEntriesUidStmt.bindLong(2, iOldUid);
            updateTraceEntriesUidStmt.execute();

            updateTraceUidStmt.bindLong(1, iNewUid);
            updateTraceUidStmt.bindLong(2, iOldUid);
            updateTraceUidStmt.execute();

            database.setTransactionSuccessful();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Delete all data from table
     *
     * @param table
     *            name of the table
     */
    private void clearTable(String table) {
        // A null or read-only database turns every clear method into a no-op without an error.
        if (database == null || database.isReadOnly()) {
            return;
        }

        if (table != null) {
            try {
                database.delete(table, null, null);
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logExceptionWithMessage(LOG_TAG, e, "delete table " + table);
            }
        }
    }

    /**
     * delete complete contents from tables Trace, TraceEntries and TraceAggregations
     */
    public void deleteEntries() {
        // Unlike clearTable, this method has no try block, so a delete failure reaches the caller.
        // In storeConnections such an exception is caught and the surrounding transaction is
        // rolled back.
        if (database == null || database.isReadOnly()) {
            return;
        }
        Logger.logInfo(LOG_TAG, "deleteEntries() started");

        database.delete("Trace", null, null);
        database.delete("TraceEntries", null, null);
        database.delete("TraceAggregations", null, null);

        Logger.logInfo(LOG_TAG, "deleteEntries() finished");
    }

    /**
     * delete complete contents from table TotalTraffic
     */
    public void clearTotalTraffic() {
        clearTable("TotalTraffic");
    }

    /**
     * delete complete contents from table FeedbackTickets
     */
    public void clearFeedbackTickets() {
        clearTable("FeedbackTickets");
    }

    /**
     * delete complete contents from table SchedTasks
     */
    public void clearSchedTasks() {
        clearTable("SchedTasks");
    }

    /**
     * delete complete contents from table FT
     */
    public void clearFt() {
        clearTable("FT");
    }

    /**
     * delete complete contents from table SignalStrength
     */
    public void clearSignalStrength() {
        clearTable("SignalStrength");
    }

    /**
     * delete total calls from table CdrStatics
     */
    public void deleteTotalCalls() {
        // The type list matches the selection in loadCdrData. Together with the SMS list of
        // deleteTotalSms and loadCdrSms it covers types 0 to 16 without overlap, so a new type
        // belongs in the matching delete and load pair.
        try {
            if (database != null && !database.isReadOnly()) {
                database.delete(
                        "CdrStatistics",
                        "iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8 or iType = 6"
                                + " or iType = 12 or iType = 9 or iType = 7 or iType = 13 or iType = 10", null);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logExceptionWithMessage(LOG_TAG, e, "delete Total Call");

        }
    }

    /**
     * delete total sms from table CdrStatics
     */
    public void deleteTotalSms() {
        try {
            if (database != null && !database.isReadOnly()) {
                // Uses the same five SMS types as loadCdrSms.
                database.delete("CdrStatistics", "iType = 3 or iType = 4 or iType = 15 or iType = 14 or iType = 16", null);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logExceptionWithMessage(LOG_TAG, e, "delete Total SMS");

        }
    }

    public void clearQos() {
        clearTable("QOS");
    }

    /**
     * delete complete contents from table Battery
     */
    public void clearBattery() {
        clearTable("Battery");
    }

    public void clearRatDuration() {
        clearTable("RATDuration");
    }

    /**
     * delete complete contents from table Speedtest
     */
    public void clearSpeedtest() {
        clearTable("Speedtest");
    }

    /**
     * Deletes every row whose date equals the result's timestamp. A null result, or one without a
     * positive timestamp, is ignored.
     */
    public void deleteSpeedtestEntry(SpeedTestResult speedTestResult) {
        try {
            if (speedTestResult != null && speedTestResult.getTimestamp() > 0) {
                final long whereTimestamp = speedTestResult.getTimestamp();
                if (database != null && !database.isReadOnly()) {
                    database.delete("Speedtest", "date = " + String.valueOf(whereTimestamp), null);
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logExceptionWithMessage(LOG_TAG, e, "delete speedtest entry");
        }
    }

    /**
     * Uses one placeholder per result. For example, three results give date IN (?,?,?) with the
     * three timestamps bound as arguments.
     */
    public void deleteSpeedtestEntries(List<SpeedTestResult> speedTestResults) {
        try {
            if (speedTestResults != null && !speedTestResults.isEmpty()) {
                String[] whereTimestamps = new String[speedTestResults.size()];
                for (int i = 0; i < speedTestResults.size(); i++) {
                    whereTimestamps[i] = String.valueOf(speedTestResults.get(i).getTimestamp());
                }

                if (database != null && !database.isReadOnly()) {
                    final String where = String.format("date IN (%s)", TextUtils.join(",", Collections.nCopies(whereTimestamps.length, "?")));
                    database.delete("Speedtest", where, whereTimestamps);
                }
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logExceptionWithMessage(LOG_TAG, e, "delete speedtest entry");
        }
    }

    private int countSpeedtestRows() {
        try {
            return (int) speedtestCountStmt.simpleQueryForLong();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * Lets the table grow 10 rows past the limit before trimming it back to the limit, so a delete
     * runs once every ten inserts rather than on each one. A configured limit below 5 or above 500
     * falls back to keeping 100 rows with trimming at 110. With a limit of 50, the delete runs
     * once 60 rows exist and keeps the 50 highest ids. Returns the number of deleted rows, or 0 on
     * failure.
     */
    private int trimSpeedtest() {
        int deletedRows = 0;

        try {
            /* Check if we have too many rows */
            int iLimit = settings.getStConfig().getSpeedtestLimit();
            int maxItems = 110;
            if (iLimit < 5 || iLimit > 500) {
                maxItems = 110;
                iLimit = 100;
            } else {
                maxItems = iLimit + 10;
            }

            // countSpeedtestRows returns -1 on failure, which never reaches maxItems, so a failed
            // count skips trimming.
            if (countSpeedtestRows() >= maxItems) {
                /* Delete outdated values */
                deletedRows =
                        database.delete(
                                "Speedtest",
                                "id not in ( select id from Speedtest order by id desc limit ? )", new String[] { String.valueOf(iLimit) });

                Logger.logVerbose(LOG_TAG, "Deleted " + deletedRows + " rows from table Speedtest.");
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        }

        return deletedRows;
    }

    /**
     * Trimming runs after every insert attempt, including one that failed.
     */
    public void insertSpeedtest(SpeedTestResult st) {
        try {
            // bind data values to statement
            bindSpeedtest(st);
            insertSpeedtestStmt.executeInsert();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        }

        // trim table
        trimSpeedtest();
    }

    /**
     * packPair combines each ping pair before binding, and unpackPair splits it again in
     * loadSpeedtests. Null strings are replaced by empty strings because bindString rejects null.
     */
    private void bindSpeedtest(SpeedTestResult st) {
        // columns 3 (network) and 19 (networkdetail) stay unbound
        insertSpeedtestStmt.bindString(1, String.valueOf(st.getDownloadBytes()));
        insertSpeedtestStmt.bindString(2, String.valueOf(st.getDownlinkThroughput()));
        insertSpeedtestStmt.bindLong(4, st.getTimestamp());
        // Compress 2 double values into 1 double
        insertSpeedtestStmt.bindDouble(5, packPair(st.getHttpPingMin(), st.getIcmpPingMin()).doubleValue());
        insertSpeedtestStmt.bindDouble(6, packPair(st.getHttpPingAvg(), st.getIcmpPingAvg()).doubleValue());
        insertSpeedtestStmt.bindDouble(7, packPair(st.getHttpPingMax(), st.getIcmpPingMax()).doubleValue());
        insertSpeedtestStmt.bindDouble(8, packPair(st.getHttpPingDeviation(), st.getIcmpPingMdev()).doubleValue());
        insertSpeedtestStmt.bindDouble(9, st.getLongitude());
        insertSpeedtestStmt.bindDouble(10, st.getLatitude());

        insertSpeedtestStmt.bindString(11, String.valueOf(st.getUploadBytes()));
        insertSpeedtestStmt.bindString(12, String.valueOf(st.getUplinkThroughput()));
        insertSpeedtestStmt.bindString(13, st.getWebsiteUrl() != null ? st.getWebsiteUrl() : "");
        insertSpeedtestStmt.bindString(14, String.valueOf(st.getWebsiteKilobytes()));
        insertSpeedtestStmt.bindString(15, String.valueOf(st.getWebsiteLoadTime()));
        insertSpeedtestStmt.bindString(16, String.valueOf(st.getFeedbackDownload()));
        insertSpeedtestStmt.bindString(17, String.valueOf(st.getFeedbackUpload()));
        insertSpeedtestStmt.bindString(18, String.valueOf(st.getFeedbackPing()));

        insertSpeedtestStmt.bindLong(20, st.getNetworkType());
        insertSpeedtestStmt.bindLong(21, st.getNetworkSubtype());
        insertSpeedtestStmt.bindString(22, st.getNetworkName() != null ? st.getNetworkName() : "");
        insertSpeedtestStmt.bindString(23, st.getVideoTitle() != null ? st.getVideoTitle() : "");
        // The video URL is stored in the videoqual column; loadSpeedtests reads it from index 24
        // back into setVideoUrl.
        insertSpeedtestStmt.bindString(24, st.getVideoUrl() != null ? st.getVideoUrl() : "");
        insertSpeedtestStmt.bindString(25, st.getVideoResolution() != null ? st.getVideoResolution() : "");

        insertSpeedtestStmt.bindLong(26, st.getVideoDuration());
        insertSpeedtestStmt.bindLong(27, st.getVideoLoadTime());
        insertSpeedtestStmt.bindDouble(28, st.getVideoThroughput());
        insertSpeedtestStmt.bindLong(29, st.getVideoBytes());

        insertSpeedtestStmt.bindLong(30, st.getVideoStallCount());
        insertSpeedtestStmt.bindLong(31, st.getVideoStallTime());
        insertSpeedtestStmt.bindLong(32, st.getFeedbackVideoStallTime());
        insertSpeedtestStmt.bindLong(33, st.getFeedbackVideoLoadTime());
        insertSpeedtestStmt.bindLong(34, st.getFlags());
        insertSpeedtestStmt.bindLong(35, st.getFeedbackVideoThroughput());
        insertSpeedtestStmt.bindLong(36, st.getCalculationMethod().toInteger());
    }

    /**
     * Loads all rows when startId is 0 or less, and otherwise only rows with an id above startId.
     * The first row the cursor returns goes into the last slot, so the array is reversed relative
     * to the query order. On failure the empty or partly filled array is returned, with null in
     * the slots not yet filled.
     */
    public SpeedTestResult[] loadSpeedtests(int startId) {
        SpeedTestResult results[] = new SpeedTestResult[0];

        Cursor cursor = null;
        String strWhere = "";

        if (startId > 0) {
            strWhere = "id > " + String.valueOf(startId);
        }

        try {
            cursor = queryTable("Speedtest", null, strWhere, null, null, null, null, null);

            int count = cursor.getCount();

            if (count > 0) {
                results = new SpeedTestResult[count];
                cursor.moveToFirst();

                int index = count - 1;
                do {
                    // Index 4 is the date column, which becomes the result's timestamp.
                    SpeedTestResult result = new SpeedTestResult(cursor.getLong(4));
                    double[] vals;

                    result.setDownloadBytes(cursor.getInt(1));

                    result.setDownlinkThroughput(cursor.getInt(2));

                    // unpack 1 double into 2 values
                    vals = unpackPair(cursor.getDouble(5));
                    result.setHttpPingMin(vals[0]);
                    result.setIcmpPingMin(vals[1]);

                    // unpack 1 double into 2 values
                    vals = unpackPair(cursor.getDouble(6));
                    result.setHttpPingAvg(vals[0]);
                    result.setIcmpPingAvg(vals[1]);

                    // unpack 1 double into 2 values
                    vals = unpackPair(cursor.getDouble(7));
                    result.setHttpPingMax(vals[0]);
                    result.setIcmpPingMax(vals[1]);

                    // unpack 1 double into 2 values
                    vals = unpackPair(cursor.getDouble(8));
                    result.setHttpPingDeviation(vals[0]);
                    result.setIcmpPingMdev(vals[1]);

                    result.setLongitude(cursor.getDouble(9));

                    result.setLatitude(cursor.getDouble(10));

                    result.setUploadBytes(cursor.getInt(11));
                    result.setUplinkThroughput(cursor.getInt(12));

                    result.setWebsiteUrl(cursor.getString(13));

                    result.setWebsiteKilobytes(cursor.getInt(14));
                    result.setWebsiteLoadTime(cursor.getInt(15));
                    result.setFeedbackDownload(cursor.getInt(16));
                    result.setFeedbackUpload(cursor.getInt(17));
                    result.setFeedbackPing(cursor.getInt(18));

                    result.setNetworkType(cursor.getInt(20));
                    result.setNetworkSubtype(cursor.getInt(21));
                    result.setNetworkName(cursor.getString(22));

                    result.setVideoTitle(cursor.getString(23));

                    result.setVideoUrl(cursor.getString(24));

                    result.setVideoResolution(cursor.getString(25));

                    result.setVideoDuration(cursor.getLong(26)); // long
                    result.setVideoLoadTime(cursor.getLong(27)); // long
                    result.setVideoThroughput(cursor.getLong(28)); // long
                    result.setVideoBytes(cursor.getLong(29)); //long

                    result.setVideoStallCount(cursor.getInt(30)); // int
                    result.setVideoStallTime(cursor.getLong(31)); // long
                    result.setFeedbackVideoStallTime(cursor.getInt(32)); // int
                    result.setFeedbackVideoLoadTime(cursor.getInt(33)); // int

                    result.setFlags(cursor.getInt(34)); // int
                    result.setFeedbackVideoThroughput((long) cursor.getInt(35)); // long
                    result.setCalculationMethod(ThroughputCalculationMethod.fromInteger(cursor.getInt(36)));

                    results[index--] = result;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Stores d1 in the upper part by scaling it by 100000. For d1 = 25 and d2 = 12.5 the result is
     * 2500012.5.
     */
    private Double packPair(double d1, double d2) {
        return d1 * 100000 + d2;
    }

    /**
     * Splits the value using the integer quotient of pair / 100000, so 2500012.5 gives 25 and
     * 12.5. The round trip is exact only while d1 is a whole number and d2 lies between 0 and
     * 100000. A fraction of d1 ends up in the second value: 25.5 and 12 pack to 2550012, which
     * splits into 25 and 50012. A null pair yields two zeros.
     */
    private double[] unpackPair(Double pair) {
        double ret[] = { 0.0, 0.0 };

        if (pair != null) {
            int i = (int) (pair / 100000);
            ret[0] = i;
            ret[1] = pair - (i * 100000);
        }

        return ret;
    }

    public int countTxMessageRows() {
        try {
            return (int) txMessageCountStmt.simpleQueryForLong();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * Returns true even when no row had that id, because the deleted count is not checked.
     */
    public boolean deleteTxMessage(int iPrimaryKey) {
        try {
            Logger.logWarn(LOG_TAG, "TxMessages: delete row with primary key = " + iPrimaryKey);
            database.delete("TxMessages", "id=" + iPrimaryKey, null);
            return true;
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return false;
        }
    }

    /**
     * The attempts value goes into iTxFlags. insertTxMessage fills that column from getCounters,
     * and loadTxMessage reads it back through setCounters.
     */
    public boolean updateTxAttempts(int iPrimaryKey, int attempts) {
        try {
            Logger.logVerbose(LOG_TAG, "TxMessages: set tx attempts of id " + iPrimaryKey + " to " + attempts);

            // create a new map of values, where column names are the keys
            ContentValues initialValues = new ContentValues();
            initialValues.put("iTxFlags", attempts);

            // update
            database.update("TxMessages", initialValues, "id=" + iPrimaryKey, null);

            return true;
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return false;
        }
    }

    /**
     * Deletes messages created outside now ± windowMillis, measured against the last sync
     * time. Both the older and the future-dated ones are removed. Returns -1 on failure.
     */
    public int deleteOldTxMessages(long windowMillis) {
        // now comes from SystemInfo.getCurrentDate(), and two deletes drop rows created before now
        // - windowMillis and after now + windowMillis. With a window of 86400000 ms, every row
        // outside one day on either side of now is removed. dtCreated is bound as text in
        // insertTxMessage, but its numeric affinity stores it as a number, so these numeric
        // comparisons hold.
        int iRows = 0;

        try {
            long now = SystemInfo.getCurrentDate().getTime();
            iRows += database.delete("TxMessages", "dtCreated < " + (now - windowMillis), null);
            iRows += database.delete("TxMessages", "dtCreated > " + (now + windowMillis), null);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            iRows = -1;
            Logger.logException(LOG_TAG, e);
        }
        return iRows;
    }

    /**
     * Loads first data in row from db table and sets parameters in report config. Checks first if any data in
     * db exist.<br>
     *
     * @return True if any data exist in db, false if no data exist
     */
    public boolean loadTxMessage(ReportConfig cfg) {
        // A limit of one row without ORDER BY returns whichever row SQLite yields first, so
        // messages are not guaranteed to come out in creation order. This method has no try block,
        // so query errors reach the caller.
        Cursor cursor = queryTable("TxMessages", null, null, null, null, null, null, "1");

        boolean bExist = cursor.moveToFirst();

        if (bExist) {
            // Fill cfg
            cfg.setId(cursor.getInt(0)) // id
                    .setTimestamp(cursor.getLong(1)) // dtCreated
                    .setCounters(cursor.getInt(2)) // iTxFlags
                    .setServiceCode(cursor.getInt(3)) // iIdService
                    .setPayload(cursor.getString(4)) // sMessageGzipped
                    .setMessageCode(cursor.getInt(5)) // iZone
                    .setType(ReportConfig.MessageType.fromCode(cursor.getInt(6))); // iType
        }

        cursor.close();
        return bExist;
    }

    /**
     * Returns the new row id, or -1. Numbers are bound as text and converted back by column
     * affinity. iType stores the message type's code, which loadTxMessage maps back with
     * MessageType.fromCode.
     */
    public long insertTxMessage(ReportConfig cfg) {
        try {
            // bind data values to statement
            insertTxMessageStmt.bindString(1, Long.toString(cfg.getTimestamp()));
            insertTxMessageStmt.bindString(2, Integer.toString(cfg.getCounters()));
            insertTxMessageStmt.bindString(3, Integer.toString(cfg.getServiceCode()));
            insertTxMessageStmt.bindString(4, cfg.getPayload());
            insertTxMessageStmt.bindString(5, Integer.toString(cfg.getMessageCode()));
            insertTxMessageStmt.bindString(6, Integer.toString(cfg.getType().getCode()));
            return insertTxMessageStmt.executeInsert();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * load all SMS entries from table CdrStatistics
     */
    public CdrData[] loadCdrSms() {
        // As in loadCdrData, the array is filled from the end, so the first cursor row becomes the
        // last element. An exception partway through leaves null in the slots not yet filled.
        Cursor cursor = null;
        final String strWhere = "iType = 3 or iType = 14 or iType = 15 or iType = 16 or iType = 4";

        CdrData[] result = new CdrData[0];

        try {
            cursor = queryTable("CdrStatistics", null, strWhere, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                result = new CdrData[iCount];
                cursor.moveToFirst();

                int iIndex = iCount - 1;
                do {
                    CdrData cdr = new CdrData();
                    cdr.setTimestamp(cursor.getLong(0));
                    cdr.setType(cursor.getInt(1));
                    cdr.setDirection(cursor.getInt(2));
                    cdr.setValue(cursor.getInt(3));
                    result[iIndex--] = cdr;

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Uses the same call-type selection as deleteTotalCalls. Columns 0 to 3 are dtTs, iType, iDir
     * and iValue.
     */
    public CdrData[] loadCdrData() {
        Cursor cursor;
        final String strWhere =
                "iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8 or iType = 6"
                        + " or iType = 12 or iType = 9 or iType = 7 or iType = 13 or iType = 10";

        CdrData[] result = new CdrData[0];

        cursor = null;
        try {
            cursor = queryTable("CdrStatistics", null, strWhere, null, null, null, null, null);

            int iCount = cursor.getCount();
            if (iCount > 0) {
                result = new CdrData[iCount];
                cursor.moveToFirst();

                int iIndex = iCount - 1;
                do {
                    CdrData cdr = new CdrData();
                    cdr.setTimestamp(cursor.getLong(0));
                    cdr.setType(cursor.getInt(1));
                    cdr.setDirection(cursor.getInt(2));
                    cdr.setValue(cursor.getInt(3));
                    result[iIndex--] = cdr;
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Adds every QOS row to the map keyed by dtDay, overwriting entries that are already there.
     * Returns true only when at least one day was already in the map before it was overwritten; it
     * does not report whether any row was loaded.
     */
    public boolean loadQos(TreeMap<Integer, QosCounters> timeQosMap) {
        boolean b_items_exit_in_map = false;
        Cursor cursor = null;
        try {
            cursor = queryTable("QOS", null, null, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    QosCounters data = new QosCounters();
                    data.setInService(cursor.getInt(2));
                    data.setNoService(cursor.getInt(3));
                    data.setEmergencyOnly(cursor.getInt(4));
                    data.setPowerOff(cursor.getInt(5));
                    // Column 1 is dtDay; column 0, the id, is not used.
                    Integer iBucketTime = cursor.getInt(1);
                    // check existing of key before writing
                    if (timeQosMap.containsKey(iBucketTime) == true) {
                        b_items_exit_in_map = true;
                    }
                    // write in map
                    timeQosMap.put(iBucketTime, data);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return b_items_exit_in_map;
    }

    /**
     * Stores the counters for first/last service and no service of the given
     * day. Rows outside the kept day range and the row of the given day are
     * deleted first:<br>
     * (dtDay <= day - range + 365 and dtDay > day) or dtDay = day, if
     * day - range < 1, otherwise (dtDay <= day - range) or dtDay = day
     *
     * @param qosCount
     *            Current counters
     * @param day
     *            Current day
     * @param keptDays
     *            Number of days to persist
     * @return Success whether data was stored
     */
    public boolean storeQos(QosCounters qosCount, int day, int keptDays) {
        // Example: day 10 with keptDays 30 gives a cutoff of -20. The delete then removes days 11
        // to 345 and day 10, keeping 346 to 365 and 1 to 9 before the new day 10 is inserted. Day
        // 100 with keptDays 30 removes every day up to 70, plus day 100. The delete and the insert
        // share one transaction, so false means both were rolled back.
        if (qosCount == null) {
            return false;
        }
        try {
            String strSelection = null;

            long cutoffDay = day - keptDays;

            database.beginTransaction();

            try {
                if (cutoffDay < 1) {
                    strSelection =
                            "(dtDay <= " + (cutoffDay + 365) + " and dtDay > " + (day) + ")";

                } else {
                    strSelection = "(dtDay <= " + (cutoffDay) + ")";
                }
                if (strSelection != null) {
                    strSelection += " or ( dtDay = " + (day) + ")";
                }

                database.delete("QOS", strSelection, null);

                insertQosStmt.bindLong(1, day);
                insertQosStmt.bindLong(2, qosCount.getInService());
                insertQosStmt.bindLong(3, qosCount.getNoService());
                insertQosStmt.bindLong(4, qosCount.getEmergencyOnly());
                insertQosStmt.bindLong(5, qosCount.getPowerOff());
                insertQosStmt.execute();

                database.setTransactionSuccessful();
                return true;

            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return false;
    }

    /**
     * Adds the iType 1 rows to the map keyed by day, overwriting existing keys. The place-based
     * rows with iType 2 to 5 are left out.
     */
    public void loadTotalTraffic(Map<Integer, TrafficCounters> trafficByDay) {
        Integer m_iZero = 0;
        Cursor cursor = null;
        try {
            String strWhere = "iType = 1";
            cursor = queryTable("TotalTraffic", null, strWhere, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    // These indexes must match the binding order in storeTotalTraffic: mobileRx,
                    // mobileTx, wifiRx, wifiTx in columns 1 to 4.
                    Integer iBucketTime = cursor.getInt(0);
                    TrafficCounters trafficCounter = new TrafficCounters();
                    trafficCounter.mobileRx = cursor.getLong(1);
                    trafficCounter.mobileTx = cursor.getLong(2);
                    trafficCounter.wifiRx = cursor.getLong(3);
                    trafficCounter.wifiTx = cursor.getLong(4);

                    trafficByDay.put(iBucketTime, trafficCounter);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces only the iType 1 rows, so the place slices written by storeTrafficByPlace survive.
     * Each map key becomes one row, and any failure rolls the table back to its previous rows.
     */
    public void storeTotalTraffic(TreeMap<Integer, TrafficCounters> trafficByDay) {
        if (trafficByDay == null) {
            return;
        }
        try {
            Iterator<Map.Entry<Integer, TrafficCounters>> myIterator = trafficByDay.entrySet().iterator();

            database.beginTransaction();

            try {
                // Deleting the iType 1 rows first means that days missing from the map are dropped
                // from storage.
                database.delete("TotalTraffic", "iType = 1", null);

                while (myIterator.hasNext()) {
                    final Map.Entry<Integer, TrafficCounters> entry = myIterator.next();
                    final TrafficCounters trafficCounter = entry.getValue();
                    insertTotalTrafficStmt.bindString(1, entry.getKey().toString());
                    insertTotalTrafficStmt.bindLong(2, trafficCounter.mobileRx);
                    insertTotalTrafficStmt.bindLong(3, trafficCounter.mobileTx);
                    insertTotalTrafficStmt.bindLong(4, trafficCounter.wifiRx);
                    insertTotalTrafficStmt.bindLong(5, trafficCounter.wifiTx);
                    insertTotalTrafficStmt.bindLong(6, 1L);
                    insertTotalTrafficStmt.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Replaces the trace tables by the given traces.
     *
     * @return true if the traces were stored
     */
    public boolean storeConnections(Hashtable<Integer, UidTraffic> traces) {
        // deleteEntries and every store call share this transaction, so if any of them fails the
        // old trace tables are restored. Each non-null value stores itself through this helper. A
        // null map just empties the three tables and returns true.
        try {
            database.beginTransaction();

            try {
                deleteEntries();
                if (traces != null) {
                    Enumeration<Integer> keys = traces.keys();
                    while (keys.hasMoreElements()) {
                        UidTraffic uidTraffic = traces.get(keys.nextElement());
                        if (uidTraffic != null) {
                            uidTraffic.store(this);
                        }
                    }
                }
                database.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        }

        return false;
    }

    /**
     * Maps each place to its iType (SPENT_OUT 2, HOME 3, WORK 4, ROAMING 5), the same mapping that
     * storeTrafficByPlace writes. A place outside these four returns without touching the map.
     */
    public void loadTrafficByPlace(final TreeMap<Integer, TrafficCounters> locTrafficMap, final LocTrafficMediator.Place place) {
        Integer m_iZero = 0;
        Cursor cursor = null;
        String strWhere = null;
        switch (place) {
        case SPENT_OUT:
            strWhere = "iType = 2";
            break;
        case HOME:
            strWhere = "iType = 3";
            break;
        case WORK:
            strWhere = "iType = 4";
            break;
        case ROAMING:
            strWhere = "iType = 5";
            break;
        default:
            return;
        }

        try {
            cursor = queryTable("TotalTraffic", null, strWhere, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    Integer iBucketTime = cursor.getInt(0);
                    TrafficCounters trafficCounter = new TrafficCounters();
                    trafficCounter.mobileRx = cursor.getLong(1);
                    trafficCounter.mobileTx = cursor.getLong(2);
                    trafficCounter.wifiRx = cursor.getLong(3);
                    trafficCounter.wifiTx = cursor.getLong(4);

                    locTrafficMap.put(iBucketTime, trafficCounter);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces only the rows of this place's iType, inside one transaction. Rows of other places
     * and the totals stay untouched.
     */
    public void storeTrafficByPlace(TreeMap<Integer, TrafficCounters> locTrafficMap, final LocTrafficMediator.Place place) {
        if (locTrafficMap == null) {
            return;
        }
        String strWhere = null;
        int iDBType;
        switch (place) {
        case SPENT_OUT:
            strWhere = "iType = 2";
            iDBType = 2;
            break;
        case HOME:
            strWhere = "iType = 3";
            iDBType = 3;
            break;
        case WORK:
            strWhere = "iType = 4";
            iDBType = 4;
            break;
        case ROAMING:
            strWhere = "iType = 5";
            iDBType = 5;
            break;
        default:
            return;
        }
        try {
            Iterator<Map.Entry<Integer, TrafficCounters>> myIterator = locTrafficMap.entrySet().iterator();

            database.beginTransaction();

            try {
                database.delete("TotalTraffic", strWhere, null);

                while (myIterator.hasNext()) {
                    final Map.Entry<Integer, TrafficCounters> entry = myIterator.next();
                    final TrafficCounters trafficCounter = entry.getValue();
                    insertTotalTrafficStmt.bindString(1, entry.getKey().toString());
                    insertTotalTrafficStmt.bindLong(2, trafficCounter.mobileRx);
                    insertTotalTrafficStmt.bindLong(3, trafficCounter.mobileTx);
                    insertTotalTrafficStmt.bindLong(4, trafficCounter.wifiRx);
                    insertTotalTrafficStmt.bindLong(5, trafficCounter.wifiTx);
                    insertTotalTrafficStmt.bindLong(6, iDBType);
                    insertTotalTrafficStmt.execute();
                }

                database.setTransactionSuccessful();

            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);

            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Appends to the given list without clearing it. Columns 7 and 8, provider and providername,
     * supply the cell info and the operator.
     */
    public void loadFeedbackTickets(final List<IncidentTicket> tickets) {
        Cursor cursor = null;

        try {
            cursor = queryTable("FeedbackTickets", null, null, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    IncidentTicket ticket = new IncidentTicket();
                    ticket.setTimestamp(cursor.getLong(0));
                    ticket.setTicketId(cursor.getString(1));
                    ticket.setLatitude(cursor.getDouble(2));
                    ticket.setLongitude(cursor.getDouble(3));
                    ticket.setAlarmId(cursor.getInt(4));
                    ticket.setComment(cursor.getString(5));
                    ticket.setStatus(cursor.getInt(6));

                    ticket.setCellInfo(cursor.getString(7));
                    ticket.setOperator(cursor.getString(8));

                    tickets.add(ticket);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces all tickets in one transaction. ts is the primary key, so two tickets with the same
     * timestamp make execute throw. The delete is then rolled back along with the inserts, which
     * leaves the old tickets in place.
     */
    public void storeFeedbackTickets(List<IncidentTicket> tickets) {
        if (tickets == null) {
            return;
        }

        try {
            Iterator<IncidentTicket> i = tickets.iterator();

            database.beginTransaction();

            try {
                database.delete("FeedbackTickets", null, null);
                while (i.hasNext()) {
                    IncidentTicket ticket = i.next();
                    insertFeedbackTicketStmt.bindLong(1, ticket.getTimestamp());
                    insertFeedbackTicketStmt.bindString(2, ticket.getTicketId());
                    insertFeedbackTicketStmt.bindDouble(3, ticket.getLatitude());
                    insertFeedbackTicketStmt.bindDouble(4, ticket.getLongitude());
                    insertFeedbackTicketStmt.bindLong(5, ticket.getAlarmId());
                    insertFeedbackTicketStmt.bindString(6, ticket.getComment());
                    insertFeedbackTicketStmt.bindLong(7, ticket.getStatus());

                    insertFeedbackTicketStmt.bindString(8, ticket.getCellInfo());
                    insertFeedbackTicketStmt.bindString(9, ticket.getOperator());

                    insertFeedbackTicketStmt.execute();
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * getCellLocation is stored in sCell as its toString form. A null value from the getters makes
     * binding throw, which is reported and skips the insert.
     */
    public void insertConnectTest(ConnectTestRecord ct) {
        try {
            // bind data values to statement
            insertConnectTestStmt.bindLong(1, ct.getTimestamp());
            insertConnectTestStmt.bindString(2, ct.getOperator());
            insertConnectTestStmt.bindLong(3, ct.getNetworkType());
            insertConnectTestStmt.bindString(4, ct.getCellLocation().toString());
            insertConnectTestStmt.bindLong(5, ct.getLocationCode());
            insertConnectTestStmt.bindLong(6, ct.getSignal());
            insertConnectTestStmt.bindLong(7, ct.getDelay());
            insertConnectTestStmt.bindLong(8, ct.getResponseCode());
            insertConnectTestStmt.bindLong(9, ct.getErrorCode());
            insertConnectTestStmt.bindLong(10, ct.getNetworkTypePre());
            insertConnectTestStmt.executeInsert();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        }
    }

    /**
     * A test counts as failed when its response is something other than 200, 304 or -1 while
     * iErrorCode is not -1, or when iErrorCode is positive. For example, response 500 with error 0
     * counts, response -1 with error 3 counts, and response 200 with error 0 does not. MOBILE
     * keeps rows with iNwTypePre above -1, WIFI keeps rows with -1, and any other scope counts
     * both. Only tests with a dtTs after startTime are included.
     */
    public int countConnectFailures(long startTime, NetworkTypeResolver.NetworkScope networkType) {
        long counter = 0;
        try {
            String query = "select count(*) from ConnectTest where dtTs > ?"
                    + " AND ((iResponseCode != 200 AND iResponseCode != 304 AND iResponseCode != -1 AND iErrorCode != -1)"
                    + " OR iErrorCode > 0)";
            if (networkType == NetworkTypeResolver.NetworkScope.MOBILE) {
                query += " AND iNwTypePre > -1 ";
            } else if (networkType == NetworkTypeResolver.NetworkScope.WIFI) {
                query += " AND iNwTypePre == -1";
            }
            // Compiled on each call because the SQL text depends on the scope, and closed after
            // use.
            SQLiteStatement cs = database.compileStatement(query);
            cs.bindLong(1, startTime);
            counter = cs.simpleQueryForLong();
            cs.close();

            return (int) counter;
        } catch (SQLiteDoneException e) {
            // no result row
            return 0;
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        }
        return (int) counter;
    }

    /**
     * Counts all tests after startTime, using the same scope filter as countConnectFailures, so
     * the two counts cover the same set of rows.
     */
    public int countConnects(long startTime, NetworkTypeResolver.NetworkScope networkType) {
        long counter = 0;
        try {
            String query = "select count(*) from ConnectTest where dtTs > ?";
            if (networkType == NetworkTypeResolver.NetworkScope.MOBILE) {
                query += " AND iNwTypePre > -1 ";
            } else if (networkType == NetworkTypeResolver.NetworkScope.WIFI) {
                query += " AND iNwTypePre == -1";
            }
            SQLiteStatement cs = database.compileStatement(query);
            cs.bindLong(1, startTime);
            counter = cs.simpleQueryForLong();
            cs.close();

            return (int) counter;
        } catch (SQLiteDoneException e) {
            // no result row
            return 0;
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        }
        return (int) counter;
    }

    public void clearConnectTest() {
        clearTable("ConnectTest");
    }

    /**
     * The cutoff is the start of the current day on a clock shifted by the default time zone
     * offset, moved back iDaysBackwards days. For example, with a shifted time of 3 days and 5
     * hours since the epoch and iDaysBackwards 1, the cutoff is exactly 2 days, and rows with an
     * earlier dtTs are deleted. Returns the deleted count, or -1 on failure.
     */
    public int deleteOldConnectTests(int iDaysBackwards) {
        int iRows = 0;
        try {
            long now = SystemInfo.getCurrentTimeMillis();
            long nowWithOffset = now + TimeZone.getDefault().getOffset(now);
            long ts = nowWithOffset - nowWithOffset % 86400000L - ((long) iDaysBackwards)
                    * 86400000L;

            String strSelection = "dtTs < ? ";
            String[] strSelectionArgs = new String[] { String.valueOf(ts) };

            iRows += database.delete("ConnectTest", strSelection, strSelectionArgs);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            iRows = -1;
        }
        return iRows;
    }

    /**
     * Updates all non zero cdr entries of given cdr list. <br>
     *
     * @param cdrs
     *            cdr entries
     */
    public void updateCdrs(CdrData[] cdrs) {
        // Entries with a value of 0 or less are skipped, so they neither create rows nor change
        // stored sums.
        if (cdrs != null && cdrs.length > 0) {
            for (CdrData cdr : cdrs) {
                if (cdr.getValue() > 0) {
                    addCdr(cdr);
                }
            }
        }
    }

    /**
     * Adds the value of the given entry to the stored value of the same day, type and direction
     *
     * @param data
     *            cdr entry
     * @return count of changed rows
     */
    private int updateCdr(CdrData data) {
        // The value is concatenated into the SQL, while the keys are bound. dtTs is normalized
        // with DateUtil.startOfDay, so every entry of a day maps to one row. Only SQLException is
        // caught; it yields 0, which makes insertCdr try an insert.
        int rows = 0;
        try {
            String strQueryUpdate =
                    "UPDATE OR ABORT CdrStatistics " + "SET iValue = iValue + " + data.getValue()
                            + " WHERE dtTs = ? AND iType = ? AND iDir = ?";

            SQLiteStatement cdrUpdateStatement = database.compileStatement(strQueryUpdate);
            cdrUpdateStatement.bindLong(1, DateUtil.startOfDay(data.getTimestamp()));
            cdrUpdateStatement.bindLong(2, data.getType());
            cdrUpdateStatement.bindLong(3, data.getDirection());
            rows = cdrUpdateStatement.executeUpdateDelete();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "updateCDR: ", e);
            TMCoreMediator.reportException(e);
        }
        return rows;
    }

    /**
     * Adds CdrData to database. First it adds the value to an existing entry of the
     * same day, type and direction. If no such entry exists it inserts a new entry.
     *
     * @param cdrData
     *            cdr entry
     */
    public void addCdr(CdrData cdrData) {
        // Delegates to insertCdr, which performs the add-or-insert.
        insertCdr(cdrData);
    }

    @Deprecated
    public void insertCdr(CdrData cdr) {
        // Example: two entries on the same day with type 3, direction 1 and values 2 and 3 leave
        // one row with iValue 5. The first call finds no row and inserts; the second updates that
        // row.
        int rowsUpdated = updateCdr(cdr);
        if (rowsUpdated <= 0) {
            ContentValues values = new ContentValues(4);
            values.put("dtTs", DateUtil.startOfDay(cdr.getTimestamp()));
            values.put("iType", cdr.getType());
            values.put("iDir", cdr.getDirection());
            values.put("iValue", cdr.getValue());
            try {
                database.insert("CdrStatistics", null, values);
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            }
        }
    }

    /**
     * sum all outgoing/incoming calls/sms
     *
     * @param types
     *            all types which should be summarized
     * @param direction
     *            Direction <br>
     *            - Incoming/Outgoing/...
     *
     * @return sum of all types in given time for the given direction
     */
    public int sumCdrs(long startTime, long endTime, int[] types, int direction) {
        // Sums rows with startTime <= dtTs < endTime and the given direction, for any of the given
        // types. Three types give the clause ( iType = ? OR iType = ? OR iType = ?) with the types
        // bound at positions 4, 5 and 6. An empty array fails on types[0], and like any other
        // error this returns 0.
        SQLiteStatement smt = null;
        int nResult = 0;
        try {
            String sql =
                    "select sum(iValue)" + " from CdrStatistics"
                            + " where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( iType = ?";

            if (types.length > 1) {
                for (int i = 1; i < types.length; i++) {
                    sql += " OR iType = ?";
                }
            }
            sql += ")";

            smt = database.compileStatement(sql);
            smt.bindLong(1, startTime);
            smt.bindLong(2, endTime);
            smt.bindLong(3, direction);
            smt.bindLong(4, types[0]);
            if (types.length > 1) {
                for (int i = 1; i < types.length; i++) {
                    smt.bindLong(4 + i, types[i]);
                }
            }
            nResult = (int) smt.simpleQueryForLong();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);

        } finally {
            if (smt != null) {
                smt.close();
            }
        }

        return nResult;
    }

    /**
     * delete calls, which is older than given days
     *
     * @param iDaysBackwards
     *            days backwards counted
     *
     * @return number of deleted rows
     */
    public int deleteOldCdrs(int iDaysBackwards) {
        int iRows = 0;
        try {
            long now = SystemInfo.getCurrentTimeMillis();
            long nowWithOffset = now + TimeZone.getDefault().getOffset(now);
            long ts = nowWithOffset - nowWithOffset % 86400000L - ((long) iDaysBackwards)
                    * 86400000L;

            String strSelection = "dtTs < ? ";
            String[] strSelectionArgs = new String[] { String.valueOf(ts) };

            iRows += database.delete("CdrStatistics", strSelection, strSelectionArgs);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
            iRows = -1;
        }
        return iRows;
    }

    /**
     * Selects the tasks that overlap the range: dtEnd at or after startTime and dtStart before
     * endTime. With a range of 100 to 200, a task from 50 to 100 is included and one from 200 to
     * 300 is not.
     */
    public ScheduledTask[] loadScheduledTasks(long startTime, long endTime) {
        Cursor cursor = null;
        ScheduledTask[] result = new ScheduledTask[0];

        try {
            String sql = "SELECT * FROM SchedTasks WHERE dtEnd >= " + startTime + " AND " + "dtStart < " + endTime;

            cursor = database.rawQuery(sql, null);

            int count = cursor.getCount();

            if (count > 0 && cursor.moveToFirst()) {
                result = new ScheduledTask[count];

                int index = 0;
                do {
                    // The stored text is Base64-decoded and passed through DataCodec.crcXorBytes
                    // with the same constant that saveTaskWithState gives DataCodec.xorKeystream.
                    // The result is then parsed as JSON. A row that fails any step ends the loop,
                    // and the already sized array is returned with null in the remaining slots.
                    byte[] rawData = Base64.decode(cursor.getString(6).getBytes(), Base64.NO_WRAP);
                    DataCodec.crcXorBytes(rawData, 0, rawData.length, -8526607216885045059L);
                    String xorText = new String(rawData);
                    JSONObject json = new JSONObject(xorText);
                    ScheduledTask task = new ScheduledTask(json);
                    // read state
                    task.setState(cursor.getInt(7));
                    result[index] = task;
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Saves the task with state 0.
     */
    public void saveTask(final String type, final String name, final String identifier, final long startTime, final long endTime,
            final String data) {
        saveTaskWithState(type, name, identifier, startTime, endTime, data, 0);
    }

    /**
     * Updates the row whose sIdentifier matches and inserts a new row only when none matched, so
     * identifier acts as the unique key for tasks. sData holds data after DataCodec.xorKeystream
     * with a fixed constant, followed by Base64 encoding without line breaks.
     */
    public void saveTaskWithState(final String type, final String name, final String identifier, final long startTime,
            final long endTime, final String data, final int state) {

        ContentValues values = new ContentValues(7);
        values.put("sType", type);
        values.put("sName", name);
        values.put("sIdentifier", identifier);
        values.put("dtStart", startTime);
        values.put("dtEnd", endTime);

        byte[] crcData = data.getBytes();
        DataCodec.xorKeystream(crcData, 0, crcData.length, -8526607216885045059L);
        crcData = Base64.encode(crcData, Base64.NO_WRAP);
        values.put("sData", new String(crcData));

        values.put("iState", state);

        int rows = 0;

        try {
            rows = updateTask(identifier, values);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        if (rows <= 0) {
            try {
                database.insert("SchedTasks", null, values);
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
        }
    }

    /**
     * Returns the number of changed rows; saveTaskWithState treats 0 as the signal to insert.
     */
    public int updateTask(final String identifier, ContentValues values) {
        return database.update("SchedTasks", values, "sIdentifier = ?", new String[] { identifier });
    }

    /**
     * Deletes the tasks whose dtEnd lies before the given time; returns 0 on failure.
     */
    public int deleteFinishedTasks(long timestampUTC) {
        int rows = 0;

        try {
            rows += database.delete("SchedTasks", "dtEnd < ? ", new String[] { String.valueOf(timestampUTC) });
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return rows;
    }

    /**
     * Builds an AND of the criteria that are set: non-empty strings, positive times and a state
     * other than -1. For type A and state 2 the clause is sType = ? AND iState = ? with the
     * arguments A and 2. When nothing is set the clause stays empty, and SQLiteDatabase.delete
     * then removes every task. startTime and endTime compare strictly.
     */
    public int deleteTasks(final String type, final String name, final String identifier, final long startTime, final long endTime,
            final int state) {
        final List<String[]> argsList = new ArrayList<String[]>();
        final String AND = " AND ";

        if (type.length() > 0) {
            argsList.add(new String[] { "sType = ?", type });
        }

        if (name.length() > 0) {
            argsList.add(new String[] { "sName = ?", name });
        }

        if (identifier.length() > 0) {
            argsList.add(new String[] { "sIdentifier = ?", identifier });
        }

        if (startTime > 0) {
            argsList.add(new String[] { "dtStart > ?", String.valueOf(startTime) });
        }

        if (endTime > 0) {
            argsList.add(new String[] { "dtEnd < ?", String.valueOf(endTime) });
        }

        if (state != -1) {
            argsList.add(new String[] { "iState = ?", String.valueOf(state) });
        }

        final int listSize = argsList.size();
        final String[] args = new String[listSize];
        String where = "";

        for (int i = 0; i < listSize; i++) {
            final String[] pair = argsList.get(i);
            if (i == 0) {
                where = pair[0];
            } else {
                where += AND + pair[0];
            }
            args[i] = pair[1];
        }

        int rows = 0;

        try {
            rows += database.delete("SchedTasks", where, args);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
        return rows;
    }

    /**
     * Each insert has its own catch, so a row that violates the (date, id, dBm_value) key, or
     * fails in any other way, is skipped while the rest still commit. The transaction keeps the
     * whole batch to a single commit.
     */
    public void storeSignalTrace(List<SignalEntity> aList) {

        try {

            database.beginTransaction();
            try {

                Logger.logInfo(LOG_TAG, "Started store SignalStrengthTrace to db");
                for (SignalEntity signalEntity : aList) {

                    try {
                        insertSignalStrengthStmt.bindLong(1, signalEntity.getDate());
                        insertSignalStrengthStmt.bindLong(2, signalEntity.getId());
                        insertSignalStrengthStmt.bindLong(3, signalEntity.getDbmValue());
                        insertSignalStrengthStmt.bindLong(4, signalEntity.getCount());

                        insertSignalStrengthStmt.executeInsert();
                        Logger.logInfo(LOG_TAG, "insert SignalEntity: " + signalEntity.toString());
                    } catch (Exception e) {
                        Logger.logException(LOG_TAG, e);
                        TMCoreMediator.reportException(e);
                    }
                }

                database.setTransactionSuccessful();
                Logger.logInfo(LOG_TAG, "Finished SignalStrengthTrace to db");
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

    }

    /**
     * Merges the rows dated at or after ref_time into one histogram per key. Ids 1 to 4 select the
     * four named keys, and any other id goes to the off histogram. Histograms already in the map
     * are extended, not replaced.
     */
    public void loadSignalSummaries(HashMap<String, SignalHistogram> signalTraceMap, long ref_time) {
        Cursor cursor = null;

        try {
            cursor = queryTable("SignalStrength", null, "date >= ?", new String[] { String.valueOf(ref_time) }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    SignalEntity sEntity =
                            new SignalEntity(Long.parseLong(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                                    Integer.parseInt(cursor.getString(2)), Integer.parseInt(cursor.getString(3)));
                    Logger.logInfo(LOG_TAG, "load SignalEntity:   " + sEntity.toString());
                    String key = "off";
                    if (sEntity.getId() == 1) {
                        key = "mobile GSM";
                    } else if (sEntity.getId() == 2) {
                        key = "mobile LTE";
                    } else if (sEntity.getId() == 3) {
                        key = "wifi GSM";

                    } else if (sEntity.getId() == 4) {
                        key = "wifi LTE";
                    }
                    SignalHistogram hist = signalTraceMap.get(key);
                    if (hist == null) {
                        hist = new SignalHistogram();
                        hist.addValue(sEntity.getDbmValue(), sEntity.getCount(), 0L);
                        signalTraceMap.put(key, hist);
                    } else {
                        hist.addValue(sEntity.getDbmValue(), sEntity.getCount(), 0L);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Has no try block, so a delete error reaches the caller.
     */
    public void deleteOldSignals(long ts) {
        Logger.logInfo(LOG_TAG, "Hello from deleteSST");
        database.delete("SignalStrength", "date < ?", new String[] { String.valueOf(ts) });

    }

    public void storeFacetime(HashMap<String, FaceTimeEntry> facetimeMap) {
        // hole von jedem FT eine liste aller buckets
        // loesche in db alles
        // gehe liste durch und inserte jeden bucket mit name
        // ts | start | duration |name

        try {

            // The delete and all inserts share one transaction. A failed bucket insert is caught
            // for that bucket alone and skipped, so the rest commit. The uid column is always
            // written as 0.
            database.beginTransaction();
            try {
                database.delete("FT", null, null);

                Logger.logInfo(LOG_TAG, "Started store Facetime to db");

                for (FaceTimeEntry ftentry : facetimeMap.values()) {

                    SparseArray<FaceTimeEntry.Bucket> buckets = ftentry.getBuckets();
                    // Each bucket key becomes the date column. With the (date, name) key, a name
                    // has at most one row per bucket key.
                    for (int i = 0; i < buckets.size(); i++) {
                        FaceTimeEntry.Bucket bucket = buckets.valueAt(i);
                        Integer key_timestamp = buckets.keyAt(i);

                        try {
                            Logger.logInfo(LOG_TAG,
                                    "insert Facetime entry: " + ftentry.getName() + "|" + key_timestamp + "|" + bucket.starts + "|"
                                            + bucket.durationSeconds);

                            insertFtStmt.bindLong(1, key_timestamp);
                            insertFtStmt.bindLong(2, bucket.starts);
                            insertFtStmt.bindLong(3, bucket.durationSeconds);
                            insertFtStmt.bindString(4, ftentry.getName());
                            insertFtStmt.bindLong(5, 0);

                            insertFtStmt.executeInsert();
                        } catch (Exception e) {
                            Logger.logException(LOG_TAG, e);
                            TMCoreMediator.reportException(e);
                        }

                    }
                }

                database.setTransactionSuccessful();
                Logger.logInfo(LOG_TAG, "Finished SignalStrengthTrace to db");
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

    }

    /**
     * Groups the rows by name into one FaceTimeEntry per name and adds one bucket per row.
     * putBucket takes the duration before starts, unlike the column order.
     */
    public HashMap<String, FaceTimeEntry> loadFacetime() {

        HashMap<String, FaceTimeEntry> map = new HashMap<String, FaceTimeEntry>();

        Cursor cursor = null;

        try {
            cursor = queryTable("FT", null, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {

                    int date = (int) cursor.getLong(0);
                    int starts = (int) cursor.getLong(1);
                    int duration = (int) cursor.getLong(2);
                    String name = cursor.getString(3);
                    long uid = cursor.getLong(4);

                    FaceTimeEntry entry = map.get(name);

                    if (entry == null) {
                        entry = new FaceTimeEntry(name);
                        map.put(name, entry);
                    }
                    entry.putBucket(date, duration, starts);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * @return Success of persisting data
     */
    public boolean storeBattery(TreeMap<Long, BatteryRecord> bat, int keptDays) {
        // Deletes rows at or before now minus keptDays and inserts every record of the map in the
        // same transaction. The insert is a plain INSERT on the ts primary key, so a record whose
        // timestamp is still stored after the delete throws. That rolls back the delete as well
        // and returns false.
        if (bat == null) {
            return false;
        }
        long now = SystemInfo.getCurrentTimeMillis();
        // keptDays is a number of days. For example, 7 deletes rows with a ts at or before now
        // minus 604800000 ms.
        long keptMillis = (long) keptDays * 86400000L;
        try {
            String strSelection = null;

            long deleteTimestamp = now - keptMillis;

            database.beginTransaction();

            try {
                strSelection = "(ts <= " + (deleteTimestamp) + ")";
                database.delete("Battery", strSelection, null);

                for (BatteryRecord br : bat.values()) {
                    insertBatteryStmt.bindLong(1, br.getTimestamp());
                    insertBatteryStmt.bindLong(2, br.getLevel());
                    insertBatteryStmt.bindLong(3, br.getStatus());
                    insertBatteryStmt.bindLong(4, br.getVoltage());
                    insertBatteryStmt.bindLong(5, br.getTemperature());
                    insertBatteryStmt.bindLong(6, br.getDisplayState());
                    insertBatteryStmt.bindLong(7, br.getDozeMode().getCode());
                    insertBatteryStmt.bindLong(8, br.getPowerSaveMode().getCode());
                    insertBatteryStmt.bindLong(9, br.getBatteryOptimization().getCode());
                    insertBatteryStmt.execute();
                }
                database.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return false;
    }

    /**
     * Returns the rows keyed, and therefore sorted, by timestamp. The three stored codes are
     * mapped back to state enums with fromCode.
     */
    public TreeMap<Long, BatteryRecord> loadBattery() {
        TreeMap<Long, BatteryRecord> map = new TreeMap<Long, BatteryRecord>();

        Cursor cursor = null;
        try {
            cursor = queryTable("Battery", null, null, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    long timestamp = cursor.getLong(0);
                    int level = cursor.getInt(1);
                    int status = cursor.getInt(2);
                    int voltage = cursor.getInt(3);
                    int temperature = cursor.getInt(4);
                    int displayState = cursor.getInt(5);
                    int dozeMode = cursor.getInt(6);
                    int powerSaveMode = cursor.getInt(7);
                    int batteryOptimization = cursor.getInt(8);

                    BatteryStates.DozeState dozeState = BatteryStates.DozeState.fromCode(dozeMode);
                    BatteryStates.PowerSaveState powerSaveState = BatteryStates.PowerSaveState.fromCode(powerSaveMode);
                    BatteryStates.OptimizationState optimizationState = BatteryStates.OptimizationState.fromCode(batteryOptimization);

                    BatteryRecord br = new BatteryRecord(timestamp, level, status, voltage, temperature, displayState, dozeState,
                            powerSaveState, optimizationState);

                    map.put(timestamp, br);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Load RAT Durations from the RATDuration table
     * 
     * @param daysBackwards
     *            How many days to go back for record older than today. For this, the timestamp of each record is
     *            compared to the start of the current day, less the number of days expressed by daysBackwards - 1
     * @return List with individual WANRat duration
     */
    public List<RatTraceEntry> loadRatDurations(int daysBackwards) {
        List<RatTraceEntry> ratDurations = new ArrayList<RatTraceEntry>();
        // For daysBackwards 1 the window starts at the start of today; for 3 it starts two days
        // earlier. The display column is read as the roaming flag.
        long startTimestamp =
                DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis())
                        - (daysBackwards - 1) * 86400000L;
        String where = "(ts >= " + (startTimestamp) + ")";
        Cursor cursor = null;
        try {
            cursor = queryTable("RATDuration", null, where, null, null, null, null, null);

            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    RatTraceEntry ratDuration = new RatTraceEntry();
                    ratDuration.time = cursor.getLong(0);
                    ratDuration.networkType = cursor.getInt(1);
                    ratDuration.roaming = cursor.getInt(2) > 0;
                    ratDuration.duration = cursor.getLong(3);
                    ratDurations.add(ratDuration);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ratDurations;
    }

    /**
     * Stores Rat durations into the RATDuration table
     * 
     * @param ratDurations
     *            List with WAN RAT durations
     * @param daysBackwards
     *            How many days to go back for deleting the record older than today. For this, the timestamp of
     *            each record is compared to the start of the current day, less the number of days expressed by
     *            daysBackwards
     * @return true if operation completed successfully
     */
    public boolean storeRatDurations(List<RatTraceEntry> ratDurations, int daysBackwards) {
        if (ratDurations == null) {
            return false;
        }
        // With daysBackwards 7, rows at or before the start of today minus 7 days are deleted,
        // while loadRatDurations(7) reads from the start of today minus 6 days.
        long now = DateUtil.startOfDay(SystemInfo.getCurrentTimeMillis());
        long keptMillis = (long) daysBackwards * 86400000L;
        try {
            String strSelection = null;

            long deleteTimestamp = now - keptMillis;

            database.beginTransaction();

            try {

                strSelection = "(ts <= " + (deleteTimestamp) + ")";
                database.delete("RATDuration", strSelection, null);
                // INSERT OR REPLACE overwrites an entry with the same ts, rat and roaming flag, so
                // storing the same list again does not fail.
                for (RatTraceEntry ratDuration : ratDurations) {
                    insertRatDurationStmt.bindLong(1, ratDuration.time);
                    insertRatDurationStmt.bindLong(2, ratDuration.networkType);
                    insertRatDurationStmt.bindLong(3, ratDuration.roaming ? 1 : 0);
                    insertRatDurationStmt.bindLong(4, ratDuration.duration);
                    insertRatDurationStmt.execute();
                }

                database.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
                Logger.logException(LOG_TAG, e);
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }

        return false;
    }

    /**
     * Replaces the rows of one bearer inside a transaction, leaving the other bearer's rows in
     * place. On any failure the delete is rolled back and false is returned. A null list returns
     * false without touching the table.
     */
    public boolean replaceAppDataBuckets(final List<DataUsageReader.UsageBucket> list, final BearerType bearer) {
        boolean success = false;

        if (list == null) {
            return false;
        }

        try {
            database.beginTransaction();

            final int count = database.delete("AppDataBuckets", "technology = " + bearer.code, null);
            Logger.logInfo(LOG_TAG, "AppDataBuckets: " + count + " rows deleted");

            for (DataUsageReader.UsageBucket entry : list) {
                insertAppDataBucketStmt.bindLong(1, entry.getUid());
                insertAppDataBucketStmt.bindLong(2, entry.getStartTs());
                insertAppDataBucketStmt.bindLong(3, entry.getEndTs());
                insertAppDataBucketStmt.bindLong(4, entry.getRxBytes());
                insertAppDataBucketStmt.bindLong(5, entry.getTxBytes());
                insertAppDataBucketStmt.bindLong(6, entry.getRoaming());
                insertAppDataBucketStmt.bindLong(7, entry.getState());
                insertAppDataBucketStmt.bindLong(8, bearer.code);
                insertAppDataBucketStmt.execute();
            }

            database.setTransactionSuccessful();
            success = true;

        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        } finally {
            database.endTransaction();
        }

        return success;
    }

    /**
     * Returns only this bearer's buckets. The selection already fixes the technology, so it is not
     * passed to UsageBucket.
     */
    public List<DataUsageReader.UsageBucket> loadAppDataBuckets(final BearerType bearer) {
        List<DataUsageReader.UsageBucket> result = new ArrayList<DataUsageReader.UsageBucket>();

        Cursor cursor = null;
        try {
            cursor = queryTable("AppDataBuckets", null, "technology = ?", new String[] { String.valueOf(bearer.code) }, null, null, null,
                    null);
            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                do {
                    int uid = cursor.getInt(0);
                    long startTs = cursor.getLong(1);
                    long endTs = cursor.getLong(2);
                    long rxBytes = cursor.getLong(3);
                    long txBytes = cursor.getLong(4);
                    int roaming = cursor.getInt(5);
                    int state = cursor.getInt(6);

                    result.add(new DataUsageReader.UsageBucket(uid, startTs, endTs, rxBytes, txBytes, roaming, state));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            Logger.logException(LOG_TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
