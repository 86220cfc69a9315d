/*
 * SQLite cache in which each cached server answer is a table named by its request tag, with one
 * TEXT column per JSON key. saveRows replaces a table's rows as a whole; queryJson reads them back
 * as JSON with "resultCode", "resultDesc" and "data", like a server reply; hasTable tells whether
 * cached rows exist, and clearTable drops a table. Tables are created and dropped by name at run
 * time, not in onCreate, so the empty onCreate and onUpgrade leave the file with no fixed schema.
 * Table and column names go through quote so tags and JSON keys can be used as identifiers.
 */
package brilerex.net.serafa.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalDatabase extends SQLiteOpenHelper {
    // each table caches the answer of the ApiTask with the same tag
    public static final String balanceTable = "getbalance";
    public static final String currenciesTable = "getcurrencies";
    public static final String transfersTable = "gettransferscmps";
    public static final String citiesTable = "getcities";
    public static final String placesTable = "getplaces";
    public static final String groupsTable = "getgroups";
    public static final String servicesTable = "getservices";
    public static final String fieldsTable = "getfields";
    public static final String myBankTable = "getmybank";
    public static final String tableName = "getlocations";

    public LocalDatabase(Context context, String name) {
        // name is the database file name; no cursor factory and schema version 1.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Doubles each embedded double quote; for example a"b becomes "a""b".
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void saveRows(String table, ArrayList<LinkedHashMap<String, Object>> rows) {
        // Drop, create and every insert share one transaction, so a failure rolls back to the
        // previous table.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + quote(table));
            // Null or empty rows leave the table dropped and not recreated, so hasTable then
            // returns false.
            if (rows != null && rows.size() > 0) {
                // Columns come only from the first row's keys: keys missing from a later row are
                // stored as NULL, and extra keys in a later row are not stored.
                ArrayList<String> columns = new ArrayList<>(rows.get(0).keySet());
                StringBuilder create = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String column : columns) {
                    create.append(create.length() == 0 ? "" : ", ").append(quote(column)).append(" TEXT");
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                db.execSQL("CREATE TABLE " + quote(table) + " (" + create + ")");
                String insert = "INSERT INTO " + quote(table) + " VALUES (" + marks + ")";
                for (LinkedHashMap<String, Object> row : rows) {
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        Object value = row.get(columns.get(i));
                        // Values are stored as their toString text, so nested JSON is kept as JSON
                        // text.
                        values[i] = value == null ? null : value.toString();
                    }
                    db.execSQL(insert, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearTable(String table) {
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + quote(table));
    }

    /**
     * True only when the table exists and holds at least one row.
     */
    public boolean hasTable(String table) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        if (!exists) return false;
        // Runs only after the sqlite_master check, since counting rows of a missing table would
        // throw.
        cursor = db.rawQuery("SELECT count(*) FROM " + quote(table), null);
        boolean hasRows = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return hasRows;
    }

    // where: column -> comma-separated accepted values; "wifinetworksquery" holds SubmitActivity's own where text
    public String queryJson(String table, LinkedHashMap<String, String> where) {
        String clause = "";
        ArrayList<String> args = new ArrayList<>();
        if (where != null) {
            for (Map.Entry<String, String> entry : where.entrySet()) {
                // Its value replaces whatever clause was built so far, and later entries are
                // joined to it with AND.
                if (entry.getKey().equals("wifinetworksquery")) {
                    clause = entry.getValue() == null ? "" : entry.getValue();
                    continue;
                }
                // For example {"cityid": "3, 5"} adds WHERE "cityid" IN (?, ?) with the trimmed
                // arguments "3" and "5".
                String[] values = entry.getValue().split(",");
                StringBuilder marks = new StringBuilder();
                for (String value : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    args.add(value.trim());
                }
                clause += (clause.isEmpty() ? " WHERE " : " AND ") + quote(entry.getKey()) + " IN (" + marks + ")";
            }
        }
        JSONObject json = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + quote(table) + clause, args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // SQL NULL becomes "".
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                data.put(row);
            }
            cursor.close();
            // "0" when rows were found and "1" when none were; a missing table makes rawQuery
            // throw, so the catch sets "1" and no "data" key is added.
            json.put("resultCode", data.length() > 0 ? "0" : "1");
            json.put("resultDesc", data.length() > 0 ? "" : "لم يتم العثور على بيانات");
            json.put("data", data);
        } catch (Exception e) {
            try {
                json.put("resultCode", "1");
                json.put("resultDesc", "لم يتم العثور على بيانات");
            } catch (Exception ignored) {
            }
        }
        return json.toString();
    }
}
