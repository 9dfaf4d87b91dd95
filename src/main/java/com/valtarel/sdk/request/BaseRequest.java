package com.valtarel.sdk.request;

import android.content.Context;
import android.database.Cursor;

import com.valtarel.sdk.api.ApiRequester;
import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.StringUtils;
import com.valtarel.sdk.db.PmsDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the SDK's requests share: one call of ApiRequester.request whose "000" answer runs the
 * request's own step before the caller's callback, and the upload of stored rows.
 */
public abstract class BaseRequest {

	protected final Context context;
	protected final PmsDatabase database;

	protected BaseRequest(Context context) {
		this.context = context;
		this.database = PmsDatabase.getInstance(context);
	}

	interface RowDeleter {
		long delete(String id);
	}

	protected void send(String apiName, JSONObject params, final ResponseCallback onSuccess, final ResponseCallback callback) {
		try {
			new ApiRequester(context).request(apiName, params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					if ("000".equals(code) && onSuccess != null) {
						onSuccess.response(code, json);
					}
					if (callback != null) {
						callback.response(code, json);
					}
				}
			});
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}

	/**
	 * The rows of cursor as JSON objects named by their lower-case columns; the _id of each row is
	 * added to ids. The cursor is closed.
	 */
	protected static JSONArray toJsonArray(Cursor cursor, List<String> ids) throws Exception {
		JSONArray rows = new JSONArray();
		if (cursor == null) {
			return rows;
		}
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String column = cursor.getColumnName(i).toLowerCase();
					if ("_id".equals(column)) {
						ids.add(cursor.getString(i));
					} else {
						row.put(column, cursor.getString(i));
					}
				}
				rows.put(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/**
	 * Sends the rows of cursor as listName to apiName, and deletes the
	 * rows sent once the server answers "000".
	 */
	protected void sendRows(String apiName, String listName, Cursor cursor, final RowDeleter deleter, ResponseCallback callback) {
		try {
			final List<String> ids = new ArrayList<>();
			JSONObject params = new JSONObject();
			params.put(listName, toJsonArray(cursor, ids));
			send(apiName, params, new ResponseCallback() {
				@Override
				public void response(String code, JSONObject json) {
					for (String id : ids) {
						deleter.delete(id);
					}
				}
			}, callback);
		} catch (Exception e) {
			ApmsLog.error(e.getMessage());
		}
	}

	protected int senderCount() {
		String count = DbKeyStore.getKey(context, "sender_count");
		return StringUtils.isEmpty(count) ? 50 : Integer.parseInt(count);
	}
}
