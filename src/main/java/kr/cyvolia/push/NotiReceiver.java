/*
 * Handles a push-message broadcast. It builds a PushMessage from the broadcast extras and reports
 * that message's id as read through ReadMessageRequest. It then starts IntroActivity with the same
 * extras, so the app opens through its normal start-up screen.
 */
package kr.cyvolia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.request.ReadMessageRequest;

import kr.cyvolia.ui.IntroActivity;

import org.json.JSONArray;

public class NotiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = new PushMessage(intent.getExtras());

        JSONArray msgIds = new JSONArray();
        // The read request takes a JSON array, so the single entry built from msgId goes in as its
        // only element.
        msgIds.put(AppConfig.buildMessageJson(message.msgId));

        ReadMessageRequest readMessageRequest = new ReadMessageRequest(context);
        readMessageRequest.requestReadMessage(msgIds, null);

        Intent startIntent = new Intent(context, IntroActivity.class);
        // NEW_TASK is needed because a receiver's context is not an Activity. CLEAR_TOP with
        // SINGLE_TOP reuses an IntroActivity already in the task instead of stacking another one.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are copied only when present, since putExtras cannot take a null bundle.
        if (intent.getExtras() != null) {
            startIntent.putExtras(intent.getExtras());
        }
        context.startActivity(startIntent);
    }
}
