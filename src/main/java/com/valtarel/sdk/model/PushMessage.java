/*
 * Copies nine string extras of a push intent into public fields; with null extras every field
 * stays null.
 */
package com.valtarel.sdk.model;

import android.os.Bundle;

/**
 * A received push, read from the extras PushReceiver puts on its intent.
 */
public class PushMessage {
	public String msgId;
	public String notiTitle;
	public String notiMsg;
	public String notiImg;
	public String message;
	public String sound;
	public String msgType;
	public String data;
	public String popupFlag;

	public PushMessage(Bundle extras) {
		if (extras == null) {
			return;
		}
		// The id, type and data arrive under the short keys "i", "t" and "d"; any absent key gives
		// null.
		msgId = extras.getString("i");
		notiTitle = extras.getString("notiTitle");
		notiMsg = extras.getString("notiMsg");
		notiImg = extras.getString("notiImg");
		message = extras.getString("message");
		sound = extras.getString("sound");
		msgType = extras.getString("t");
		data = extras.getString("d");
		popupFlag = extras.getString("popupFlag");
	}

	/**
	 * Leaves out message, sound and data.
	 */
	@Override
	public String toString() {
		return "PushMessage{msgId=" + msgId + ", notiTitle=" + notiTitle + ", notiMsg=" + notiMsg
				+ ", notiImg=" + notiImg + ", msgType=" + msgType + ", popupFlag=" + popupFlag + "}";
	}
}
