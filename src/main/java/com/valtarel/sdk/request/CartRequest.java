package com.valtarel.sdk.request;

import android.content.ContentValues;
import android.content.Context;

import com.valtarel.sdk.api.ApiRequester.ResponseCallback;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.StringUtils;

/**
 * cart.m: keeps a cart item (when given) in TBL_CART, then sends the stored items and deletes
 * those the server accepted.
 */
public class CartRequest extends BaseRequest {

	public CartRequest(Context context) {
		super(context);
	}

	public void sendCart(String key, String quantity, ResponseCallback callback) {
		if (!StringUtils.isEmpty(key)) {
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("QUANTITY", quantity);
			values.put("TIME", DateUtil.getCurrentDateTime());
			database.insertValuesInto(values, "TBL_CART");
		}

		sendRows("cart.m", "carts", database.getCartItems(senderCount()), database::deleteCartItem, callback);
	}
}
