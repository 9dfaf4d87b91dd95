/*
 * Stores string settings by key in the PmsDatabase singleton as KeyValueRow rows. putKey counts
 * the rows for a key, then either reads the first one and updates it or inserts a new row. getKey
 * reads the first row for the key and returns its value.
 */
package com.valtarel.sdk.core;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valtarel.sdk.db.PmsDatabase;
import com.valtarel.sdk.model.KeyValueRow;

public class DbKeyStore {

    public static void putKey(Context context, String key, String value) {

        KeyValueRow row;
        Cursor cur;
        PmsDatabase db = PmsDatabase.getInstance(context);

        if (db.countDataByKey(key) > 0) {

            // select
            cur = db.getDataByKey(key);
            cur.moveToFirst();
            row = new KeyValueRow( cur );
            cur.close();

            // The write is skipped when the stored value already equals the new one.
            if ( !value.equals(row.value) ) {
                // update
                db.updateData( key, value );
            }

        } else {

            // insert
            row = new KeyValueRow();
            row.key = key;
            row.value = value;
            db.insertData(row);
        }
    }

    public static String getKey(Context context, String key) {

        String strRet    = "";
        KeyValueRow row;
        PmsDatabase db   = PmsDatabase.getInstance(context);
        Cursor cur       = db.getDataByKey(key);

        if (cur == null) {
            Log.e("DataKeyUtil", "getDBKey: Cursor null");
            return strRet;
        }

        // A missing row or any read error is swallowed and returns the empty string; the finally
        // block closes the cursor either way.
        try {
            cur.moveToFirst();
            row = new KeyValueRow(cur);
            strRet = row.value;
        } catch (Exception e) {
        } finally {
            cur.close();
        }

        return strRet;
    }
}
