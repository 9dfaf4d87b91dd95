/*
 * Builds a PushMessage from its own intent and shows it in a dialog; the button pressed decides
 * whether the push is passed on.
 */
package com.valtarel.sdk.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valtarel.sdk.model.PushMessage;

/**
 * Popup of a push (popupFlag "Y"): its notiTitle and notiMsg. OK hands the push to
 * ClickPushReceiver and closes; cancel only closes.
 */
public class PushPopupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PushMessage pushMsg = new PushMessage(getIntent().getExtras());
		// setCancelable(false) keeps back presses and outside taps from closing the dialog, so the
		// activity ends only through one of the two buttons.
		new AlertDialog.Builder(this)
				.setTitle(pushMsg.notiTitle)
				.setMessage(pushMsg.notiMsg)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// putExtras(getIntent()) copies every extra of this intent, so the
						// receiver gets the same push fields the popup read.
						sendBroadcast(new Intent(PushPopupActivity.this, ClickPushReceiver.class).putExtras(getIntent()));
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}
}
