package com.valtarel.sdk.request;

import android.content.ContentValues;
import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.StringUtils;

/**
 * purchase.m: keeps a purchase (when given) in TBL_PURCHASE, then sends the stored purchases and
 * deletes those the server accepted.
 */
public class PurchaseSender extends BaseRequest {

	public PurchaseSender(Context context) {
		super(context);
	}

	public void send(String key, String quantity, String units, ResponseCallback callback) {
		if (!StringUtils.isEmpty(key)) {
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("QUANTITY", quantity);
			values.put("UNITS", units);
			values.put("TIME", DateUtil.getCurrentDateTime());
			database.insertValuesInto(values, "TBL_PURCHASE");
		}

		sendRows("purchase.m", "purchases", database.getPurchases(senderCount()), database::deletePurchase, callback);
	}
}
