/*
 * Reports device and app facts: network state, OS and app version, model, a root probe, screen
 * size and a per-install unique id. The id is kept in the database through AppConfig's unique_id.
 * getDeviceUuid returns a stored id at once, or builds one from phone identifiers or ANDROID_ID
 * depending on the READ_PHONE_STATE permission and the enable_ApmsUUID asset flag, then saves it.
 * checkUuidChanged does the same through a permission-independent fallback builder and reports
 * whether it saved a new id.
 */
package com.valtarel.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtil {

    public static boolean isNetworkConnected(Context context)
    {
        // 모바일 네트워크의 연결 상태를 체크한다.
        // A device without a mobile radio has no such network info.
        NetworkInfo mobile = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only the mobile network is checked, so a device on Wi-Fi alone returns false; a
        // connection still being set up counts as connected.
        boolean isMobileAvailable = mobile != null && mobile.isConnectedOrConnecting();

        if (isMobileAvailable)
            return true;

        return false;
    }

    public static boolean isWifiConnected(Context context)
    {
        // Wifi 네트워크의 연결 상태를 체크한다.
        boolean isWiFiAvailable = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

        if (isWiFiAvailable)
            return true;

        return false;
    }

    public static boolean isJellyBeanOrLater() {
        try {
            // True on API level 16 and above.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        } catch (Exception e) {
        }
        return false;
    }

    public static String getOsVersion() {

        String strRet = "";

        try {
            strRet = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strRet;
    }

    public static String getAppVersion(Context context)
    {
        PackageManager packageManager = null;
        PackageInfo packageInfo = null;

        // Stays unknown only when the package lookup fails; otherwise versionName is returned as
        // given.
        String res = "unknown";

        try
        {
            packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            res = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return res;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    @Deprecated
    public static String getDeviceUuid(Context context) {

        String strRet = "";

        try {

            String strOldUUID = AppConfig.getUniqueId(context);
            // A non-blank stored id is returned at once, so an id is built and saved only when
            // none is stored.
            if (strOldUUID.trim().length() > 0) {
                strRet = strOldUUID;
                return strRet;
            }

            // 설정값이 Y 이거나 비어 있으면 사용한다
            String enableValue = AssetConfig.getValue(context, "enable_ApmsUUID").trim();
            // Generation is on when the asset flag is Y or blank; any other value returns an empty
            // string and leaves the stored id alone.
            boolean enable_ApmsUUID = enableValue.equals("Y") || enableValue.isEmpty();

            if (enable_ApmsUUID) {

                ApmsLog.info(String.format("%s %s", "enable_ApmsUUID", "Y"));

                // 기기변경여부 확인
                // PERMISSION GRANTED 일 때는 단말 ID, SIM 시리얼, androidID 로 UUID 를 생성
                // PERMISSION DENIED 일 때는 androidID 로 UUID 를 생성
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    ApmsLog.info("PERMISSION_GRANTED");
                    // With the permission, the id mixes device id, SIM serial and ANDROID_ID;
                    // without it, only ANDROID_ID is used. The same device can therefore get
                    // different ids depending on the permission state at the first call.
                    strRet = buildUuidFromPhone(context);
                } else {
                    ApmsLog.info("PERMISSION_DENIED");
                    strRet = buildUuidFromAndroidId(context);
                }

                // Saves the new id whenever it differs from the blank stored one; an empty result
                // over an empty stored id is not saved.
                if (!strOldUUID.equals(strRet)) {
                    // 변경된 UUID 저장
                    ApmsLog.info("ChangeNewUUID : " + strRet);
                    AppConfig.setUniqueId(context, strRet);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            strRet = "";
        }

        return strRet;
    }

    public static boolean checkUuidChanged(Context context) {

        // 유일한 ID 체크 및 변경 유무 확인
        String strOldUUID = AppConfig.getUniqueId(context);
        // Here a stored id needs more than one character, against more than zero in getDeviceUuid,
        // so a one-character stored id counts as absent.
        if (strOldUUID.trim().length() > 1) {
            ApmsLog.info("strOldUUID is exists, strOldUUID : " + strOldUUID);
            return false;
        }

        // 설정값이 Y 이거나 비어 있으면 사용한다
        String enableValue = AssetConfig.getValue(context, "enable_ApmsUUID").trim();
        boolean enable_ApmsUUID = enableValue.equals("Y") || enableValue.isEmpty();

        if (!enable_ApmsUUID) {
            return false;
        } else {
            // Returns true only when a new id different from the stored one was saved, for example
            // a blank stored id replaced by a generated 36-character id.
            String strNewUUID = buildUuidFallback(context);

            if (strOldUUID.equals(strNewUUID)) {
                return false;
            } else {
                ApmsLog.info("ChangeNewUUID : " + strNewUUID);
                // 변경된 UUID 저장
                AppConfig.setUniqueId(context, strNewUUID);
                return true;
            }
        }
    }

    /*
     * 하드웨어 시리얼 번호, 알 수 없으면 빈 문자열
     */
    @SuppressLint("HardwareIds")
    private static String getSerialNumber() {
        // A Build.SERIAL of unknown becomes an empty string, whose hash is 0.
        return android.os.Build.SERIAL.equals("unknown") ? "" : android.os.Build.SERIAL;
    }

    /*
     * 단말 ID, SIM 시리얼, ANDROID_ID 를 이용한 UUID 를 생성한다.
     */
    @SuppressLint({ "InlinedApi", "MissingPermission" })
    private static String buildUuidFromPhone(Context context) {

        String strRet = "";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with an empty string turns a null result into the text null, so a missing
        // device id or SIM serial still hashes.
        final String tmDevice = "" + tm.getDeviceId(); //IMEI
        final String tmSerial = "" + tm.getSimSerialNumber(); // SIM information
        final String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The high 64 bits are the sign-extended ANDROID_ID hash; the low 64 bits hold the
        // device-id hash in the upper half and the SIM-serial hash in the lower. The 0xffffffffL
        // mask stops a negative serial hash such as -1 from sign-extending to all ones over the
        // device-id half; it adds just 0x00000000ffffffff.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        // Pads to 36 characters with zeros; a UUID's string form is already 36 characters, so
        // uuidLen comes out 0.
        int uuidLen = 36 - deviceUuid.toString().length();
        StringBuilder sb = new StringBuilder();
        sb.append(deviceUuid.toString());

        for (int i = 0; i < uuidLen; i++) {
            sb.append("0");
        }
        strRet = sb.toString();
        return strRet;
    }

    /*
     * ANDROID_ID 를 이용한 UUID 를 생성한다.
     */
    private static String buildUuidFromAndroidId(Context context) {
        String strRet = "";
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID uuid = null;
        StringBuilder sb = new StringBuilder();

        // androidID 가 고정값 9774d56d682e549c 이면 SDK 25 이하에서만 모델명과 시리얼로 uuid 를 생성한다
        try {
            // A normal ANDROID_ID becomes a name-based (MD5, version 3) UUID of its UTF-8 bytes,
            // so the same ANDROID_ID always maps to the same id.
            if (!androidId.equals("9774d56d682e549c")) {
                uuid = UUID.nameUUIDFromBytes( androidId.getBytes("utf8") );
            } else {

                ApmsLog.warn("Not Support Devices Create androidID");

                // For the fixed value checked above, only API 25 and below build an id from model
                // and serial; newer levels leave uuid null and return an empty string.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    final String buildInfo = "" + getDeviceModel();
                    final String buildSerial = "" + getSerialNumber();
                    uuid = new UUID(androidId.hashCode(), ((long) buildSerial.hashCode() << 32) | (buildInfo.hashCode() & 0xffffffffL) );
                } else {
                    ApmsLog.error("Not Support Devices Create UUID");
                }
            }

            if (uuid == null) {
                strRet = "";
                return strRet;
            }

            int uuidLen = 36 - uuid.toString().length();
            sb.append( uuid.toString() );

            for (int i = 0; i < uuidLen; i++) {
                sb.append("0");
            }

            strRet = sb.toString();

        } catch(UnsupportedEncodingException e) {
            e.getStackTrace();
            strRet = "";
        }

        return strRet;
    }

    /*
     * 권한 체크 없이 ANDROID_ID 로 UUID 를 생성한다.
     * 고정값이면서 SDK 26 이상이면 권한이 있을 때만 buildUuidFromPhone 으로 생성한다.
     */
    private static String buildUuidFallback(Context context) {
        String strRet = "";
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID uuid = null;
        StringBuilder sb = new StringBuilder();

        // androidID 가 고정값 9774d56d682e549c 이면 SDK 25 이하에서는 모델명과 시리얼로 uuid 를 생성한다
        try {
            if (!androidId.equals("9774d56d682e549c")) {
                uuid = UUID.nameUUIDFromBytes( androidId.getBytes("utf8") );
            } else {

                ApmsLog.warn("Not Support Devices Create androidID");

                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    final String buildInfo = "" + getDeviceModel();
                    final String buildSerial = "" + getSerialNumber();
                    uuid = new UUID(androidId.hashCode(), ((long) buildSerial.hashCode() << 32) | (buildInfo.hashCode() & 0xffffffffL) );
                } else {
                    // Unlike buildUuidFromAndroidId, API 26 and above with READ_PHONE_STATE switch
                    // to the phone-based id; without the permission the result is empty.
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        ApmsLog.info("PERMISSION_GRANTED");
                        strRet = buildUuidFromPhone(context);
                        return strRet;
                    } else {
                        ApmsLog.info("PERMISSION_DENIED");
                    }

                    ApmsLog.error("Not Support Devices Create UUID");
                }
            }

            if (uuid == null) {
                strRet = "";
                return strRet;
            }

            int uuidLen = 36 - uuid.toString().length();
            sb.append( uuid.toString() );

            for (int i = 0; i < uuidLen; i++) {
                sb.append("0");
            }

            strRet = sb.toString();

        } catch(UnsupportedEncodingException e) {
            e.getStackTrace();
            strRet = "";
        }

        return strRet;
    }

    public static String isRooted() {

        try {
            // Starting an su process counts as rooted; the process is destroyed at once, and any
            // failure to start it gives N.
            Runtime.getRuntime().exec("su").destroy();
            return "Y";
        } catch (Exception e) {
            return "N";
        }
    }

    @SuppressWarnings("deprecation")
    public static int[] getScreenSize( Activity activity ) {
        // Holds the default display's width, then height, in pixels.
        int spec[] = new int[2];

        Display display = activity.getWindowManager().getDefaultDisplay();

        spec[0] = display.getWidth();
        spec[1] = display.getHeight();

        return spec;
    }

}
