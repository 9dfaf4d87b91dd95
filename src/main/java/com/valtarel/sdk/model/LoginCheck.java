/*
 * A customer id and a date; the Cursor constructor reads CUST_ID and DATE from the cursor's
 * current row.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

/**
 * One TBL_LOGIN_CHECK row.
 */
public class LoginCheck {
	public String custId;
	public String date;

	public LoginCheck() {
	}

	public LoginCheck(Cursor c) {
		custId = c.getString(c.getColumnIndexOrThrow("CUST_ID"));
		date = c.getString(c.getColumnIndexOrThrow("DATE"));
	}
}
