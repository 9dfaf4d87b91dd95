/*
 * Reads and writes SDK settings from three stores: database key/value pairs through DbKeyStore,
 * bundled asset values through AssetConfig, and preferences through PrefsStore, plus manifest
 * meta-data for notification options. Several getters take a database override when a companion
 * check key holds Y and otherwise fall back to the asset default. Some setters write the same
 * value to both the database and preferences. Helpers also wrap asset scripts in script tags, keep
 * JSON arrays in preferences, turn coordinates into place names and read the app label.
 */
package com.valtarel.sdk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

    /**
     * private_protocol S picks the SSL variant and any other value the TCP one; mqtt_server_check
     * Y reads it from the database rather than assets. For example, check Y with protocol S reads
     * mqtt_server_ssl_url from the database, and check N with protocol T reads mqtt_server_url_tcp
     * from assets.
     */
    public static String getMqttServerUrl(Context context) {

        String strRet = "";
        String protocolType = "";

        try {

            protocolType = AppConfig.getPrivateProtocol(context);

            if ("Y".equals(DbKeyStore.getKey(context, "mqtt_server_check"))) {

                if ("S".equals(protocolType)) {
                    strRet = DbKeyStore.getKey(context, "mqtt_server_ssl_url");
                } else {
                    strRet = DbKeyStore.getKey(context, "mqtt_server_tcp_url");
                }

            } else {

                if ("S".equals(protocolType)) {
                    strRet = AssetConfig.getValue(context, "mqtt_server_url_ssl");
                } else {
                    strRet = AssetConfig.getValue(context, "mqtt_server_url_tcp");
                }
            }

            // A null lookup becomes an empty string, and an exception also gives empty, so this
            // method never returns null.
            if (strRet == null || strRet.equals("")) {
                strRet = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            strRet = "";
        }
        return strRet;
    }

    public static String getAppKey(Context context) {

        String strRet = "";

        try {

            // Unlike the URL getters, the chosen store's result is passed through without null
            // normalization.
            if ("Y".equals(DbKeyStore.getKey(context, "app_key_check"))) {
                strRet = DbKeyStore.getKey(context, "app_key");
            } else {
                strRet = AssetConfig.getValue(context, "app_key");
            }

        } catch (Exception e) {
            e.printStackTrace();
            strRet = "";
        }

        return strRet;
    }

    public static String getApiServerUrl(Context context) {

        String strRet = "";

        try {

            if ("Y".equals(DbKeyStore.getKey(context, "api_server_check"))) {
                // The database override uses the key server_url, not the asset key api_server_url.
                strRet = DbKeyStore.getKey(context, "server_url");
            } else {
                strRet = AssetConfig.getValue(context, "api_server_url");
            }

            if (strRet == null || strRet.equals("")) {
                strRet = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            strRet = "";
        }

        return strRet;
    }

    public static void setRegistrationId(Context context, String s) {
        DbKeyStore.putKey(context, "registration_id", s);
    }

    public static String getRegistrationId(Context context) {
        return DbKeyStore.getKey(context, "registration_id");
    }

    public static void setUniqueId(Context context, String s) {
        DbKeyStore.putKey(context, "unique_id", s);
    }

    public static String getUniqueId(Context context) {
        return DbKeyStore.getKey(context, "unique_id");
    }

    public static void setEncKey(Context context, String s) {
        // The value goes to both the database and preferences, but getEncKey reads only the
        // database copy.
        DbKeyStore.putKey(context, "enc_key", s);
        new PrefsStore(context).saveString("pref_enc_key", s);
    }

    public static String getEncKey(Context context) {
        return DbKeyStore.getKey(context, "enc_key");
    }

    public static void setAppUserId(Context context, String s) {
        // As with setEncKey, a preference copy is written too, while getAppUserId reads the
        // database.
        DbKeyStore.putKey(context, "app_user_id", s);
        new PrefsStore(context).saveString("pref_app_user_id", s);
    }

    public static String getAppUserId(Context context) {
        return DbKeyStore.getKey(context, "app_user_id");
    }

    public static void setCustId(Context context, String s) {
        DbKeyStore.putKey(context, "cust_id", s);
    }

    public static String getCustId(Context context) {
        return DbKeyStore.getKey(context, "cust_id");
    }

    public static Boolean isPopupActivity(Context context) {

        // True only when the stored value is exactly Y; a missing or other value gives false.
        return "Y".equals(DbKeyStore.getKey(context, "ispopup_activity"));
    }

    public static Boolean isNotiOrPopupSetting(Context context) {

        return "Y".equals(DbKeyStore.getKey(context, "notiorpopup_setting"));
    }

    public static void setDeviceCertStatus(Context context, String s_val) {
        // Unlike the flags around it, certificate status lives only in preferences, not the
        // database.
        new PrefsStore(context).saveString("pref_devicecert_status", s_val);
    }

    public static String getDeviceCertStatus(Context context) {
        return new PrefsStore(context).getString("pref_devicecert_status");
    }

    public static void setLicenseFlag(Context context, String s_val) {
        DbKeyStore.putKey(context, "license_flag", s_val);
    }

    public static String getLicenseFlag(Context context) {
        return DbKeyStore.getKey(context, "license_flag");
    }

    public static void setSdkLockFlag(Context context, String s_val) {
        DbKeyStore.putKey(context, "sdk_lock_flag", s_val);
    }

    public static String getSdkLockFlag(Context context) {
        return DbKeyStore.getKey(context, "sdk_lock_flag");
    }

    public static void setAppTrackFlag(Context context, String s_val) {
        DbKeyStore.putKey(context, "app_track_flag", s_val);
    }

    public static String getAppTrackFlag(Context context) {
        return DbKeyStore.getKey(context, "app_track_flag");
    }

    public static void setAppDenyFlag(Context context, String s_val) {
        DbKeyStore.putKey(context, "app_deny_flag", s_val);
    }

    public static String getAppDenyFlag(Context context) {
        return DbKeyStore.getKey(context, "app_deny_flag");
    }

    public static String getGcmProjectId(Context context) {
        return AssetConfig.getValue(context, "gcm_project_id");
    }

    public static String getMqttFlag(Context context) {
        String strRet = "";

        try {

            strRet = AssetConfig.getValue(context, "mqtt_flag");

            // A blank asset value defaults to N, and so does any exception.
            if (strRet == null || strRet.equals("")) {
                strRet = "N";
            }

        } catch (Exception e) {
            e.printStackTrace();
            strRet = "N";
        }

        return strRet;
    }

    public static String getPrivateProtocol(Context context) {
        return DbKeyStore.getKey(context, "private_protocol");
	}

    public static String getMqttServerKeepalive(Context context) {

        String strRet = "";

        try {

            strRet = AssetConfig.getValue(context, "mqtt_server_keepalive");

            // The keepalive is returned as text, with 400 as the fallback for a blank value or an
            // error.
            if (strRet == null || strRet.equals("")) {
                strRet = "400";
            }

        } catch (Exception e) {
            e.printStackTrace();
            strRet = "400";
        }
        return strRet;
    }

    public static String getNotiContent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        String strRet = "";

        try {
            appInfo = packageManager.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            // Only NameNotFoundException is caught here, so other exceptions reach the caller,
            // unlike the icon getters below; the value is returned trimmed.
            strRet = appInfo.metaData.get("APMS_NOTI_CONTENT").toString().trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    public static int getNotiIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        int intRet = 0;

        try {
            appInfo = packageManager.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            // The meta-data value is unboxed from Integer; a missing key or a non-integer value
            // throws, and the broad catch turns that into 0.
            intRet = (Integer) appInfo.metaData.get("APMS_SET_ICON");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intRet;
    }

    public static int getNotiLargeIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        int intRet = 0;

        try {
            appInfo = packageManager.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            intRet = (Integer) appInfo.metaData.get("APMS_SET_LARGE_ICON");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intRet;
    }

    public static int getNotiSound(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        int intRet = 0;

        try {
            appInfo = packageManager.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            intRet = (Integer) appInfo.metaData.get("APMS_SET_NOTI_SOUND");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intRet;
    }

    public static String getNotiBackground(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        String strRet = "";

        try {
            appInfo = packageManager.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            strRet = appInfo.metaData.get("APMS_NOTI_BACK").toString().trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strRet;
    }

    /**
     * Reads an asset file as text and makes sure it is wrapped in script tags. With no <script
     * anywhere an opening tag is prepended, and with no </script> a closing one is appended, so a
     * file holding alert(1) becomes <script type="text/javascript">alert(1)</script>. An
     * IOException returns an empty string.
     */
    @SuppressWarnings("deprecation")
    public static String readAssetScript(Context context, String fileName) {
        String strRet = "";

        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The extra 50 characters of capacity leave room for the tags that may be added.
            StringBuilder sb = new StringBuilder(size + 50);
            sb.append(new String(buffer));
            if (sb.indexOf("<script") < 0) {
                sb.insert(0, "<script type=\"text/javascript\">");
            }

            if (sb.lastIndexOf("</script>") < 0) {
                sb.append("</script>");
            }
            strRet = sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return strRet;
    }

    /**
     * Builds an object with msgId and workday, the current Seoul time as yyyyMMddkkmmss; a JSON
     * error returns null instead of a partial object.
     */
    public static JSONObject buildMessageJson(String msgId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put( "msgId", msgId );
            obj.put( "workday", DateUtil.getCurrentDateTime() );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    /**
     * Keeps a JSON array as a string in preferences under listName; each call reads and parses it,
     * appends item and writes the whole array back. Any failure is swallowed, leaving the stored
     * list unchanged.
     */
    public static void appendToJsonList(Context context, String listName, Object item) {

        PrefsStore prefs = new PrefsStore(context);
        String prev = prefs.getString(listName);
        JSONArray arr = null;

        try {

            // 신규
            if ("".equals(prev)) {
                // An empty stored string means the list does not exist yet, so a fresh array is
                // started.
                arr = new JSONArray();
            } else {
                arr = new JSONArray(prev);
            }

            arr.put(item);
            prefs.saveString(listName, arr.toString());

        } catch (Exception e) {
        }
    }

    public static JSONArray getJsonList(Context context, String listName) {
        String prev = new PrefsStore(context).getString(listName);
        JSONArray arr = new JSONArray();
        try {
            // An empty or unparsable stored string leaves the empty array created above as the
            // result.
            arr = new JSONArray(prev);
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * For the first geocoder match, returns locality, sub-locality and thoroughfare in that order,
     * with absent parts as empty strings. No match gives an empty array, and an exception returns
     * whatever was appended before it.
     */
    public static JSONArray reverseGeocode(Context context, double lat, double lng) {
        Geocoder gCoder = new Geocoder(context, Locale.getDefault());
        JSONArray jsonArr = new JSONArray();

        try {
            List<Address> addresses = gCoder.getFromLocation(lat, lng, 1);

            if (addresses.size() > 0) {
                String strTmp = "";

                if (addresses.get(0).getLocality() != null) {
                    strTmp = addresses.get(0).getLocality();
                }

                if (strTmp != null) {
                    jsonArr.put(strTmp);
                } else {
                    jsonArr.put("");
                }

                strTmp = "";
                if (addresses.get(0).getSubLocality() != null) {
                    strTmp = addresses.get(0).getSubLocality();
                }

                if (strTmp != null) {
                    jsonArr.put(strTmp);
                } else {
                    jsonArr.put("");
                }

                strTmp = "";
                if (addresses.get(0).getThoroughfare() != null) {
                    strTmp = addresses.get(0).getThoroughfare();
                }

                if (strTmp != null) {
                    jsonArr.put(strTmp);
                } else {
                    jsonArr.put("");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArr;
    }

    public static String getAppName(Context context) {
        String name = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;

        try {
            // On any lookup failure the package name is returned in place of the label.
            info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        } catch (Throwable t) {
            return name;
        }

        return (String) (info != null ? pm.getApplicationLabel(info) : context.getPackageName());
    }

}
