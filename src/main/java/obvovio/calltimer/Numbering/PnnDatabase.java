/*
 * Keeps one shared, reference-counted SQLite connection to the file "pnn.db", which holds number
 * ranges in table h and three id-to-text lookup tables i, j and k; it fills them from a
 * gzip-compressed JSON raw resource and resolves phone numbers against them. Callers get the
 * instance from getInstance, which opens a connection on first use or after the count has fallen
 * to zero, and each such call must be matched by one close. importFromResource drops and recreates
 * all four tables inside one transaction and stores the lookup texts through the encryptor from
 * AreaCodeValidator. findNumberRange normalizes a number with the rule from NumberingFactory and
 * picks one range row, and getNumberDetails builds on it by decrypting the three texts for that
 * row's ids.
 */
package obvovio.calltimer.Numbering;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import obvovio.calltimer.AreaCodeValidator;

/**
 * Una clase singleton para acceder a la base de datos que contiene los prefijos
 */
public class PnnDatabase {
    /**
     * Creates the four tables when the version 1 file is first opened, with the same statements
     * importFromResource runs after dropping them.
     */
    private class DbHelper extends SQLiteOpenHelper {

        @SuppressWarnings("unused")
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table h has seven non-null integer columns keyed by the pair (h_a, h_b);
            // findNumberRange reads h_a as the prefix, h_b as the start of a range and h_c as its
            // length, and returns h_d to h_g.
            db.execSQL(String.format("create table %s ( %s integer unsigned not null, %s integer unsigned not null, %s integer unsigned not null, "
                            + "%s integer unsigned not null, %s integer unsigned not null, "
                            + "%s integer unsigned not null, %s integer unsigned not null, "
                            + "PRIMARY KEY (%s,%s) )",
                    TABLE_H, RESTid_h_a, RESTid_h_b, RESTid_h_c,
                    RESTid_h_d, RESTid_h_e,
                    RESTid_h_f, RESTid_h_g,
                    RESTid_h_a, RESTid_h_b));

            // Tables i, j and k each map an integer id to one text value, which importFromResource
            // stores encrypted.
            db.execSQL(String.format("create table %s ( %s integer unsigned PRIMARY KEY, %s text not null)",
                    TABLE_I, RESTid_i_a, RESTid_i_b));
            db.execSQL(String.format("create table %s ( %s integer unsigned PRIMARY KEY, %s text not null)",
                    TABLE_J, RESTid_j_a, RESTid_j_b));
            db.execSQL(String.format("create table %s ( %s integer unsigned PRIMARY KEY, %s text not null)",
                    TABLE_K, RESTid_k_a, RESTid_k_b));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Referencia estática a sí mismo
     */
    private static volatile PnnDatabase instance = null;
    /**
     * El número de usos de la base de datos. Se incrementa cada vez que se crea una nueva referencia
     */
    private static volatile int refCount;

    /**
     * Used to build the helper, to open the raw resource and to obtain the encryptor and the
     * numbering rule.
     */
    private Context context;
    private DbHelper dbHelper;
    /**
     * Set by open; it stays null if both getWritableDatabase and getReadableDatabase threw, and
     * isOpen then reports false.
     */
    private SQLiteDatabase database;

    /**
     * importFromResource fills h, i, j and k from the JSON tables numeracion_comprimida, estado,
     * municipio and compania respectively.
     */
    private static final String TABLE_H = "h";
    private static final String TABLE_I = "i";
    private static final String TABLE_J = "j";
    private static final String TABLE_K = "k";

    /**
     * Each column name is its table name plus a letter suffix, for example h_a.
     */
    private static final String RESTid_h_a = TABLE_H + "_a";
    private static final String RESTid_h_b = TABLE_H + "_b";
    private static final String RESTid_h_c = TABLE_H + "_c";
    private static final String RESTid_h_d = TABLE_H + "_d";
    private static final String RESTid_h_e = TABLE_H + "_e";
    private static final String RESTid_h_f = TABLE_H + "_f";
    private static final String RESTid_h_g = TABLE_H + "_g";

    private static final String RESTid_i_a = TABLE_I + "_a";
    private static final String RESTid_i_b = TABLE_I + "_b";
    private static final String RESTid_j_a = TABLE_J + "_a";
    private static final String RESTid_j_b = TABLE_J + "_b";
    private static final String RESTid_k_a = TABLE_K + "_a";
    private static final String RESTid_k_b = TABLE_K + "_b";

    /**
     * Only builds the helper, so no file is opened until open runs; it also sets the static count
     * to zero, which getInstance then raises to one.
     */
    private PnnDatabase(Context ctx) {
        context = ctx;
        dbHelper = new DbHelper(context, "pnn.db", null, 1);
        refCount = 0;
    }

    /**
     * Devuelve una instancia singleton de PnnDatabase para esta aplicación
     * Cada uso debe liberar la instancia, de modo que la referencia se cuenta. Cuando ya no hay referencias, se cierra automáticamente la conexión a la db
     *
     * @param contexto Un contexto de Android
     * @throws DbNotOpenedException
     */
    public static PnnDatabase getInstance(Context contexto) throws DbNotOpenedException {
        // Locking on the class object makes the check, the creation and the increment atomic with
        // respect to close, which locks the same object.
        synchronized (PnnDatabase.class) {
            // A new instance is made when no reference is outstanding or none exists; otherwise
            // the existing one is shared and only the count grows. Example: two getInstance calls
            // leave refCount at 2, and the first close drops it to 1 with the connection still
            // open.
            if (refCount == 0 || instance == null) {
                if (instance == null && refCount > 0)
                    refCount = 0;
                PnnDatabase db = new PnnDatabase(contexto);
                // The exception is thrown before instance is assigned or the count raised, so the
                // next call tries to open again.
                if (!db.open())
                    throw new DbNotOpenedException();
                instance = db;
            }
            refCount++;
        }
        return instance;
    }

    /**
     * Tries a writable connection first and falls back to a read-only one if that throws; the
     * result comes from isOpen, so it is false when both attempts failed.
     */
    private boolean open() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            Log.e("PnnDB", "Error in mDBHelper.getWritableDatabase()");

            try {
                database = dbHelper.getReadableDatabase();
            } catch (SQLiteException ex2) {
                Log.e("PnnDB", "Error in mDBHelper.getReadableDatabase()");
            }
        }
        return isOpen();
    }

    /**
     * Comprueba si hay una conexión abierta a la base de datos
     *
     * @return true si la base de datos está abierta
     */
    public boolean isOpen() {
        if (database == null)
            return false;
        return database.isOpen();
    }

    /**
     * Cierra la base de datos si no hay más referencias a la instancia viva
     */
    public void close() {
        // Each close undoes one getInstance; when the count reaches zero the instance is cleared,
        // so the next getInstance opens a fresh connection.
        synchronized (PnnDatabase.class) {
            if (--refCount == 0) {
                instance = null;
                if (isOpen()) {
                    database.close();
                }
            }
        }
    }

    /**
     * @return Un cursor con los resultados
     */
    @SuppressWarnings({"SameParameterValue"})
    public Cursor query(String table,
                        String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String orderBy,
                        String limit) {
        // Passes the arguments to SQLiteDatabase.query with distinct set to false and no having
        // clause; limit is a string such as "1".
        return database.query(false, table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
    }

    /**
     * Carga en la BD los datos JSON contenidos en un recurso raw
     *
     * @param resource_id El recurso con el contenido JSON de la BD (comprimido con gzip)
     * @return true si éxito
     * @throws IOException
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean importFromResource(int resource_id) throws IOException {
        // Counts every row read from the JSON arrays, including rows whose insert returned -1.
        int insertCount = 0;
        AesEncryptor encryptor;
        try {
            // If the encryptor cannot be obtained, returns false before any transaction is begun
            // or any table is touched.
            encryptor = AreaCodeValidator.getEncryptor(context);
        } catch (Blablabla.BlablablaException ex) {
            return false;
        }
        try {
            // Tries write-ahead logging and a non-exclusive transaction first; if either throws, a
            // plain transaction is begun instead, so the code below always runs inside an open
            // transaction.
            database.enableWriteAheadLogging();
            database.beginTransactionNonExclusive();
        } catch (Exception ex) {
            Log.e("PnnDB", ex.getMessage());
            database.beginTransaction();
        }

        // Declared outside the try so that the finally block can close whichever statements were
        // compiled.
        SQLiteStatement st_numbering = null, st_state = null, st_municipio = null, st_company = null;

        try {
            String UTF8 = "UTF-8";

            {
                String table;

                table = TABLE_H;
                // Dropping and recreating the tables inside the transaction means an import that
                // throws is rolled back to the previous data, because endTransaction in finally
                // commits only after setTransactionSuccessful.
                database.execSQL(String.format("drop table if exists %s", table));
                table = TABLE_I;
                database.execSQL(String.format("drop table if exists %s", table));
                table = TABLE_J;
                database.execSQL(String.format("drop table if exists %s", table));
                table = TABLE_K;
                database.execSQL(String.format("drop table if exists %s", table));
                database.execSQL(String.format("create table %s ( %s integer unsigned not null, %s integer unsigned not null, %s integer unsigned not null, "
                                + "%s integer unsigned not null, %s integer unsigned not null, "
                                + "%s integer unsigned not null, %s integer unsigned not null, "
                                + "PRIMARY KEY (%s,%s) )",
                        TABLE_H, RESTid_h_a, RESTid_h_b, RESTid_h_c,
                        RESTid_h_d, RESTid_h_e,
                        RESTid_h_f, RESTid_h_g,
                        RESTid_h_a, RESTid_h_b));
                database.execSQL(String.format("create table %s ( %s integer unsigned PRIMARY KEY, %s text not null)",
                        TABLE_I, RESTid_i_a, RESTid_i_b));
                database.execSQL(String.format("create table %s ( %s integer unsigned PRIMARY KEY, %s text not null)",
                        TABLE_J, RESTid_j_a, RESTid_j_b));
                database.execSQL(String.format("create table %s ( %s integer unsigned PRIMARY KEY, %s text not null)",
                        TABLE_K, RESTid_k_a, RESTid_k_b));

                // One precompiled insert per table, reused for every row with new bindings; the
                // placeholder counts match the seven-column and two-column tables.
                st_numbering = database.compileStatement(String.format("insert into %s values (?,?,?,?,?,?,?)", TABLE_H));
                st_state = database.compileStatement(String.format("insert into %s values (?,?)", TABLE_I));
                st_municipio = database.compileStatement(String.format("insert into %s values (?,?)", TABLE_J));
                st_company = database.compileStatement(String.format("insert into %s values (?,?)", TABLE_K));

            }
            // Data flows from the raw resource through a buffer and gzip decompression, and is
            // then decoded as UTF-8 JSON.
            InputStream in_s = context.getResources().openRawResource(resource_id);
            BufferedInputStream iS = new BufferedInputStream(in_s);
            GZIPInputStream zis = new GZIPInputStream(iS);

            JsonReader reader = new JsonReader(new InputStreamReader(zis, UTF8));
            try {
                // Expects a top-level object whose "row_count" member is an object of
                // name-to-integer pairs that are read and discarded, and whose "tables" member
                // maps each source table name to an array of row arrays.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("row_count")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            reader.nextName();
                            reader.nextInt();
                        }
                        reader.endObject();
                    } else if (name.contentEquals("tables")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String table_name = reader.nextName();
                            SQLiteStatement st;

                            // An unknown table name aborts the import with a RuntimeException, and
                            // the finally block then rolls back the transaction.
                            if (table_name.contentEquals("numeracion_comprimida")) {
                                st = st_numbering;
                            } else if (table_name.contentEquals("estado")) {
                                st = st_state;
                            } else if (table_name.contentEquals("municipio")) {
                                st = st_municipio;
                            } else if (table_name.contentEquals("compania")) {
                                st = st_company;
                            } else {
                                throw new RuntimeException("Invalid table " + table_name);
                            }
                            reader.beginArray();
                            while (reader.hasNext()) {
                                ++insertCount;
                                // Each row is an inner JSON array holding seven integers for
                                // numeracion_comprimida, or an integer id followed by a string for
                                // the other tables.
                                reader.beginArray();
                                switch (table_name) {
                                    case "numeracion_comprimida":
                                        st.bindLong(1, reader.nextInt());
                                        st.bindLong(2, reader.nextInt());
                                        st.bindLong(3, reader.nextInt());

                                        st.bindLong(4, reader.nextInt());
                                        st.bindLong(5, reader.nextInt());

                                        st.bindLong(6, reader.nextInt());
                                        st.bindLong(7, reader.nextInt());
                                        break;
                                    default:
                                        st.bindLong(1, reader.nextInt());
                                        // The string is passed through encryptor.encrypt before
                                        // binding, so i_b, j_b and k_b hold only encrypted text;
                                        // getNumberDetails decrypts it again.
                                        st.bindString(2, encryptor.encrypt(reader.nextString()));
                                }
                                reader.endArray();
                                // A return of -1 means no row was inserted; that row is skipped
                                // and the loop moves on to the next one.
                                long rc = st.executeInsert();
                                if (rc == -1) {
                                    //Encuentro registros duplicados
                                    continue;
                                }

                                if (insertCount % 2000 == 0) {
                                }
                            }
                            reader.endArray();
                        }
                        reader.endObject();
                    }
                }
                reader.endObject();
            } finally {
                // Closing the reader also closes the wrapped streams, down to the raw resource.
                reader.close();
            }
            // Reached only after the whole document has been parsed; it marks the transaction so
            // that endTransaction commits it.
            database.setTransactionSuccessful();
            return true;
        } finally {
            // The statements are closed before endTransaction, which commits or rolls back
            // depending on whether setTransactionSuccessful ran; write-ahead logging is then
            // turned off and any error from that is ignored.
            if (st_company != null)
                st_company.close();
            if (st_municipio != null)
                st_municipio.close();
            if (st_state != null)
                st_state.close();
            if (st_numbering != null)
                st_numbering.close();
            database.endTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    database.disableWriteAheadLogging();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Obtiene {@code NDC}, {@code estado}, {@code municipio} y {@code compañia} de un numero de teléfono
     *
     * @param number El número of teléfono a validar
     * @return Un array de 4 enteros con {@code NDC}, {@code estado}, {@code municipio} y {@code compañia} en ese orden.
     * Si ocurre algún error (postNumber no válido, postNumber no encontrado, territorio no encontrado) devuelve null
     */
    public int[] findNumberRange(String number) {
        // The rule supplies the normalization, the WHERE clause, its arguments via splitNumber,
        // and the sort order; a null normalized number means the rule rejected the input.
        NumberingFactory.NumberingRule rule = NumberingFactory.getRule(context);
        number = rule.normalize(number);
        if (number == null)
            return null;

        // Returns null instead of failing when no import has created table h yet.
        if (!tableExists(database, TABLE_H))
            return null;
        try {
            // Limit "1" keeps only the first matching row in the rule's sort order.
            Cursor c = query(TABLE_H, null, rule.getWhereClause(), rule.splitNumber(number), null, rule.getSortOrder(), "1");
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int columnIndex_a, columnIndex_fromId, columnIndex_nrIds;
                        int columnIndex_Ndc;
                        int columnIndex_StateId;
                        int columnIndex_MunicipioId;
                        int columnIndex_CompanyId;

                        columnIndex_a = c.getColumnIndexOrThrow(RESTid_h_a);
                        columnIndex_fromId = c.getColumnIndexOrThrow(RESTid_h_b);
                        columnIndex_nrIds = c.getColumnIndexOrThrow(RESTid_h_c);
                        int PrefId = c.getInt(columnIndex_a), fromId = c.getInt(columnIndex_fromId), nrIds = c.getInt(columnIndex_nrIds);
                        // The digits after the prefix form the subscriber part. Example: the
                        // number 5512345678 with h_a 55 gives postNumber 12345678, which is
                        // accepted when h_b <= 12345678 <= h_b + h_c.
                        int postNumber = Integer.valueOf(number.substring(String.valueOf(PrefId).length()));
                        // When the subscriber part falls outside the range, the method logs it and
                        // falls through to return null.
                        if (postNumber < fromId || postNumber > fromId + nrIds) {
                            Log.e("PnnDB", "NDC=" + PrefId + " SN_FROM=" + postNumber + " no se encuentran en el rango");
                            c.close();
                        } else {
                            columnIndex_Ndc = c.getColumnIndexOrThrow(RESTid_h_d);
                            columnIndex_StateId = c.getColumnIndexOrThrow(RESTid_h_e);
                            columnIndex_MunicipioId = c.getColumnIndexOrThrow(RESTid_h_f);
                            columnIndex_CompanyId = c.getColumnIndexOrThrow(RESTid_h_g);

                            // Returns h_d, h_e, h_f and h_g in that order; getNumberDetails treats
                            // entries 1 to 3 as ids into i, j and k.
                            return new int[]{
                                    c.getInt(columnIndex_Ndc),
                                    c.getInt(columnIndex_StateId),
                                    c.getInt(columnIndex_MunicipioId),
                                    c.getInt(columnIndex_CompanyId)
                            };
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (NumberFormatException ex) {
            // A subscriber part that is not numeric, or too large for an int, ends up here and the
            // method returns null.
            Log.e("PnnDB", "getNumberInfoCursor: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Obtiene los detalles de un número (compañía, etc.) a partir de la información de numeración
     *
     * @param number El número completo
     */
    public String[] getNumberDetails(String number) throws Blablabla.BlablablaException {
        // Returns null with a warning when findNumberRange finds nothing; otherwise it returns
        // four strings, the first being h_d in decimal.
        int[] numberInfo = findNumberRange(number);
        if (numberInfo != null) {
            // The encryptor is obtained only after a match is found, and its exception propagates
            // to the caller.
            AesEncryptor encryptor = AreaCodeValidator.getEncryptor(context);

            String[] res = new String[4];
            res[0] = String.valueOf(numberInfo[0]);

            int entryId = numberInfo[1];
            // Looks up id numberInfo[1] in table i; a stored value is decrypted and upper-cased
            // with Locale.US, so the result does not depend on the device language.
            Cursor c = database.rawQuery(String.format("select %s from %s where %s=?", RESTid_i_b, TABLE_I, RESTid_i_a), new String[]{String.valueOf(entryId)});
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String encryptedName = c.getString(0);
                        // An empty stored value leaves this entry null, while a missing row sets
                        // it to an empty string.
                        if (encryptedName.length() > 0) {
                            res[1] = encryptor.decrypt(encryptedName).toUpperCase(Locale.US);
                        }
                    } else
                        res[1] = ""; //No hay registros. Asigno cadena vacía
                } finally {
                    c.close();
                }
            }

            entryId = numberInfo[2];
            // Same lookup for numberInfo[2] against table j, filling res[2].
            c = database.rawQuery(String.format("select %s from %s where %s=?", RESTid_j_b, TABLE_J, RESTid_j_a), new String[]{String.valueOf(entryId)});
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String encryptedName = c.getString(0);
                        if (encryptedName.length() > 0) {
                            res[2] = encryptor.decrypt(encryptedName).toUpperCase(Locale.US);
                        }
                    } else
                        res[2] = ""; //No hay registros. Asigno cadena vacía
                } finally {
                    c.close();
                }
            }

            entryId = numberInfo[3];
            // Same lookup for numberInfo[3] against table k, filling res[3].
            c = database.rawQuery(String.format("select %s from %s where %s=?", RESTid_k_b, TABLE_K, RESTid_k_a), new String[]{String.valueOf(entryId)});
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String encryptedName = c.getString(0);
                        if (encryptedName.length() > 0) {
                            res[3] = encryptor.decrypt(encryptedName).toUpperCase(Locale.US);
                        }
                    } else
                        res[3] = "";//No hay registros. Asigno cadena vacía
                } finally {
                    c.close();
                }
            }

            return res;
        }
        Log.w("PnnDB", "No se encontró información para: " + number);
        return null;
    }

    /**
     * Comprueba si existe una tabla en la base de datos
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        // Searches sqlite_master for an entry of type table with exactly this name; the cursor is
        // closed before the result is returned.
        Cursor cursor = db.query("sqlite_master", null, "type=? AND name=?", new String[]{"table", tableName}, null, null, null);
        boolean res = cursor.getCount() > 0;
        cursor.close();
        return res;
    }

}
