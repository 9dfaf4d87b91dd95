/*
 * Hosts the site in a WebView and connects it to the device. Navigation passes through webClient.
 * http and https links load in place, and app-scheme links drive the SDK login and logout. Other
 * links are turned into Android intents, with a store page as fallback when no app handles them.
 * File uploads and downloads go through FileChooser and FileDownloader, both gated by
 * checkPermissions. A request that is waiting for a permission resumes in
 * onRequestPermissionsResult, and a chooser result arrives in onActivityResult.
 * pendingHistoryClear ties login, logout and home loads to onPageFinished, which empties the back
 * history and shows the back button only when there is a page to go back to.
 */
package kr.cyvolia.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.valtarel.sdk.request.LoginRequest;
import com.valtarel.sdk.request.LogoutRequest;
import com.valtarel.sdk.request.SetConfigRequest;

import java.net.URISyntaxException;
import java.util.ArrayList;

import kr.cyvolia.App;
import kr.cyvolia.Prefs;
import kr.cyvolia.R;
import kr.cyvolia.ui2.BackPressHandler;
import kr.cyvolia.ui2.FileChooser;
import kr.cyvolia.ui2.FileDownloader;
import kr.cyvolia.util.NetworkUtil;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ImageView backButton;
    private BackPressHandler backPressHandler;
    private FileChooser fileChooserHelper;
    private FileDownloader downloadHelper;
    /**
     * Set before a load whose page should become the start of history. The next onPageFinished,
     * for whichever page finishes first, clears history and resets the flag.
     */
    private boolean pendingHistoryClear;
    /** url, contentDisposition and mimeType of a download that waits for its permission. */
    private String[] pendingDownload;

    private View.OnClickListener backClickListener = view -> onBackButtonClick(view);
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = item -> onNavigationItemSelected(item);
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // When a permission is missing, checkPermissions has already shown the prompt. The
            // download is kept and either resumed or dropped in onRequestPermissionsResult.
            if (checkPermissions(FileDownloader.PERMISSIONS)) {
                downloadHelper.downloadFile(url, contentDisposition, mimeType);
            } else {
                pendingDownload = new String[] {url, contentDisposition, mimeType};
            }
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (MainActivity.this.webView != null) {
                // The previous callback goes to cancelCallbacks before the new one is stored. When
                // permissions are missing, the chooser is opened later from
                // onRequestPermissionsResult.
                fileChooserHelper.cancelCallbacks();
                fileChooserHelper.setFilePathCallback(filePathCallback);

                if (checkPermissions(FileChooser.permissions)) {
                    fileChooserHelper.openChooser();
                }
            }
            // Returning true tells WebView that the app owns filePathCallback and will answer it.
            return true;
        }
    };

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // flush writes cookies to persistent storage, so a session the page sets survives the
            // process ending.
            CookieManager.getInstance().flush();

            if (pendingHistoryClear) {
                pendingHistoryClear = false;
                // clearHistory keeps only the current page, so after a login, logout or home load
                // Back cannot return to the earlier site pages.
                view.clearHistory();
            }

            WebBackForwardList bflist = view.copyBackForwardList();
            // Index 0 is the first entry. After one followed link the index is 1 and the back
            // button shows.
            if (bflist.getCurrentIndex() > 0) {
                setBackButtonVisibility(View.VISIBLE);
            } else {
                setBackButtonVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A missing request or URL becomes empty, which handleUrlLoading returns as not
            // handled.
            String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : "";
            return handleUrlLoading(view, url);
        }

        // Returns true when the app took the link and WebView must not load it. http and https
        // links always return false. An app-scheme link with host login or logout is consumed.
        // Every other link, including an app-scheme link with another host, is tried as an intent,
        // and false lets WebView attempt it.
        private boolean handleUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            boolean isHandled = false;

            if (TextUtils.isEmpty(url))
                return isHandled;

            if (!isHttpUrl(url)) {
                if (isAppScheme(uri)) {
                    // login
                    isHandled = handleLogin(webView, uri);
                    if (isHandled)
                        return true;

                    // logout
                    isHandled = handleLogout(webView, uri);
                    if (isHandled)
                        return true;
                }

                isHandled = handleIntentUrl(url);
            }

            return isHandled;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initHelpers();
        initViews();
        initWebView();
        // Runs after initWebView, so a deep-link target replaces the home page load already
        // started.
        handleIntent(getIntent());

        showPushPopup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Loads the url query parameter of an incoming link whose host is open_url, and only if
     * isSiteUrl accepts it. Any other intent leaves the current page as it is. onNewIntent routes
     * here too, so a link that reaches the running screen is handled the same way.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getData() == null)
            return;

        Uri uri = intent.getData();
        if (uri == null || uri.getHost() == null || !uri.getHost().equalsIgnoreCase("open_url"))
            return;

        String target = uri.getQueryParameter("url");
        if (target != null && isSiteUrl(target))
            webView.loadUrl(target);
    }

    /**
     * Accepts only http or https, and only a host that is the site domain itself or a subdomain of
     * it. Case is ignored. Requiring the dot before the suffix means a host that merely ends in
     * the same letters fails.
     */
    private boolean isSiteUrl(String url) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        if (scheme == null || host == null)
            return false;
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))
            return false;
        host = host.toLowerCase();
        return host.equals("site.example") || host.endsWith(".site.example");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume. When offline, the dialog's only button finishes the activity.
        if (!NetworkUtil.isNetworkAvailable()) {
            showNetworkError();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super and set to null; loadPage, toggleSideMenu and
        // goHome check for that null.
        if (webView != null) {
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first. Only at the first entry is the press passed to
        // BackPressHandler.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            backPressHandler.handleBackPress();
        }
    }

    private void initHelpers() {
        backPressHandler = new BackPressHandler(this);
        fileChooserHelper = new FileChooser(this);
        fileChooserHelper.setIncludeCamera(true);
        downloadHelper = new FileDownloader(this);
    }

    private void initViews() {
        findViewById(R.id.image_title).setVisibility(View.VISIBLE);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);
        backButton.setVisibility(View.GONE);

        BottomNavigationView bottom = findViewById(R.id.menu_bottom);
        bottom.setOnNavigationItemSelectedListener(navigationListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.wv_contents);

        // Appends a marker to the default user agent, so every request from this WebView carries
        // it.
        String userAgent = webView.getSettings().getUserAgentString() + "; DC_AD;";
        webView.getSettings().setUserAgentString(userAgent);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, pages opened by script load in this same WebView.
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);

        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        // Mixed content and third-party cookie settings are made only on API 21 and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(downloadListener);

        webView.loadUrl("https://www.site.example/");
    }

    private void onBackButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    /**
     * Returns true for the five known items, so the bottom bar shows the tapped one as selected;
     * any other id returns false.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_home:
                goHome();
                return true;
            case R.id.item_bbs:
                loadPage("https://www.site.example/mainBbsArtcl/1");
                return true;
            case R.id.item_menu:
                toggleSideMenu();
                return true;
            case R.id.item_mypage:
                loadPage("https://www.site.example/myPage");
                return true;
            case R.id.item_setting:
                openSettings();
                return true;
        }
        return false;
    }

    private boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Consumes any app-scheme link with host logout. It calls the SDK logout, sets
     * pendingHistoryClear, and loads redirectUrl only if isSiteUrl accepts it. Without an accepted
     * redirect the page stays as it is, and the flag waits for the next page that finishes.
     */
    private boolean handleLogout(WebView webView, Uri uri) {
        if (uri.getHost() != null) {
            if (uri.getHost().equalsIgnoreCase("logout")) {
                pendingHistoryClear = true;

                LogoutRequest logoutRequest = new LogoutRequest(App.getContext());
                logoutRequest.requestLogout(null);

                String redirect = uri.getQueryParameter("redirectUrl");
                if (!TextUtils.isEmpty(redirect) && isSiteUrl(redirect)) {
                    pendingHistoryClear = true;
                    webView.loadUrl(redirect);
                }

                return true;
            }
        }

        return false;
    }

    private boolean isAppScheme(Uri uri) {
        String uriScheme = uri.getScheme();
        return uriScheme != null && uriScheme.equalsIgnoreCase("bigongapp");
    }

    /**
     * Consumes an app-scheme link with host login. A non-empty custId goes to the SDK login, then
     * an accepted redirectUrl loads with its history cleared. It returns true even when both
     * parameters are missing, so WebView never tries to load the custom scheme.
     */
    private boolean handleLogin(WebView webView, Uri uri) {
        if (uri.getHost() != null) {
            if (uri.getHost().equalsIgnoreCase("login")) {
                String custId = uri.getQueryParameter("custId");
                if (!TextUtils.isEmpty(custId)) {
                    LoginRequest login = new LoginRequest(this);
                    login.requestLogin(custId, null, null);
                }

                String redirect = uri.getQueryParameter("redirectUrl");
                if (!TextUtils.isEmpty(redirect) && isSiteUrl(redirect)) {
                    pendingHistoryClear = true;
                    webView.loadUrl(redirect);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Parses the link as an intent URI and starts a plain ACTION_VIEW on its data URI alone. If no
     * activity handles it, the two schemes in openPayAppStore open their store pages, and
     * otherwise a package named in the link opens its store page. Returns false on a parse error
     * or when nothing could be started.
     */
    private boolean handleIntentUrl(String url) {
        Intent intent = null;

        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            Uri uri = intent.getData();
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                if (intent != null) {
                    if (openPayAppStore(intent.getScheme())) {
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if (packageName != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        return true;
                    }
                }
            } catch (ActivityNotFoundException noStore) {
                noStore.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Matches two fixed schemes, ignoring case, to the store pages of fixed packages and starts
     * that page. Any other or null scheme returns false without starting anything. An
     * ActivityNotFoundException from startActivity reaches the catch in handleIntentUrl.
     */
    private boolean openPayAppStore(String scheme) {
        Intent nextIntent = null;
        boolean isHandle = false;

        if (scheme == null) {
            return isHandle;
        }

        if ("ispmobile".equalsIgnoreCase(scheme)) {
            nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
            isHandle = true;
        } else if ("kftc-bankpay".equalsIgnoreCase(scheme)) {
            nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kftc.bankpay.android"));
            isHandle = true;
        }

        if (isHandle) {
            startActivity(nextIntent);
        }

        return isHandle;
    }

    private void setBackButtonVisibility(int visible) {
        if (backButton != null) {
            backButton.setVisibility(visible);
        }
    }

    private void loadPage(String url) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void toggleSideMenu() {
        if (webView != null) {
            // Calls a function that the loaded page must define. The null callback discards its
            // result.
            webView.evaluateJavascript("sideMenuToggle();", null);
        }
    }

    private void goHome() {
        if (webView != null) {
            // The home page becomes the start of history once it finishes loading.
            pendingHistoryClear = true;
            webView.loadUrl("https://www.site.example/");
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Shown until either button has been pressed once. Both paths store IS_SHOW_PUSH_POPUP, so
     * later launches skip it. The dialog cannot be cancelled, so one of the two buttons must be
     * pressed.
     */
    private void showPushPopup() {
        if (!Prefs.getBoolean("IS_SHOW_PUSH_POPUP")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.popup_title);
            builder.setMessage(R.string.popup_contents_push);
            builder.setNegativeButton(R.string.refusal, (dialog, which) -> onPushRefused(dialog, which));
            builder.setPositiveButton(R.string.agree, (dialog, which) -> onPushAgreed(dialog, which));
            builder.show();
        }
    }

    private void onPushRefused(DialogInterface dialog, int which) {
        savePushConsent(false);
        dialog.dismiss();
    }

    private void onPushAgreed(DialogInterface dialog, int which) {
        savePushConsent(true);
        dialog.dismiss();
    }

    /**
     * Stores the choice as Y or N in PUSH_CHK, which SettingActivity reads to set its switch. It
     * sends the same value in both middle config arguments, the same call shape SettingActivity
     * uses.
     */
    private void savePushConsent(boolean isAgree) {
        String push = isAgree ? "Y" : "N";
        Prefs.setString("PUSH_CHK", push);
        Prefs.setBoolean("IS_SHOW_PUSH_POPUP", true);

        SetConfigRequest setConfigRequest = new SetConfigRequest(App.getContext());
        setConfigRequest.requestSetConfig("Y", push, push, "2359", "0001", null);
    }

    private void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.popup_title);
        builder.setMessage(R.string.popup_contents_network_error);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onNetworkErrorConfirmed(dialog, which));
        builder.show();
    }

    private void onNetworkErrorConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * On API 22 and below there are no runtime permissions, so it returns true. Otherwise it
     * collects every permission not yet granted, requests them together under code 100, and
     * returns false if any was missing; the answer arrives in onRequestPermissionsResult. It also
     * resets the camera option to true, so a camera denial lasts only until the next check.
     */
    private boolean checkPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        boolean isGranted = true;
        fileChooserHelper.setIncludeCamera(true);

        ArrayList<String> permissionRequestList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionRequestList.add(permission);
                isGranted = false;
            }
        }

        if (permissionRequestList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionRequestList.toArray(new String[] {}), 100);
        }

        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not read. A waiting download takes priority and only the first
        // result decides it, so grants of granted then denied still start it. Otherwise the
        // results belong to the file chooser. A denied camera drops the camera option but still
        // opens the chooser; a denied storage read cancels the callbacks instead.
        if (pendingDownload != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadHelper.downloadFile(pendingDownload[0], pendingDownload[1], pendingDownload[2]);
            }
            pendingDownload = null;
        } else if (grantResults.length > 0) {
            boolean isOpenChooser = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        fileChooserHelper.setIncludeCamera(false);
                    } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        isOpenChooser = false;
                    }
                }
            }

            if (isOpenChooser) {
                fileChooserHelper.openChooser();
            } else {
                fileChooserHelper.cancelCallbacks();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every result is treated as the chooser's, whatever the request code. On RESULT_OK the
        // URIs are delivered and the stored callback is cleared. In every case cancelCallbacks
        // runs afterwards.
        if (resultCode == Activity.RESULT_OK) {
            if (fileChooserHelper.getFilePathCallback() != null) {
                Uri[] results = fileChooserHelper.getResultUris(intent);
                fileChooserHelper.getFilePathCallback().onReceiveValue(results);
                fileChooserHelper.setFilePathCallback(null);
            }

            fileChooserHelper.cancelCallbacks();
        } else {
            fileChooserHelper.cancelCallbacks();
        }
    }
}
