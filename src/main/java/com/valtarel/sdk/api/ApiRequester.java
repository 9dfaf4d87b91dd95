/*
 * Sends encrypted POST calls and plain GET calls through the shared Volley queue and reports each
 * outcome to a ResponseCallback as a result code plus a JSON object. request runs a chain of gates
 * (SDK lock, app deny, license state, network, API name, device certificate) before encrypting the
 * parameters, and a failure in any gate is turned into a callback carrying that gate's code. When
 * the device is not yet certified, or the server reports an expired session, a device certificate
 * request runs first and the original call is replayed on success. handleResponse decrypts the
 * reply, logs it, enforces a 30-minute session window and accepts only code 000.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtarel.sdk.request.DeviceCertRequest;
import com.valtarel.sdk.model.LogEntry;
import com.valtarel.sdk.core.crypto.Decryptor;
import com.valtarel.sdk.core.crypto.Encryptor;
import com.valtarel.sdk.core.ApmsLog;
import com.valtarel.sdk.core.AppConfig;
import com.valtarel.sdk.core.DateUtil;
import com.valtarel.sdk.core.DbKeyStore;
import com.valtarel.sdk.core.DeviceUtil;
import com.valtarel.sdk.core.PrefsStore;
import com.valtarel.sdk.core.StringUtils;
import com.valtarel.sdk.db.PmsDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequester {

    private final Context context;
    private final PrefsStore sessionPrefs;
    /**
     * One log record reused by every call on this requester: request fills date, time, type, API
     * and parameters, and handleResponse later adds the result before inserting it.
     */
    private final LogEntry apiLogEntry;
    private final PmsDatabase localDb;
    private final RequestQueue requestQueue;

    /**
     * Set on each call in request and read in handleResponse; false only for collectLog.m, which
     * is never written to the API log.
     */
    private Boolean logEnabled = false;
    /**
     * Device certificate status last read from AppConfig; the values this class uses are
     * devicecert_complete, devicecert_progress, devicecert_fail and devicecert_pending.
     */
    private String certStatus;
    /**
     * Static, so it is shared by every requester; counts GET resends made by requestWithRetry and
     * goes back to 0 after a success or after the final failure.
     */
    private static int retryCount = 0;



    /**
     * Takes the database and queue singletons, so every requester sends through the same Volley
     * queue.
     */
    public ApiRequester(Context context) {
        this.context = context;
        sessionPrefs = new PrefsStore(this.context);
        apiLogEntry = new LogEntry();
        localDb = PmsDatabase.getInstance(this.context);
        requestQueue = RequestQueue.getInstance();
    }

    /**
     * API Request Method
     *
     * @param apiName  API URL
     * @param params API Request Params (JSONObject)
     * @throws Exception if the error response cannot be built
     */
    public synchronized void request(final String apiName, final JSONObject params, final ResponseCallback callback) throws Exception {

        ApmsLog.info("API:request="+ apiName);

        try {

            //appconfig.sdkLockFlag : Y 이면 Block
            if("Y".equals(AppConfig.getSdkLockFlag(context))){
                throw new ApiException("907", "SDK License Expired");
            }

            // App deny blocks every API except setConfig.m, and only while notifications or
            // marketing are switched off (noti_flag or mkt_flag is N).
            if("Y".equals(AppConfig.getAppDenyFlag(context)) && !apiName.equals( "setConfig.m")
                    && ( "N".equals(DbKeyStore.getKey(context,"noti_flag")) || "N".equals(DbKeyStore.getKey(context,"mkt_flag")) )){
                throw new ApiException("908", "APP Deny");
            }


            // License flag E rejects every call. Flag P lets only deviceCert.m through, and only
            // when DateUtil.isAfterDate(stored license_yesterday, today) is true; today is then
            // stored. An exception in the date check leaves isAfter false, so the call is refused
            // with 906.
            if( "E".equals(AppConfig.getLicenseFlag(context)) ){
                //ERROR
                throw new ApiException("907", "SDK License Expired");
            } else if( "P".equals(AppConfig.getLicenseFlag(context)) ){
                //checkYesterday
                String yesterday = DbKeyStore.getKey(context, "license_yesterday");
                String today = DateUtil.getCurrentDate();

                boolean isAfter = false;
                try{
                    isAfter = DateUtil.isAfterDate(yesterday, today);
                }catch (Exception e){}

                if (apiName.equals("deviceCert.m") && isAfter) {
                    //TRY
                    DbKeyStore.putKey(context, "license_yesterday", today);
                } else {
                    throw new ApiException("906", "SDK License Pending");
                }
            }

            // collectLog.m is excluded, so uploading logs never creates a new API log entry.
            if (apiName.equals("collectLog.m")) {
                this.logEnabled = false;
            } else {
                this.logEnabled = true;
            }

            if (this.logEnabled) {
                this.apiLogEntry.date = DateUtil.getCurrentDate();
                this.apiLogEntry.time = DateUtil.getCurrentTime();
                this.apiLogEntry.logTypeFlag = "A";
                // Drops the last two characters, so deviceCert.m is logged as deviceCert; a name
                // shorter than two characters throws here and is reported as 902.
                this.apiLogEntry.api = apiName.substring(0, apiName.length() - 2);
                this.apiLogEntry.param = String.valueOf(params);
            }

            //Check Network
            if (!DeviceUtil.isWifiConnected(context) && !DeviceUtil.isNetworkConnected(context)) {
                throw new ApiException("902", "network not available");
            }

            //Check url & api name
            if (apiName == null || "".equals(apiName)) {
                throw new ApiException("904", "url is null");
            }

            String serverUrl = AppConfig.getApiServerUrl(context);
            ApmsLog.debug(" SERVER_URL + url = " + serverUrl+apiName);


            certStatus = AppConfig.getDeviceCertStatus(context);
            ApmsLog.debug(" DeviceCert Status -> " + certStatus);

            //collectLog 및 deviceCert 를 제외한 일반적인경우 발급전이면 DeviceCert.
            if (!"devicecert_complete".equals(certStatus) && !"deviceCert.m".equals(apiName) && !"collectLog.m".equals(apiName)) {
                AppConfig.setDeviceCertStatus(context, "devicecert_progress");
                DeviceCertRequest deviceCertRequest = new DeviceCertRequest(context);
                deviceCertRequest.requestDeviceCert(null, new ResponseCallback() {
                    @Override
                    public void response(String code, JSONObject json) {
                        try {
                            if ("000".equals(code)) {
                                //request api after deviceCert
                                AppConfig.setDeviceCertStatus(context, "devicecert_complete");
                                request(apiName, params, callback);

                            } else {
                                AppConfig.setDeviceCertStatus(context, "devicecert_fail");

                                //deviceCert fail callback
                                if (callback != null)
                                    callback.response(code, json);
                            }

                        } catch (Exception e) {
                            ApmsLog.error(e.getMessage());
                        }
                    }
                });

                return;
            }

            // This check comes after the certificate step, so null params on an uncertified device
            // still trigger deviceCert before 905 is reported.
            if (params == null || "".equals(params.toString())) {
                throw new ApiException("905", "params are null");
            }

            ApmsLog.debug(" params(json) = " + params.toString());
            // Throws 901 into the catch below when the per-user keys from the certificate are
            // missing.
            final String encryptedParams = encryptParams(apiName, params.toString());
            ApmsLog.debug(" encryptedParam:" + encryptedParams);


            // POSTs to the server URL plus the API name. Both a success body and a transport error
            // go through handleResponse; an error is first turned into a JSON with code 902 and
            // the Volley message.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl+apiName,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            handleResponse(apiName, params, response, callback);
                        }
                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            JSONObject json = null;
                            try {
                                json = new JSONObject();
                                json.put("code", "902");
                                json.put("msg", error.getMessage());

                                // The built JSON is plain text, and decryptResponse keeps the text
                                // unchanged when decryption throws or returns null, so the JSON
                                // can still be parsed there.
                                handleResponse(apiName, params, json.toString(), callback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ) {
                //params add method
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The form body carries the encrypted text as one field named d; this local
                    // map shadows the outer params.
                    Map<String, String> params = new HashMap<>();

                    params.put("d", encryptedParams);

                    ApmsLog.debug(" params(map):" + params.toString());

                    return params;
                }
            };

            // Caching is also off at the queue level (NoCache). The tag lets cancelAll on the
            // Volley queue target these requests as a group.
            stringRequest.setShouldCache(false);

            // add tag for stringRequest
            stringRequest.setTag("APMS-Base-Msg-api");

            stringRequest.addMarker("APMS-Base-Msg-api");

            // add stringRequest to queue.
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Every failure before queueing ends here. An ApiException supplies its own code and
            // message, and any other exception is reported as 902 with its message. The callback
            // runs on the calling thread.
            String code = "902";
            String msg = "";

            if (e instanceof ApiException) {
                code = ((ApiException) e).getCode();
            }

            if (e instanceof ApiException) {
                msg = ((ApiException) e).getMsg();
            } else {
                msg = e.getMessage();
            }

            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", msg);

            ApmsLog.error(msg);

            if (callback != null)
                callback.response(code, json);
        }
    }

    /**
     * Returns true only when the reply carries code 000 and the callback has been told; every
     * other path returns false after reporting. The steps run in this order: decrypt, record to
     * the API log when api_log_flag is Y, check the session, store the current time, then parse
     * code and msg.
     */
    private boolean handleResponse(final String apiName, final JSONObject params, String response, final ResponseCallback callback) {
        JSONObject json = null;
        String code = null;
        String msg = null;

        try {
            if (response == null || "".equals(response)) {
                throw new ApiException("903", "not response");
            }

            ApmsLog.debug(" result:" + response);

            response = decryptResponse(apiName, response);

            ApmsLog.debug(" result decrypted String:" + response);
            if (this.logEnabled) {
                this.apiLogEntry.result = response;
                if ("Y".equals(DbKeyStore.getKey(context, "api_log_flag"))) {
                    this.localDb.insertLog(this.apiLogEntry);
                }
            }

            //timeDiff check
            long currTime = System.currentTimeMillis();
            if (apiName.indexOf("deviceCert.m") < 0) {
                // Any API other than deviceCert.m fails with 105 when more than 1,800,000 ms (30
                // minutes) have passed since the last handled reply. Example: last 1,000,000 and
                // now 2,900,000; 1,000,000 + 1,800,000 = 2,800,000 is earlier, so the session
                // expires. A missing or non-numeric stored time makes parseLong throw, and that is
                // reported as 902.
                long lastTm = Long.parseLong(sessionPrefs.getString("pref_last_api_time"));
                ApmsLog.info(" diffTime:" + (currTime - lastTm));
                if (lastTm + (1000l * 60l * 30l) < currTime) {
                    throw new ApiException("105", "expired session");
                }
            }
            // Saved before the code is checked and also for deviceCert.m, so any reply that
            // reaches this point, even a non-000 one, restarts the 30-minute window.
            sessionPrefs.saveString("pref_last_api_time", "" + currTime);

            // If code is absent, code stays null and the catch reports 902; if only msg is absent,
            // the server's code and JSON are passed on.
            json = new JSONObject(response);
            code = json.getString("code");
            msg = json.getString("msg");

            // code and json are already set here, so the catch hands the server's own code and
            // JSON to the callback.
            if (!"000".equals(code)) {
                throw new ApiException(code, msg);
            }

            ApmsLog.info("API:success");

            if (callback != null)
                callback.response(code, json);

            return true;
        } catch (Exception e) {
            ApmsLog.error(e.getMessage());

            // An expired session re-certifies the device and, on 000, replays the original call
            // through request; the callback then hears only the replayed result or the
            // certificate's failure code.
            if (e instanceof ApiException && "105".equals(((ApiException) e).getCode())) {

                AppConfig.setDeviceCertStatus(context, "devicecert_pending");
                DeviceCertRequest deviceCertRequest = new DeviceCertRequest(context);
                deviceCertRequest.requestDeviceCert(null, new ResponseCallback() {
                    @Override
                    public void response(String code, JSONObject json) {
                        try {
                            if ("000".equals(code)) {
                                AppConfig.setDeviceCertStatus(context, "devicecert_complete");
                                request(apiName, params, callback);
                            } else if (callback != null) {
                                callback.response(code, json);
                            }
                        } catch (Exception e) {
                            ApmsLog.error(e.getMessage());
                        }
                    }
                });
            } else if (callback != null) {
                // An empty or unreadable answer gives no code of its own.
                if (code == null) {
                    // An empty reply, a parse error or a bad stored time leaves code null, so a
                    // JSON is built from the exception: its own code for an ApiException, 902
                    // otherwise.
                    code = e instanceof ApiException ? ((ApiException) e).getCode() : "902";
                    try {
                        json = new JSONObject().put("code", code).put("msg", e.getMessage());
                    } catch (JSONException je) {
                    }
                }
                callback.response(code, json);
            }
        }
        return false;
    }

    /**
     * API Request Method (GET, retried up to two times on failure)
     *
     * @param apiName  API Name
     * @param params API Request Params (JSONObject)
     * @throws Exception if the error response cannot be built
     */
    public synchronized void requestWithRetry(final String apiName, final JSONObject params, final ResponseCallback callback) throws Exception {

        ApmsLog.info("API:request="+ apiName);

        try {

            // Same license gate as request, with the SDK lock and flag E merged into one 907
            // check; this path has no app-deny or device certificate gate.
            if( "E".equals(AppConfig.getLicenseFlag(context)) || "Y".equals(AppConfig.getSdkLockFlag(context)) ){
                //ERROR
                throw new ApiException("907", "SDK License Expired");
            } else if( "P".equals(AppConfig.getLicenseFlag(context)) ){

                //checkYesterday
                String yesterday = DbKeyStore.getKey(context, "license_yesterday");
                String today = DateUtil.getCurrentDate();

                boolean isAfter = false;
                try{
                    isAfter = DateUtil.isAfterDate(yesterday, today);
                }catch (Exception e){}

                if (apiName.equals("deviceCert.m") && isAfter) {
                    //TRY
                    DbKeyStore.putKey(context, "license_yesterday", today);
                } else {
                    throw new ApiException("906", "SDK License Pending");
                }
            }

            //Check Network
            if (!DeviceUtil.isWifiConnected(context) && !DeviceUtil.isNetworkConnected(context)) {
                throw new ApiException("902", "network not available");
            }

            //Check url & api name
            if (apiName == null || "".equals(apiName)) {
                throw new ApiException("904", "url is null");
            }

            // apiName serves as the whole base URL because no server URL is prepended, and the
            // parameters travel unencrypted in the query string. Null params throw inside
            // buildGetUrl and are reported as 902.
            String serverUrl = buildGetUrl(params, apiName);

            ApmsLog.debug("SERVER_URL + Params = " + serverUrl);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, serverUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // The response body is ignored, and success is always reported as 000
                            // with an empty JSON.
                            ApmsLog.info("API:success");

                            retryCount = 0;
                            if (callback != null)
                                callback.response("000", new JSONObject());
                        }
                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            JSONObject json = null;
                            try {
                                // While retryCount is below 2, each error resends the same call,
                                // so a single call running alone is sent at most three times
                                // before 902 is reported. Because the counter is static,
                                // concurrent GETs share it.
                                if (retryCount < 2) {
                                    ApmsLog.error("Re Call");
                                    requestWithRetry(apiName, params, callback);
                                    retryCount++;

                                } else {
                                    ApmsLog.error("Call Fail");
                                    json = new JSONObject();
                                    json.put("code", "902");
                                    json.put("msg", error.getMessage());

                                    if (callback != null)
                                        callback.response("902", json);
                                    retryCount = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ) {
            };

            stringRequest.setShouldCache(false);

            // add tag for stringRequest
            stringRequest.setTag("APMS-Base-Msg-api");

            stringRequest.addMarker("APMS-Base-Msg-api");

            // add stringRequest to queue.
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Same mapping as in request: an ApiException gives its code and message, anything
            // else gives 902 with the exception message.
            String code = "902";
            String msg = "";

            if (e instanceof ApiException) {
                code = ((ApiException) e).getCode();
            }

            if (e instanceof ApiException) {
                msg = ((ApiException) e).getMsg();
            } else {
                msg = e.getMessage();
            }

            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", msg);

            ApmsLog.error(msg);

            if (callback != null)
                callback.response(code, json);
        }
    }

    /**
     * Joins every key as key=value in the object's iteration order. Values are URL-encoded as
     * UTF-8 and keys are left as they are, then the whole string is appended after ?. Example:
     * {a:"x y"} on base u gives u?a=x+y, and an empty object gives u?. On a JSON or encoding error
     * the base is returned with no query.
     */
    public String buildGetUrl(JSONObject jsonObj, String baseUrl) {
        StringBuilder params = new StringBuilder();

        Iterator<?> iter = jsonObj.keys();

        // Marks the first pair, which is written without a leading &.
        int i = 1;

        try {
            while (iter.hasNext()) {

                String key = iter.next().toString();
                String value = jsonObj.getString(key);

                value = URLEncoder.encode(value, "UTF-8");

                if (i == 1)
                    params.append(key + "=" + value);
                else
                    params.append("&" + key + "=" + value);

                i++;
            }

            ApmsLog.info("params(GET) = " + params.toString());

            return baseUrl + "?" + params.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return baseUrl;
    }

    /**
     * deviceCert.m is encrypted once with the built-in key. Every other API is wrapped twice: the
     * parameters are encrypted with the per-user encKey, placed with appUserId in an envelope {id,
     * data}, and the envelope is encrypted with the built-in key. Both values come from a
     * completed device certificate, and 901 is thrown if either is empty.
     */
    private String encryptParams(String apiName, String plainParams) throws Exception {
        if (isDeviceCertRequest(apiName)) {
            return Encryptor.encrypt(plainParams, "REPLACE_WITH_KEY");
        } else {
            JSONObject envelope = new JSONObject();

            String appUserId = AppConfig.getAppUserId(context);
            String encKey = AppConfig.getEncKey(context);

            if (StringUtils.isAnyEmpty(new String[]{appUserId, encKey})) {
                throw new ApiException("901", "appUserId or encKey is null, have to call deviceCert before");
            }

            envelope.put("id", appUserId);
            envelope.put("data", Encryptor.encrypt(plainParams, encKey));

            return Encryptor.encrypt(envelope.toString(), "REPLACE_WITH_KEY");
        }
    }

    /**
     * Decrypts in a single layer, using the built-in key for deviceCert.m and the user encKey
     * otherwise. Any exception or a null result leaves the text unchanged, so plain JSON replies
     * pass through.
     */
    private String decryptResponse(String apiName, String response) throws Exception {
        try {
            String decryptedResponse = Decryptor.decrypt(response, getEncKey(apiName));
            if (decryptedResponse != null) {
                response = decryptedResponse;
            }
        } catch (Exception e) {
        }
        return response;
    }

    private String getEncKey(String apiName) {
        String result;
        if (isDeviceCertRequest(apiName)) {
            result = "REPLACE_WITH_KEY";
        } else {
            result = AppConfig.getEncKey(context);
        }
        return result;
    }

    /**
     * Matches by substring, so any name containing deviceCert.m counts, unlike the exact equals
     * checks in request.
     */
    private boolean isDeviceCertRequest(String apiName) {
        boolean result;
        if (apiName.indexOf("deviceCert.m") > -1) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Receives the result code, 000 on success, together with the matching JSON, which is the
     * server reply, a built error object or an empty object.
     */
    public static interface ResponseCallback {
        void response(String code, JSONObject json);
    }
}
