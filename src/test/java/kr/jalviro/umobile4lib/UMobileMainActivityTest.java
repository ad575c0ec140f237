/*
 * Robolectric tests that drive UMobileMainActivity end to end. setUp starts the activity from a
 * launcher intent. Each test then calls the web view client, chrome client, download listener or
 * launched screens directly and checks loaded URLs, evaluated JavaScript, started activities,
 * dialogs, toasts, notifications and preferences. Screens the main activity launches run
 * separately in runScreen, and their results go back through receiveResult, covering the full
 * launch-and-result path. Several tests set static flags of UMobileMainActivity and BaseActivity;
 * setUp itself resets only isLogined.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

// 앱 시작부터 각 기능을 메인 액티비티와 웹뷰 클라이언트를 거쳐 확인
@RunWith(RobolectricTestRunner.class)
public class UMobileMainActivityTest
{
    /**
     * The main URL the app is expected to load at start; the other URLs in the tests are built
     * from it.
     */
    static final String MAIN = "https://lib.example.org/";
    ActivityController<UMobileMainActivity> controller;
    UMobileMainActivity activity;
    WebView webView;
    ShadowWebView shadowWebView;
    UMobileWebViewClient client;

    @Before
    public void setUp() {
        BaseActivity.isLogined = false;
        // A plain launcher intent, so startup runs without push, notice or scheme extras.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so startup side effects
        // such as launched screens are already recorded.
        controller = Robolectric.buildActivity(UMobileMainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.webView;
        shadowWebView = shadowOf(webView);
        // The cast assumes the activity installed a UMobileWebViewClient on its web view.
        client = (UMobileWebViewClient) shadowWebView.getWebViewClient();
    }

    /**
     * A minimal main-frame GET with a user gesture, enough for shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns the short class name for an explicit intent, the data URL for an implicit one
        // such as a store or browser link, or null when nothing is left; each call consumes one
        // started intent.
        return intent == null ? null : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName();
    }

    @Test
    public void startLoadsMainUrlWithBridgeSplashAndGuideOnFirstStartOnly() {
        // The first start is expected to load MAIN, register the NATIVE bridge and forbid mixed
        // content.
        assertEquals(MAIN, shadowWebView.getLastLoadedUrl());
        assertNotNull(shadowWebView.getJavascriptInterface("NATIVE"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // On a first start both the splash and the permission guide are expected to launch.
        assertEquals(".UMobileSplashActivity", nextStarted());
        assertEquals(".UMobilePermissionActivity", nextStarted());

        // commit is synchronous, so the flag is on disk before the next start reads it.
        activity.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).edit().putBoolean("IS_SHOW_PERMISSION_GUIDE", false).commit();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(".UMobileSplashActivity", nextStarted());
        // With the guide flag false, only the splash is expected to launch.
        assertNull(nextStarted());
    }

    @Test
    public void pageHooksReadCookiesStoreUrlListsAndCheckVersions() {
        UMobileMainActivity.useNfcCard = true;
        CookieManager.getInstance().setCookie(MAIN, "access_token=tok");
        CookieManager.getInstance().setCookie(MAIN, "member_no=M01");
        CookieManager.getInstance().setCookie(MAIN, "app_version=99");
        CookieManager.getInstance().setCookie(MAIN, "min_os_version=99");
        // Fires the page-load client callbacks so the cookie-driven hooks run for MAIN.
        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(MAIN);
        // Idles the main looper so posted work finishes before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("localStorage.setItem('OS_TYPE','ANDROID')"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("umobile4lib_notice"));
        assertTrue(BaseActivity.isLogined);
        // The member_no cookie value is expected to end up in mobileMemberNo, and the access_token
        // in the ACCESS_TOKEN preference.
        assertEquals("M01", BaseActivity.mobileMemberNo);
        assertEquals("tok", activity.getSharedPreferences("ACCESS_TOKEN", Context.MODE_PRIVATE).getString("ACCESS_TOKEN", null));
        assertTrue(WebViewUrlManager.getInternalUrls().contains("lib.example.org"));
        // app_version 99 exceeds the installed versionCode, so the update dialog is shown first;
        // min_os_version 99 exceeds SDK_INT, so the OS notice is the latest.
        assertEquals(activity.getString(R.string.update_app), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertEquals(activity.getString(R.string.unsupported_os), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pageLostToDroppedNetworkIsReloaded() {
        // A first page finishes while the network is still up.
        client.onPageFinished(webView, MAIN);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, checkNetworkState fails for the next page and shows the
        // disconnected toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onPageFinished(webView, MAIN + "book");
        assertEquals(activity.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Once the network is back, finishing on about:blank is expected to reload the page that
        // failed, MAIN + "book".
        client.onPageFinished(webView, "about:blank");
        assertEquals(MAIN + "book", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void leavingTheAppPostsUnreadCountOnlyWhenLoggedIn() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        nm.notify(9, new android.app.Notification());
        // Leaving before login is expected to clear all notifications, including the one posted by
        // the test.
        controller.pause().stop();   // 로그인 전에는 삭제
        assertEquals(0, nm.getActiveNotifications().length);

        CookieManager.getInstance().setCookie(MAIN, "notice_count=3");
        BaseActivity.isLogined = true;
        // Logged in with notice_count=3, stopping is expected to post exactly one notification
        // whose tap intent carries myNoticeUrl.
        controller.restart().resume().pause().stop();
        assertEquals(1, nm.getActiveNotifications().length);
        Intent tap = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("myNoticeUrl", false));

        // Visiting the notice page is expected to clear that notification again.
        client.doUpdateVisitedHistory(webView, "https://lib.example.org/mypage/notice", false);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void pushTapShowsPopupOnceAndNoticeTapOpensNoticePage() {
        // messageType, title and message stand for opening from a push; the popup shows the
        // message and the receiver clears the pending intent.
        start(new Intent().putExtra("messageType", "1").putExtra("title", "T").putExtra("message", "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The receiver is expected to be registered as not exported, so only broadcasts from
        // inside the app reach it.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == activity.uMobileBroadcastReceiver && r.flags == Context.RECEIVER_NOT_EXPORTED));
        assertNull(UMobileMainActivity.pubNotiIntent);

        // The notice extra is expected to load the mypage notice URL directly.
        start(new Intent().putExtra("myNoticeUrl", true));
        assertEquals("https://lib.example.org/mypage/notice", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void appSchemeSignsInWithItsQuery() {
        // A scheme intent reaches the running activity; autoLogin appends the encoded query to the
        // main URL and clears calledUrl.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("umobile4lib://login?user=u1&key=k")));
        assertEquals(MAIN + "?user=u1&key=k", shadowWebView.getLastLoadedUrl());
        assertNull(UMobileMainActivity.calledUrl);
    }

    @Test
    public void backKeyFollowsVersionRules() {
        // The back check evaluates JavaScript and waits for its reply; the test answers that
        // callback by hand with the JSON string "0".
        activity.onBackPressed();   // PYXIS3, 메인 페이지, 다이얼로그 없음
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(activity.getString(R.string.confirm_finish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // -1 is DialogInterface.BUTTON_POSITIVE, the OK button that finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        webView.loadUrl(MAIN + "book");
        // With history available, the same reply is expected to go back once instead of asking.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // For PYXIS2, a reply of true is expected to hand the back press to the page's
        // backButtonPress function.
        UMobileMainActivity.pyxisVersion = "PYXIS2";
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("backButtonPress();", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void sslErrorShowsOneDialogAndPageErrorLoadsBlank() {
        // Two SSL errors in a row are expected to produce only one dialog.
        SslError error = new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, MAIN);
        client.onReceivedSslError(webView, new SslErrorHandler(), error);
        client.onReceivedSslError(webView, new SslErrorHandler(), error);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A load error for the main frame is expected to replace the page with about:blank.
        client.onReceivedError(webView, -2, "lookup", MAIN);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void mobileCardPageRaisesBrightnessUntilLeft() {
        // Visiting the mobile card page is expected to set full brightness (1), and leaving it to
        // restore the earlier value.
        float before = activity.getWindow().getAttributes().screenBrightness;
        client.doUpdateVisitedHistory(webView, "https://lib.example.org/mobile/card", false);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        client.doUpdateVisitedHistory(webView, MAIN, false);
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    // URL 라우팅과 네이티브 화면 결과
    Intent route(String query) {
        // Builds a barcode.scan URL with returnUrl MAIN + "r" followed by the given parameters,
        // e.g. "mode=search&type=barcode"; the client must consume it, and the started native
        // screen is returned.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(MAIN + "barcode.scan?returnUrl=" + MAIN + "r&" + query)));
        return shadowOf(activity).getNextStartedActivity();
    }

    // 화면을 실행하고 조작(태그 인식, 버튼)한 뒤 그 결과를 메인 액티비티로 돌려준다.
    <T extends Activity> void runScreen(Class<T> type, Intent started, Consumer<ActivityController<T>> action) {
        // setup runs the screen through resume, so its initial result and foreground dispatch are
        // in place before the action.
        ActivityController<T> screen = Robolectric.buildActivity(type, started).setup();
        action.accept(screen);
        ShadowActivity shadow = shadowOf(screen.get());
        // The action must have finished the screen; its result code and intent are then handed to
        // the main activity as a returning result.
        assertTrue(screen.get().isFinishing());
        shadowOf(activity).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    static <T extends Activity> Consumer<ActivityController<T>> scan(Tag tag) {
        // Delivers the tag as foreground dispatch would, through onNewIntent with EXTRA_TAG.
        return screen -> screen.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /**
     * Three-byte id, printed as 04A13F in hex.
     */
    static final byte[] TAG_ID = {0x04, (byte) 0xA1, 0x3F};

    static Tag nfcVTag(int transceiveResult, byte[][] sent) {
        // Tag service proxy: transceive records the sent command and answers with the given status
        // and one zero byte, so a success has no error flag; other calls return true, 0 or null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            if (method.getName().equals("transceive")) {
                sent[0] = (byte[]) args[1];
                return new TransceiveResult(transceiveResult, new byte[]{0});
            }
            return method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null;
        });
        // A tag offering only NfcV, backed by the proxy service.
        Tag tag = new Tag(TAG_ID, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 1, 0L, service);
        tag.setConnectedTechnology(TagTechnology.NFC_V);  // Robolectric 의 connect() 는 태그 연결 상태를 남기지 않는다.
        return tag;
    }

    @Test
    public void barcodeScanLoadsCodeAndCancelLoadsNothing() {
        Intent started = route("mode=search&type=barcode");
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.getComponent().getClassName());
        // The SCAN_RESULT extra is expected to load returnUrl with code and mode, e.g.
        // r?code=9788901&mode=search.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9788901"));
        assertEquals(MAIN + "r?code=9788901&mode=search", shadowWebView.getLastLoadedUrl());

        // Cancelling leaves the last loaded URL unchanged.
        shadowOf(activity).receiveResult(route("mode=search&type=barcode"), Activity.RESULT_CANCELED, null);
        assertEquals(MAIN + "r?code=9788901&mode=search", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void nfcAndRfTagIdsAreLoadedAndMissingReaderShowsFailure() {
        Intent started = route("mode=mobileCharge&type=nfc");
        // type=nfc is expected to open the NFC screen in read mode.
        assertEquals("read", started.getStringExtra("mode"));
        runScreen(UMobileNFCActivity.class, started, scan(Tag.createMockTag(TAG_ID, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0)));
        // The tag id in hex becomes the code parameter.
        assertEquals(MAIN + "r?code=04A13F&mode=mobileCharge", shadowWebView.getLastLoadedUrl());

        started = route("mode=rfCheckin&type=SEAT");
        // type=SEAT routes to the RF check-in screen, whose result is expected as serialNo.
        runScreen(UMobileRfTagActivity.class, started, scan(Tag.createMockTag(TAG_ID, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 0)));
        assertEquals(MAIN + "r?serialNo=04A13F", shadowWebView.getLastLoadedUrl());

        // Without hardware the screen finishes with RESULT_FIRST_USER and the read-failure toast
        // is expected; the flag is restored for later tests.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        runScreen(UMobileNFCActivity.class, route("mode=mobileCharge&type=nfc"), screen -> { });
        assertEquals(activity.getString(R.string.fail_to_read_nfc), ShadowToast.getTextOfLatestToast());
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @Test
    public void nfcWriteSetsLoanAfiAndFailureShowsToast() {
        byte[][] sent = new byte[1][];
        Intent started = route("mode=mobileCharge&type=nfcWrite");
        assertEquals("write", started.getStringExtra("mode"));
        runScreen(UMobileNFCActivity.class, started, scan(nfcVTag(TransceiveResult.RESULT_SUCCESS, sent)));
        // Expected command: flags 0x22, Write AFI 0x27, the three id bytes, then AFI 0xC2.
        assertArrayEquals(new byte[]{0x22, 0x27, 0x04, (byte) 0xA1, 0x3F, (byte) 0xC2}, sent[0]);
        // A successful write is reported to the page by calling nfcWriteDone.
        assertEquals("nfcWriteDone();", shadowWebView.getLastEvaluatedJavascript());

        // A failed transceive makes the tag raise IOException, so writeLoanAfi returns false and
        // the write-failure toast is expected.
        runScreen(UMobileNFCActivity.class, route("mode=mobileCharge&type=nfcWrite"), scan(nfcVTag(TransceiveResult.RESULT_FAILURE, sent)));
        assertEquals(activity.getString(R.string.fail_to_write_nfc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionGuideOkRequestsPermissionsAndCancelWarns() {
        ((WebViewInterface) shadowWebView.getJavascriptInterface("NATIVE")).requestPermissions();
        // Idles so the runOnUiThread launch of the guide runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        // Pressing OK is expected to save the guide flag as false and make the main activity
        // request permissions, including CAMERA.
        runScreen(UMobilePermissionActivity.class, guide, screen -> screen.get().findViewById(R.id.btn_ok).performClick());
        assertFalse(activity.getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", Context.MODE_PRIVATE).getBoolean("IS_SHOW_PERMISSION_GUIDE", true));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        // Back on the guide returns RESULT_CANCELED, which is expected to show the denial toast.
        runScreen(UMobilePermissionActivity.class, guide, screen -> screen.get().onBackPressed());
        assertEquals(activity.getString(R.string.deny_req_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOffMainUrlLeaveTheAppAndInternalHostsStay() {
        // Links not under the main URL are expected to leave the app: store and other-host links
        // start external activities and return true.
        client.onPageFinished(webView, MAIN);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=org.example.app")));
        assertEquals("market://details?id=org.example.app", nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example.com/x")));
        assertEquals("https://other.example.com/x", nextStarted());
        // A link under the main URL is loaded in the web view itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(MAIN + "book")));
        assertEquals(MAIN + "book", shadowWebView.getLastLoadedUrl());
        assertEquals(".UMobileSplashActivity", nextStarted());
    }

    // 파일 업로드, 다운로드, 비콘
    @Test
    public void fileChooserHandsPickedFileOrNullToPage() {
        // Stub params whose createIntent returns a plain GET_CONTENT intent, so the launched
        // chooser can be checked by action.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        Uri[][] received = new Uri[1][];
        // Records what the page's callback receives.
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri file = Uri.parse("content://media/1");

        shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, params);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // A single file in getData reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, params);
        // Cancelling is expected to pass null, which the page reads as no selection.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void downloadIsQueuedWithPageCookieUnderGuessedName() {
        CookieManager.getInstance().setCookie(MAIN, "JSESSIONID=s1");
        // With no Content-Disposition the name comes from the URL, giving report.pdf.
        shadowWebView.getDownloadListener().onDownloadStart(MAIN + "files/report.pdf", "UA", null, "application/pdf", 10);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        // The page's JSESSIONID cookie is expected as the Cookie header of the queued request.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "JSESSIONID=s1")));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/report.pdf"));
        assertEquals(activity.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beaconScanReportsEachIBeaconOnceAndStopsOnDestroy() {
        // Turns beacons on, grants the scan permission and enables Bluetooth so runBeaconService
        // passes its checks.
        UMobileMainActivity.useBeacon = true;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        client.onPageFinished(webView, MAIN);
        // Two page finishes must leave one scan callback, since a running scanner is not started
        // again.
        client.onPageFinished(webView, MAIN + "seat");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());

        // Raw advertisement: length 0x1A, type 0xFF, id 4C 00 little-endian, prefix 02 15, UUID
        // bytes F0 to FF, major at 22-23 and minor at 24-25 big-endian, power at 26.
        byte[] advertisement = new byte[27];
        System.arraycopy(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0, advertisement, 0, 6);
        for (int i = 0; i < 16; i++) advertisement[6 + i] = (byte) (0xF0 + i);
        advertisement[23] = 0x01;   // major 1, minor 2
        advertisement[25] = 0x02;
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0);
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // UUID bytes F0..FF print as F0F1F2F3-F4F5-F6F7-F8F9-FAFBFCFDFEFF in upper case.
        assertEquals("beaconDetected('F0F1F2F3-F4F5-F6F7-F8F9-FAFBFCFDFEFF:1:2');", shadowWebView.getLastEvaluatedJavascript());
        // Marker script: if the repeated result reached the page, the last script would no longer
        // be "seen".
        webView.evaluateJavascript("seen", null);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        assertEquals("seen", shadowWebView.getLastEvaluatedJavascript());

        // Destroying the activity is expected to stop the scan and unregister the callback.
        controller.pause().stop().destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
