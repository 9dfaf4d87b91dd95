/*
 * Exercises PmsDatabase's SQL helpers against a fresh database for each test: unread counts and
 * per-group counters for messages, logs filtered by type and date, the stored-login check, and
 * TasDatabase's event table. Rows go in through insertValuesInto with string values. Cursors are
 * read with the static getColumnString helper, which the last test also uses on a TasDatabase
 * cursor.
 */
package com.valtarel.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.valtarel.sdk.model.EventEntry;
import com.valtarel.sdk.model.LogEntry;
import com.valtarel.sdk.model.LoginCheck;

import kr.cyvolia.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PmsDatabaseTest {
    private PmsDatabase db;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        db = PmsDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes alternating column names and values; an odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no value.
     */
    private void insert(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        db.insertValuesInto(values, table);
    }

    @Test
    public void countsUnreadMessagesPerGroup() {
        insert("TBL_MSG_GRP", "MSG_GRP_CD", "g1", "REG_DATE", "2");
        // g2 starts with a stored NEW_MSG_CNT of 5 that does not match its messages.
        insert("TBL_MSG_GRP", "MSG_GRP_CD", "g2", "REG_DATE", "1", "NEW_MSG_CNT", "5");
        insert("TBL_MSG", "MSG_ID", "1", "MSG_GRP_CD", "g1", "READ_YN", "N");
        insert("TBL_MSG", "MSG_ID", "2", "MSG_GRP_CD", "g1", "READ_YN", "N");
        insert("TBL_MSG", "MSG_ID", "3", "MSG_GRP_CD", "g2", "READ_YN", "Y");
        // Only g1's two READ_YN N rows count, because g2's one message is already read.
        assertEquals(2, db.getUnreadCount());
        // Returns the number of rows changed, one for an existing MSG_ID.
        assertEquals(1, db.markMessageRead("2"));
        assertEquals(1, db.getUnreadCount());

        // Recomputes each group's NEW_MSG_CNT from its unread messages, so g1 drops to 1 and g2's
        // stale 5 becomes 0.
        db.updateGroupCounts();
        Cursor groups = db.getMessageGroups();
        groups.moveToFirst();
        // g1, the group with the larger REG_DATE, comes first.
        assertEquals("g1", PmsDatabase.getColumnString(groups, "MSG_GRP_CD"));
        assertEquals("1", PmsDatabase.getColumnString(groups, "NEW_MSG_CNT"));
        groups.moveToNext();
        assertEquals("0", PmsDatabase.getColumnString(groups, "NEW_MSG_CNT"));
        groups.close();
    }

    @Test
    public void keepsLogsByTypeAndDate() {
        for (String[] typeDate : new String[][] {{"A", "20240102"}, {"P", "20240102"}, {"A", "20240101"}}) {
            LogEntry log = new LogEntry();
            log.logTypeFlag = typeDate[0];
            log.date = typeDate[1];
            log.api = "visit";
            log.privateLog = "secret";
            db.insertLog(log);
        }
        // Filters on both type and date, so the A log from the other date is left out.
        Cursor api = db.getLogs("A", "20240102");
        assertEquals(1, api.getCount());
        api.moveToFirst();
        assertEquals("visit", PmsDatabase.getColumnString(api, "API"));
        // An A log keeps API but not PRIVATELOG although both were set, and a P log keeps only
        // PRIVATELOG.
        assertNull(PmsDatabase.getColumnString(api, "PRIVATELOG"));
        api.close();
        Cursor priv = db.getLogs("P", "20240102");
        priv.moveToFirst();
        assertEquals("secret", PmsDatabase.getColumnString(priv, "PRIVATELOG"));
        assertNull(PmsDatabase.getColumnString(priv, "API"));
        priv.close();
        // Deletes both types for that date and returns their count, leaving only the older A log.
        assertEquals(2, db.deleteLogsByDate("20240102"));
        assertEquals(1, db.countRows("TBL_LOGS"));
    }

    @Test
    public void checkCustomerIsTrueUnlessTheCustomerIsStored() {
        // True when no row matches, and also when the named table does not exist.
        assertTrue(db.checkLoginCustomer("c1"));
        assertTrue(db.checkCustomerInTable("c1", "TBL_MISSING"));
        LoginCheck check = new LoginCheck();
        check.custId = "c1";
        check.date = "20240101";
        db.insertLoginCheck(check);
        assertFalse(db.checkLoginCustomer("c1"));
        assertTrue(db.checkLoginCustomer("c2"));
        check.custId = "c2";
        check.date = "20240102";
        db.insertLoginCheck(check);
        // Storing c2 leaves c1's row in place.
        assertFalse(db.checkLoginCustomer("c1"));
    }

    @Test
    public void tasDatabaseKeepsEvents() {
        TasDatabase tas = TasDatabase.getInstance(RuntimeEnvironment.getApplication());
        EventEntry event = new EventEntry();
        event.key = "open";
        event.value = "home";
        assertTrue(tas.insertEvent(event) > 0);
        Cursor events = tas.getAllEvents();
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("open", PmsDatabase.getColumnString(events, "KEY"));
        assertEquals("home", PmsDatabase.getColumnString(events, "VALUE"));
        events.close();
    }
}
