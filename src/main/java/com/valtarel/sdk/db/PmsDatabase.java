/*
 * Lazily created single SQLite helper holding the SDK's message groups, messages, logs, key-value
 * data, visits, cart items, purchases and login checks. The table-specific methods here go through
 * query, insert, update and delete inherited from BaseDatabase. Counting methods close their
 * cursors and turn read errors into 0, while methods returning a Cursor leave closing it to the
 * caller. updateGroupCounts derives each group's NEW_MSG_CNT from unread rows in TBL_MSG, so it
 * has to run after messages are inserted or marked read for the group counts to be current.
 */
package com.valtarel.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarel.sdk.model.KeyValueRow;
import com.valtarel.sdk.model.LogEntry;
import com.valtarel.sdk.model.LoginCheck;
import com.valtarel.sdk.model.MessageEntry;
import com.valtarel.sdk.core.db.BaseDatabase;
import com.valtarel.sdk.core.ApmsLog;

public class PmsDatabase extends BaseDatabase {

	private static PmsDatabase instance;

	public static PmsDatabase getInstance(Context context) {
		// The instance is created on the first call and kept for the process; contexts passed to
		// later calls are ignored.
		if (instance == null) {
			instance = new PmsDatabase(context);
		}
		return instance;
	}

	private PmsDatabase(Context context) {
		super(context);

		databaseName = "pms_3.0.db";
		version = 33;

	}

	@Override
	protected void onDbCreate(SQLiteDatabase db) {
		ApmsLog.info("onDBCreate");

		StringBuilder sb = new StringBuilder();

		// TBL_MSG_GRP rows are linked to TBL_MSG by MSG_GRP_CD; NEW_MSG_CNT starts at 0 until
		// updateGroupCounts fills it.
		sb.append("CREATE TABLE TBL_MSG_GRP(")
			.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(" USER_MSG_ID INTEGER,")
			.append(" MSG_GRP_NM TEXT,")
			.append(" MSG_TEXT TEXT,")
			.append(" MSG_GRP_CD TEXT,")
			.append(" MSG_ID INTEGER,")
			.append(" MSG_TYPE TEXT,")
			.append(" NEW_MSG_CNT INTEGER DEFAULT 0,")
			.append(" REG_DATE TEXT").append(" );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_MSG(")
			.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(" USER_MSG_ID INTEGER,")
			.append(" MSG_GRP_NM TEXT,")
			.append(" APP_LINK TEXT,")
			.append(" ICON_NAME TEXT,")
			.append(" MSG_ID INTEGER,")
			.append(" PUSH_TITLE TEXT,")
			.append(" PUSH_MSG TEXT,")
			.append(" MSG_TEXT TEXT,")
			.append(" MAP1 TEXT,")
			.append(" MAP2 TEXT,")
			.append(" MAP3 TEXT,")
			.append(" MSG_TYPE TEXT,")
			.append(" READ_YN TEXT,")
			.append(" DEL_YN TEXT,")
			.append(" EXPIRE_DATE TEXT,")
			.append(" REG_DATE TEXT,")
			.append(" MSG_GRP_CD TEXT").append(" );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_LOGS(")
			.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(" _DATE TEXT,")
			.append(" _TIME TEXT,")
			.append(" LOG_TYPE_FLAG TEXT,")
			.append(" API TEXT,")
			.append(" PARAM TEXT,")
			.append(" RESULT TEXT,")
			.append(" PRIVATELOG TEXT").append(" );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		// TBL_DATA has no key or uniqueness constraint, so the same KEY can be stored twice;
		// countDataByKey lets a caller choose updateData over insertData.
		sb.append("CREATE TABLE TBL_DATA( KEY TEXT, VALUE TEXT );");

		db.execSQL(sb.toString());


		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_EVENT( _id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, VALUE TEXT );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_VISIT( _id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, TIME TEXT );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_CART( _id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, QUANTITY TEXT, TIME TEXT );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		sb.append("CREATE TABLE TBL_PURCHASE( _id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, QUANTITY TEXT, UNITS TEXT, TIME TEXT );");

		db.execSQL(sb.toString());

		sb.delete(0, sb.length());
		// TBL_LOGIN_CHECK also has no key, so repeated inserts for one customer add more rows.
		sb.append("CREATE TABLE TBL_LOGIN_CHECK( CUST_ID TEXT, DATE TEXT );");

		db.execSQL(sb.toString());
	}

	@Override
	protected void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ApmsLog.info("onUpgrade:Upgrading database from version " + oldVersion
				+ " to " + newVersion);
		StringBuilder sb = new StringBuilder();
		// Upgrading only adds TBL_LOGIN_CHECK; the other tables and their rows are kept as they
		// are.
		sb.append("CREATE TABLE TBL_LOGIN_CHECK( CUST_ID TEXT, DATE TEXT );");

		db.execSQL(sb.toString());
	}

	@Override
	protected void onError(Exception e) {
		ApmsLog.error("printError:" + e.getMessage());
		e.printStackTrace();
	}

	public void deleteAll() {
		// Clears message groups, messages and logs; TBL_DATA, visit, cart, purchase, event and
		// login-check rows remain.
		delete("TBL_MSG_GRP", null, null);
		delete("TBL_MSG", null, null);
		delete("TBL_LOGS", null, null);
	}

	public Cursor getMessageGroups() {
		// Newest REG_DATE first; ties are broken by USER_MSG_ID as a number, so 10 sorts before 9,
		// whereas descending text order would put "9" first.
		return query("SELECT * " + " FROM TBL_MSG_GRP"
				+ " ORDER BY REG_DATE DESC, CAST(USER_MSG_ID AS INTEGER) DESC",
				null);
	}

	public int getUnreadCount() {
		int result = 0;

		String sql = "SELECT COUNT(0) " + " FROM TBL_MSG"
				+ " WHERE READ_YN='N'";

		Cursor cursor = query(sql, null);

		try {
			// COUNT always yields one row; a read failure still reports 0, and the cursor is
			// closed either way.
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			result = 0;
		} finally {
			cursor.close();
		}

		return result;
	}

	public void updateGroupCounts() {
		Cursor cursor = this.getMessageGroups();

		try {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				// For each group row, unread messages sharing its MSG_GRP_CD are counted and
				// written back; a group with code "A" and three unread "A" messages gets
				// NEW_MSG_CNT 3.
				String msgGrpCd = getColumnString(cursor, "MSG_GRP_CD");

				// String.valueOf turns a null code into the text "null", which then only matches
				// rows holding that literal text.
				String[] grpArgs = new String[] { String.valueOf(msgGrpCd) };
				int newMsgCnt = 0;

				Cursor countCursor = query("SELECT COUNT(0) " + " FROM TBL_MSG"
						+ " WHERE READ_YN = 'N'" + " AND MSG_GRP_CD=?", grpArgs);

				try {
					if (countCursor.moveToFirst()) {
						newMsgCnt = countCursor.getInt(0);
					}
				} finally {
					countCursor.close();
				}

				ContentValues values = new ContentValues();
				values.put("NEW_MSG_CNT", newMsgCnt);

				// The update targets every group row with this code, so duplicate group rows all
				// receive the same count.
				update("TBL_MSG_GRP", values, "MSG_GRP_CD=?", grpArgs);

				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public MessageEntry getMessageById(String msgId) {
		// Rows marked deleted are skipped. If several rows share the id, the first one returned is
		// used, and null comes back when none match or the row can't be read.
		String sql = "SELECT * " + " FROM TBL_MSG" + " WHERE MSG_ID=?"
				+ " AND DEL_YN='N'";

		MessageEntry result = null;

		Cursor cursor = query(sql, new String[] { String.valueOf(msgId) });

		try {
			if (cursor.moveToFirst()) {
				result = new MessageEntry(cursor);
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}

		return result;
	}

	public long insertMessage(ContentValues msg) {
		return insert("TBL_MSG", null, msg);
	}

	public long insertMessageEntry(MessageEntry m) {
		ContentValues values = new ContentValues();

		values.put("USER_MSG_ID", m.userMsgId);
		values.put("MSG_GRP_NM", m.msgGrpNm);
		values.put("APP_LINK", m.appLink);
		values.put("ICON_NAME", m.iconName);
		values.put("MSG_ID", m.msgId);
		values.put("PUSH_TITLE", m.pushTitle);
		values.put("PUSH_MSG", m.pushMsg);
		values.put("MSG_TEXT", m.msgText);
		values.put("MAP1", m.map1);
		values.put("MAP2", m.map2);
		values.put("MAP3", m.map3);
		values.put("MSG_TYPE", m.msgType);
		values.put("DEL_YN", m.delYn);
		values.put("READ_YN", m.readYn);
		values.put("EXPIRE_DATE", m.expireDate);
		values.put("REG_DATE", m.regDate);
		values.put("MSG_GRP_CD", m.msgGrpCd);

		return insertMessage(values);
	}

	public long markMessageRead(String msgId) {
		ContentValues values = new ContentValues();
		values.put("READ_YN", "Y");

		// Marks every row with this MSG_ID as read, whether or not it is flagged deleted.
		return update("TBL_MSG", values, "MSG_ID=?", new String[] { msgId });
	}

	public Cursor getLogs(String logType, String logDate) {
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("SELECT * ");
		sbSql.append(" FROM TBL_LOGS");
		sbSql.append(" WHERE LOG_TYPE_FLAG=?");
		sbSql.append(" AND _DATE=?");
		sbSql.append(" ORDER BY _ID ASC ");

		// Rows come back in insertion order by _ID; the caller must close the cursor.
		return query(sbSql.toString(), new String[] { String.valueOf(logType), String.valueOf(logDate) });
	}

	public long insertLog(LogEntry log) {
		ContentValues values = new ContentValues();

		values.put("_DATE", log.date);
		values.put("_TIME", log.time);
		values.put("LOG_TYPE_FLAG", log.logTypeFlag);

		// Type "A" stores API, PARAM and RESULT, type "P" stores PRIVATELOG, and any other flag
		// keeps only the date, time and flag.
		if ("A".equals(log.logTypeFlag)) {
			values.put("API", log.api);
			values.put("PARAM", log.param);
			values.put("RESULT", log.result);
		} else if ("P".equals(log.logTypeFlag)) {
			values.put("PRIVATELOG", log.privateLog);
		}

		return insert("TBL_LOGS", null, values);
	}

	public long deleteLogsByDate(String date) {
		return delete("TBL_LOGS", "_DATE=?", new String[] { date });
	}

	public Cursor getDataByKey(String key) {
		String sql = "SELECT * " + " FROM TBL_DATA" + " WHERE KEY=?";

		return query(sql, new String[] { String.valueOf(key) });
	}

	public int countDataByKey(String key) {
		int result = 0;

		String sql = "SELECT COUNT(0)" + " FROM TBL_DATA" + " WHERE KEY=?";

		Cursor cursor = query(sql, new String[] { String.valueOf(key) });

		try {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			result = 0;
		} finally {
			cursor.close();
		}

		return result;
	}

	public long insertData(KeyValueRow data) {
		ContentValues values = new ContentValues();
		values.put("KEY", data.key);
		values.put("VALUE", data.value);

		return insertDataValues(values);
	}

	public long insertDataValues(ContentValues values) {
		return insert("TBL_DATA", null, values);
	}

	public long updateData(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("VALUE", value);

		return update("TBL_DATA", values, "KEY=?", new String[] { key });
	}

	public int countRows(String tableName) {
		int result = 0;

		// The table name goes into the SQL text directly, so it must name an existing table;
		// failures while reading give 0.
		String sql = "SELECT COUNT(0)" + " FROM " + tableName + " ;";

		Cursor cursor = query(sql, null);

		try {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			result = 0;
		} finally {
			cursor.close();
		}

		return result;
	}

	public Cursor getRecentVisits(int limit) {
		// Visits are returned newest first, while cart items and purchases below come oldest
		// first; each is capped at limit rows.
		return query("SELECT * FROM TBL_VISIT ORDER BY _id DESC LIMIT " + limit, null);
	}

	public long deleteVisit(String visitId) {
		return delete("TBL_VISIT", "_id= ?", new String[]{ visitId });
	}

	public Cursor getCartItems(int limit) {
		return query("SELECT * FROM TBL_CART ORDER BY _id ASC LIMIT " + limit, null);
	}

	public long deleteCartItem(String cartId) {
		return delete("TBL_CART", "_id= ?", new String[]{ cartId });
	}

	public Cursor getPurchases(int limit) {
		return query("SELECT * FROM TBL_PURCHASE ORDER BY _id ASC LIMIT " + limit, null);
	}

	public long deletePurchase(String purchaseId) {
		return delete("TBL_PURCHASE", "_id= ?", new String[]{ purchaseId });
	}

	public Boolean checkLoginCustomer(String custId) {
		return checkCustomerInTable(custId, "TBL_LOGIN_CHECK");
	}

	public Boolean checkCustomerInTable(String custId, String tableName) {
		Cursor c = query("SELECT * FROM " + tableName + " ORDER BY DATE DESC ", null);
		// Returns true when custId appears in no row and false once any row matches; with rows u1
		// and u2, "u2" gives false and "u3" gives true. A null cursor also gives true.
		Boolean result = true;

		if(c==null) return result;

		try {
			c.moveToFirst();

			// Every row is scanned, so the DATE ordering doesn't change the outcome; an exception
			// while reading stops the scan and keeps the result found so far.
			for (int i = 0; i < c.getCount(); i++, c.moveToNext()) {
				LoginCheck check = new LoginCheck(c);
				result = check.custId.equals(custId)?false: result;
			}
		} catch (Exception e) {
		} finally {
			c.close();
		}

		return result;
	}

	public long insertLoginCheck(LoginCheck checker) {
		return insertLoginCheckInto(checker, "TBL_LOGIN_CHECK");
	}

	/**
	 * The table name is a parameter, so the same CUST_ID and DATE row can be written to any table
	 * with those columns.
	 */
	public long insertLoginCheckInto(LoginCheck checker, String tableName) {
		ContentValues values = new ContentValues();
		values.put("CUST_ID", checker.custId);
		values.put("DATE", checker.date);

		return insertValuesInto(values, tableName);

	}

	public long insertValuesInto(ContentValues values, String tblName)
	{
		return insert(tblName, null, values);
	}

	public static String getColumnString(Cursor cursor, String columnName) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
		// instead of reading index -1.
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}
}
