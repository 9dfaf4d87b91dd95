package kr.cyvolia.ui;

import static kr.cyvolia.TestEnv.sent;
import static kr.cyvolia.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.cyvolia.Prefs;
import kr.cyvolia.R;
import kr.cyvolia.ServerTest;
import kr.cyvolia.TestEnv;
import kr.cyvolia.ui2.FileChooser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends ServerTest {
    /**
     * This is the page the activity loads first; the other site paths are checked as suffixes of
     * it.
     */
    private static final String HOME = "https://www.site.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * true marks the push popup as already shown, so main starts with no dialog; false makes main
     * show the consent dialog. Call this before any step reads the fields.
     */
    private void launch(boolean pushAnswered) {
        Prefs.setBoolean("IS_SHOW_PUSH_POPUP", pushAnswered);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.wv_contents);
        web = shadowOf(webView);
    }

    /** The media provider's scan, through which Android hands on a camera intent's file output. */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is taken as a file path and handed back as a file Uri under EXTRA_STREAM. query,
            // getType, insert, delete and update do nothing.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Presses a button of the latest dialog, then idles the main looper so that work posted by the
     * click, such as finishing, runs before the asserts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsSiteAndEachBottomItemDoesItsOwnThing() {
        launch(true);
        // With the popup already answered, start shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(HOME, web.getLastLoadedUrl());

        BottomNavigationView bottom = activity.findViewById(R.id.menu_bottom);
        bottom.setSelectedItemId(R.id.item_bbs);
        assertEquals(HOME + "mainBbsArtcl/1", web.getLastLoadedUrl());
        bottom.setSelectedItemId(R.id.item_mypage);
        assertEquals(HOME + "myPage", web.getLastLoadedUrl());
        // The menu item only runs the page's sideMenuToggle script, so the loaded URL stays at
        // myPage.
        bottom.setSelectedItemId(R.id.item_menu);
        assertEquals("sideMenuToggle();", web.getLastEvaluatedJavascript());
        assertEquals(HOME + "myPage", web.getLastLoadedUrl());
        bottom.setSelectedItemId(R.id.item_home);
        assertEquals(HOME, web.getLastLoadedUrl());
        // Setting starts SettingActivity instead of loading a page.
        bottom.setSelectedItemId(R.id.item_setting);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunPushAgreeStoresConsentAndSendsSetConfig() throws Exception {
        launch(false);
        // Agreeing stores PUSH_CHK as Y and marks the popup as shown so later launches skip it.
        // The setConfig request it sends carries both notiFlag and mktFlag as Y.
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Y", Prefs.getString("PUSH_CHK"));
        assertTrue(Prefs.getBoolean("IS_SHOW_PUSH_POPUP"));
        waitFor(() -> !sent(server, "setConfig.m").isEmpty(), 10000);
        JSONObject config = sent(server, "setConfig.m").get(0);
        assertEquals("Y", config.getString("notiFlag"));
        assertEquals("Y", config.getString("mktFlag"));
    }

    @Test
    public void backGoesBackElseToastsAndASecondPressWithin2sFinishes() throws Exception {
        launch(true);
        // With WebView history available, back calls goBack and shows no toast.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.toast_finish), ShadowToast.getTextOfLatestToast());
        long shown = System.currentTimeMillis();
        // The second press on an empty history comes more than 2.1 s after the toast, outside the
        // 2 s window, so it shows the toast again rather than finishing. The third press comes at
        // once and finishes.
        waitFor(() -> System.currentTimeMillis() > shown + 2100, 5000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsErrorDialogWhoseOkFinishes() {
        // With no active network, main shows an error dialog at start.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLinksLogInLogOutOpenAppsAndDeepLinks() throws Exception {
        launch(true);
        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "bigongapp://login?custId=C7&redirectUrl=" + HOME + "myPage"));
        assertEquals(HOME + "myPage", web.getLastLoadedUrl());
        waitFor(() -> !sent(server, "login.m").isEmpty(), 10000);
        assertEquals("C7", sent(server, "login.m").get(0).getString("custId"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "bigongapp://logout"));
        waitFor(() -> !sent(server, "logout.m").isEmpty(), 10000);
        // A redirect off the site is not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "bigongapp://login?redirectUrl=https://other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "bigongapp://logout?redirectUrl=https://other.example/"));
        // Both off-site redirects were dropped, so the last load is still the earlier myPage.
        assertEquals(HOME + "myPage", web.getLastLoadedUrl());
        // Plain site URLs return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "a"));

        String pay = "intent://pay#Intent;scheme=foopay;package=com.example.pay;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, pay));
        assertEquals("foopay://pay", shadowOf(app).getNextStartedActivity().getDataString());
        // From here on, starting an intent that no activity resolves fails. The next call
        // therefore falls back to the store page of the package named in the link.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.pay"));
        // Only the market URI resolves; the foopay intent has no activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(webView, pay));
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
        // A link that names only a package, with no scheme or path, also goes to the store page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;package=com.example.pay;end"));
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bigongapp://open_url?url=https://m.site.example/ev"));
        // The manifest must route the open_url deep link to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // A new intent to the running activity loads its url parameter. The next one points off
        // the site, so it is ignored and the previous URL stays loaded.
        controller.newIntent(link);
        assertEquals("https://m.site.example/ev", web.getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bigongapp://open_url?url=https://evilsite.example/")));
        assertEquals("https://m.site.example/ev", web.getLastLoadedUrl());

        // A cold start with the same deep link loads that URL during setup instead of the home
        // page.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertEquals("https://m.site.example/ev", shadowOf((WebView) fresh.findViewById(R.id.wv_contents)).getLastLoadedUrl());
    }

    @Test
    public void fileInputAsksPermissionsThenPickedUriOrCancelReachesCallback() {
        launch(true);
        List<Uri[]> got = new ArrayList<>();
        WebChromeClient chrome = web.getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        chrome.onShowFileChooser(webView, got::add, null);
        // Permissions are missing at first, so the activity asks for them. The result-started
        // entry is the permission request, not the chooser, and reading it here consumes it.
        assertNotEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivityForResult().intent.getAction());
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // An all-zero result array means every permission was granted. Request code 100 matches
        // the activity's own, and the activity then opens the chooser with that same code.
        activity.onRequestPermissionsResult(100, asked, new int[asked.length]);

        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri pick = Uri.parse("content://media/external/images/7");
        // An OK result's data Uri reaches the WebView callback as a one-element array.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pick));
        assertArrayEquals(new Uri[] {pick}, got.get(0));

        chrome.onShowFileChooser(webView, got::add, null);
        // A cancel still calls the callback, this time with null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size());
        assertNull(got.get(1));
    }

    @Test
    public void downloadEnqueuesRequestWithGuessedFileName() {
        launch(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file name comes from the content-disposition header, and the file goes to the public
        // Download directory with a toast.
        web.getDownloadListener().onDownloadStart(HOME + "down?id=3", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        Uri target = shadowOf(downloads.getRequest(0)).getDestination();
        assertTrue(target.toString(), target.getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());

        // Without the permission the download waits for it, and the grant starts it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, nothing is enqueued yet, even though this request has no
        // content-disposition header. The grant below is what enqueues it.
        web.getDownloadListener().onDownloadStart(HOME + "down?id=4", "UA", null, "application/pdf", 100);
        assertEquals(1, downloads.getRequestCount());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // This consumes the permission request's entry, so the final null check shows the grant
        // itself opened no other screen.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(100, asked, new int[asked.length]);
        assertEquals(2, downloads.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cameraFileIsMadeOnlyForTheCameraAndRemovedWhenUnused() {
        launch(true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // A resolvable camera app makes the chooser include a capture intent with a file in
        // Pictures. MediaScan is registered under the media authority for that path.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        shadowOf(app).grantPermissions(FileChooser.permissions);
        List<Uri[]> got = new ArrayList<>();
        WebChromeClient chrome = web.getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);

        chrome.onShowFileChooser(webView, got::add, null);
        // Opening the chooser creates exactly one picture file, and the cancel below deletes it.
        assertEquals(1, pictures.list().length);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, pictures.list().length);

        // With CAMERA denied, the permission path runs first. The denied result makes no file, and
        // an OK with no data then gives the callback null.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(webView, got::add, null);
        shadow.getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, pictures.list().length);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(got.get(1));
    }
}
