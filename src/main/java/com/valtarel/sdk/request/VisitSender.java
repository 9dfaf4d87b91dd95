package com.valtarel.sdk.request;

import android.content.ContentValues;
import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.StringUtils;

/**
 * visit.m: keeps a visited key (when given) in TBL_VISIT, then sends the stored visits and deletes
 * those the server accepted.
 */
public class VisitSender extends BaseRequest {

	public VisitSender(Context context) {
		super(context);
	}

	public void send(String key, ResponseCallback callback) {
		if (!StringUtils.isEmpty(key)) {
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("TIME", DateUtil.getCurrentDateTime());
			database.insertValuesInto(values, "TBL_VISIT");
		}

		sendRows("visit.m", "visits", database.getRecentVisits(senderCount()), database::deleteVisit, callback);
	}
}
