/*
 * Handles a tapped push notification. It stores the message id under "push_msg_id", then
 * rebroadcasts the original extras to a receiver class named in the asset config, using the
 * configured action. If no class is configured or the class cannot be loaded, nothing is
 * forwarded.
 */
package com.valtarel.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.AssetConfig;

public class ClickPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ApmsLog.error("ClickPushReceiver!!!");

		PushMessage msg = new PushMessage(intent.getExtras());

		// The id is stored even when no forward happens below.
		DbKeyStore.putKey(context, "push_msg_id", msg.msgId);

		String noti_receiver_str = AssetConfig.getValue(context, "noti_receiver");
		String noti_receiver_class = AssetConfig.getValue(context, "noti_receiver_class");

		Intent onClickIntent = null;
		
		if (noti_receiver_class != null) {

			try {
				Class<?> cls = Class.forName(noti_receiver_class);
				onClickIntent = new Intent(context, cls).putExtras(intent.getExtras());
				onClickIntent.setAction(noti_receiver_str);
			} catch (ClassNotFoundException e) {
				// onClickIntent stays null, so the send below is skipped.
				ApmsLog.error(e.getMessage());
			}
		}

		if (onClickIntent != null) {
			context.sendBroadcast(onClickIntent);
		}
	}
}
