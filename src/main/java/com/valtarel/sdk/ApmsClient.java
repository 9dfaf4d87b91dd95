/*
 * Keeps one process-wide client that, when first created, opens the shared database helper and
 * writes default notification and sending options into the key store. getInstance refreshes the
 * debug flag and tag on every call and builds the instance only when none exists. It then stores
 * the caller's context, so each later caller replaces the context saved by the one before.
 */
package com.valtarel.sdk;

import android.content.Context;

import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.StringUtils;
import com.valtarel.sdk.db.PmsDatabase;

import java.io.Serializable;

/**
 * APMS Client Class
 *
 */
public class ApmsClient implements Serializable {

    /**
     * Single shared instance, created lazily by getInstance and never cleared in this class.
     */
    private static ApmsClient instanceApms = null;
    private static PopupConfig instanceApmsPopup = null;

    private Context mContext = null;
    private PmsDatabase mDB = null;	//Init SQLite Helper

    /**
     * APMS Constructor
     * @param context
     */
    private ApmsClient(Context context) {
        mDB = PmsDatabase.getInstance(context);
        ApmsLog.info( "Version:2.0.7,UpdateDate:201810081045" );
        initOption(context);
    }

    /**
     * ApmsClient Instance Generator Method
     * @param context
     * @return ApmsClient
     */
    public static ApmsClient getInstance(Context context){
        ApmsLog.debug("getInstance:projectId="+AppConfig.getGcmProjectId(context) );

        ApmsLog.initDebugFlag(context);
        ApmsLog.initDebugTag(context);

        // Only the first call builds the client, so the database setup and the option defaults in
        // the constructor run once while the instance lives.
        if (instanceApms == null ) {
            instanceApms = new ApmsClient(context);
        }

        // Runs on every call, including the first, so the instance holds the context passed in the
        // latest getInstance call.
        instanceApms.setContext(context);
        return instanceApms;
    }

    /**
     * Writes each default only when the key reads back empty, so values already stored are kept: a
     * stored sender_count of 100 stays 100, while a missing one becomes 50. Ring, vibe and alert
     * default to Y, immediate sending to N, sender_time to 60, and max_user_msg_id is seeded with
     * -1.
     */
    private void initOption(Context context){
        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "ring_flag")))
            DbKeyStore.putKey(context, "ring_flag", "Y");

        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "vibe_flag")))
            DbKeyStore.putKey(context, "vibe_flag", "Y");

        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "alert_flag")))
            DbKeyStore.putKey(context, "alert_flag", "Y");

        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "max_user_msg_id")))
            DbKeyStore.putKey(context, "max_user_msg_id", "-1");

        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "immediately_sender")))
            DbKeyStore.putKey(context, "immediately_sender", "N");

        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "sender_time")))
            DbKeyStore.putKey(context, "sender_time", "60");

        if(StringUtils.isEmpty(DbKeyStore.getKey(context, "sender_count")))
            DbKeyStore.putKey(context, "sender_count", "50");
    }

    /**
     * Set Context
     *
     * @param mContext
     */
    private void setContext( final Context mContext ) {
        this.mContext = mContext;
    }
}
