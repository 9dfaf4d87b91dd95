/*
 * Holds one stored message. The Cursor constructor copies seventeen named columns of the cursor's
 * current row, and the empty constructor leaves every field null for the caller to fill.
 */
package com.valtarel.sdk.model;

import android.database.Cursor;

/**
 * One TBL_MSG row. clickYn, deliveryTime and status have no column, so they are not stored.
 */
public class MessageEntry {
	public String userMsgId;
	public String msgGrpNm;
	public String appLink;
	public String iconName;
	public String msgId;
	public String pushTitle;
	public String pushMsg;
	public String msgText;
	public String map1;
	public String map2;
	public String map3;
	public String msgType;
	public String readYn;
	public String delYn;
	public String expireDate;
	public String regDate;
	public String msgGrpCd;
	public String clickYn;
	public String deliveryTime;
	public String status;

	public MessageEntry() {
	}

	/**
	 * The cursor must already sit on a row; clickYn, deliveryTime and status are left null here.
	 */
	public MessageEntry(Cursor c) {
		userMsgId = column(c, "USER_MSG_ID");
		msgGrpNm = column(c, "MSG_GRP_NM");
		appLink = column(c, "APP_LINK");
		iconName = column(c, "ICON_NAME");
		msgId = column(c, "MSG_ID");
		pushTitle = column(c, "PUSH_TITLE");
		pushMsg = column(c, "PUSH_MSG");
		msgText = column(c, "MSG_TEXT");
		map1 = column(c, "MAP1");
		map2 = column(c, "MAP2");
		map3 = column(c, "MAP3");
		msgType = column(c, "MSG_TYPE");
		readYn = column(c, "READ_YN");
		delYn = column(c, "DEL_YN");
		expireDate = column(c, "EXPIRE_DATE");
		regDate = column(c, "REG_DATE");
		msgGrpCd = column(c, "MSG_GRP_CD");
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a query
	 * that leaves out any of the seventeen columns fails here instead of giving null.
	 */
	private static String column(Cursor c, String name) {
		return c.getString(c.getColumnIndexOrThrow(name));
	}
}
