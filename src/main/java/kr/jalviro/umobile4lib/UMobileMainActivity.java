package kr.jalviro.umobile4lib;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Arrays;

import kr.jalviro.umobile4lib.common.BaseActivity;
import kr.jalviro.umobile4lib.common.WebViewInterface;

// 메인 액티비티 - 앱이 실행될 때 처음으로 호출되는 액티비티 클래스
public class UMobileMainActivity extends BaseActivity
{
    public static final int REQUEST_PERMISSIONS = 2001;

    /**
     * UMobileWebViewClient sets returnUrl and mode before it starts a scan. Both result callbacks
     * clear them afterwards, so a later result never posts to an earlier target.
     */
    public static String mainUrl, pyxisVersion, calledUrl, returnUrl, mode; // 앱 메인 URL, Pyxis Version, URL 스킴 호출과 barcode 리소스 값 저장용 변수들
    // 비콘, NFC(카드), GPS 사용 여부 설정
    public static boolean useBeacon, useNfcCard, useGps;

    public static Intent pubNotiIntent;

    public WebView webView;
    private WebSettings webSettings;
    private float brightness;

    private WindowManager.LayoutParams params;
    public UMobileBeaconManager uMobileBeaconManager;
    public UMobileBroadcastReceiver uMobileBroadcastReceiver;
    public UMobileFirebaseMessagingService uMobileFirebaseMessagingService;
    public UMobileWebChromeClient uMobileWebChromeClient;
    public WebViewInterface uMobileWebViewInterface;

    // 인식 뷰에서 리턴한 바코드 값을 받기 위해 사용하는 ActivityResultLauncher 클래스
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> { // 바코드 인식이 완료되면 실행되는 콜백
                String code;
                String result_contents = result.getContents();
                if (result_contents != null) {
                    // Pages for "PYXIS1" read the scan as "q"; every other version reads it as
                    // "code". Example: returnUrl "/s", contents "A B" and mode "search" give
                    // "/s?code=A%20B&mode=search".
                    if (pyxisVersion.equals("PYXIS1")) {
                        code = "q";
                    } else {
                        code = "code";
                    }
                    // Only the scanned contents are encoded. returnUrl and mode are inserted
                    // exactly as received.
                    String url = returnUrl + "?" + code + "=" + Uri.encode(result_contents) + "&mode=" + mode;
                    webView.loadUrl(url);
                } else {
                    Log.d("SCAN_BARCODE", "Barcode Scan Cancel");
                }

                // These are cleared after both a successful scan and a cancelled one.
                returnUrl = null;
                mode = null;
            });

    private final ActivityResultLauncher<Intent> fileUploadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any result other than RESULT_OK, including backing out, cancels the pending file
                // upload.
                if (result.getResultCode() == RESULT_OK)
                    uMobileWebChromeClient.doFileUpload(result.getData());
                else
                    uMobileWebChromeClient.cancelFileUpload();
            });

    // 권한요청, NFC, RF 체크인 액티비티의 결과 리턴값을 받기 위해 사용하는 ActivityResultLauncher 클래스
    private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                Intent data = result.getData();

                // The launched activities must return a "task" extra naming their flow. A null
                // data Intent skips everything but still clears returnUrl and mode below.
                if (data != null) {
                    String task = data.getStringExtra("task");
                    switch (task) {
                        case "RF_CHECKIN":     // 좌석열람대 체크인
                            if (resultCode == RESULT_OK) {
                                String mobileSerialNumber = data.getStringExtra("result");

                                if (mobileSerialNumber != null) {
                                    // The serial number is appended as received, without encoding,
                                    // and no mode parameter is sent for RF check-in.
                                    String url = returnUrl + "?serialNo=" + mobileSerialNumber;
                                    webView.loadUrl(url);
                                }
                            } else if (resultCode == RESULT_CANCELED) {
                                Log.d("RF_CHECKIN", "NFC Scan Cancel");
                            } else {
                                Log.e("RF_CHECKIN", "NFC Scan Error!");
                                // Message keys are resolved by name at runtime, so the host app
                                // must define each one.
                                showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
                            }
                            break;
                        case "SCAN_NFC":     // TAG 검색용 값 전달처리
                            if (resultCode == RESULT_OK) {
                                String tagId = data.getStringExtra("result");
                                if (tagId != null) {
                                    String url = returnUrl + "?code=" + tagId + "&mode=" + mode;
                                    webView.loadUrl(url);
                                }
                            } else if (resultCode == RESULT_CANCELED) {
                                Log.d("SCAN_NFC", "NFC Scan Cancel");
                            } else {
                                Log.e("SCAN_NFC", "NFC Scan Error!");
                                showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_read_nfc", this)), Toast.LENGTH_LONG));
                            }
                            break;
                        case "WRITE_NFC":     // NFC 태그 쓰기
                            if (resultCode == RESULT_OK) {
                                // A successful write is reported through the page's global
                                // nfcWriteDone(). Nothing is reloaded.
                                webView.evaluateJavascript("nfcWriteDone();", null);
                            } else if (resultCode == RESULT_CANCELED) {
                                Log.d("WRITE_NFC", "NFC Write Cancel");
                            } else {
                                Log.e("WRITE_NFC", "NFC Write Error!");
                                showToastMessage(Toast.makeText(this, getString(getStringId("fail_to_write_nfc", this)), Toast.LENGTH_LONG));
                            }
                            break;
                        case "PERMISSION_REQUEST":     // 권한요청 요청 시
                            // System permission requests are made only after the guide activity
                            // returns RESULT_OK.
                            if (resultCode == RESULT_OK)
                                try {
                                    requestAllPermissions(webView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            else {
                                Log.d("PERMISSION_REQUEST", "permission request Cancel");
                                showToastMessage(Toast.makeText(this, getString(getStringId("deny_req_permissions", this)), Toast.LENGTH_LONG));
                            }
                            break;
                    }
                }

                // 호출과 관련된 변수 값 초기화
                returnUrl = null;
                mode = null;
            });

    /**
     * Every resource is looked up by name. The app must define activity_main, webview, main_url,
     * pyxis_version and the three use_* bools. Each helper is bound to this same WebView.
     */
    private void setResourcesData() {
        setContentView(getResId("activity_main", "layout", this));
        webView = findViewById(getResId("webview", "id", this));
        mainUrl = getString(getStringId("main_url", this));
        pyxisVersion = getString(getStringId("pyxis_version", this));
        useBeacon = getResources().getBoolean(getResId("use_beacon", "bool", this));
        useNfcCard = getResources().getBoolean(getResId("use_nfc_card", "bool", this));
        useGps = getResources().getBoolean(getResId("use_gps", "bool", this));
        uMobileFirebaseMessagingService = new UMobileFirebaseMessagingService();
        uMobileWebViewInterface = new WebViewInterface(webView);
        uMobileBeaconManager = new UMobileBeaconManager(webView);
        uMobileBroadcastReceiver = new UMobileBroadcastReceiver(webView);
        uMobileWebChromeClient = new UMobileWebChromeClient(webView);
    }

    /**
     * The guide opens only while this preference is true. A missing value counts as true.
     */
    private void requestAppPermissions() {
        SharedPreferences pref = getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE);
        boolean isShowPermissionGuide = pref.getBoolean("IS_SHOW_PERMISSION_GUIDE", true);
        if (!isShowPermissionGuide) return;

        Intent intent = new Intent(this, UMobilePermissionActivity.class);
        activityLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkDeviceIsRooting(this);

        // This must come before requestAppPermissions and every webView call below, because it
        // assigns webView.
        setResourcesData();
        requestAppPermissions();

        // 4. 앱이 시작될 때 스플래시 액티비티 호출
        Intent launchIntent = new Intent(this, UMobileSplashActivity.class);
        // startActivity returns at once, so the setup below finishes and mainUrl loads behind the
        // splash screen.
        startActivity(launchIntent);

        //3.  WebView 화면 밝기 설정을 위한 params 를 가져온다.
        params = this.getWindow().getAttributes();

        // 5. 웹뷰 세팅 적용
        // WebView 기본설정
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // javascript 사용 여부
        webSettings.setDomStorageEnabled(true); // DOM storage 사용 여부
        webSettings.setGeolocationEnabled(useGps); //위치정보 사용 여부
        // Together with clearCache(true) below, every start fetches pages fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);    //캐시사용 여부 - 항상 새로운 데이터를 가져온다.
        // HTTP resources inside an HTTPS page are blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webSettings.setBuiltInZoomControls(true); // 내장 확대/축소 기능 사용
        webSettings.setSupportZoom(true); // 줌 지원
        webSettings.setDisplayZoomControls(false); // 화면에 줌 버튼은 표시하지 않음

        // WebView
        // 하드웨어 가속 Layer 설정 - 화면의 가속처리 정도를 명시할 수 있다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Chromium, enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // Older Android version, disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // WebView 디버깅 모드는 디버그 빌드에서만 사용(API 19버전부터 사용이 가능하다.)
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 6. 웹뷰 데이터 셋팅
        // 메인 웹뷰에 webView client 설정
        webView.setWebViewClient(new UMobileWebViewClient());
        // 메인 웹뷰에 다운로드 리스너 설정
        webView.setDownloadListener(new UMobileDownloadListener(webView));
        // 메인 웹뷰에 자바스크립트 네이티브 브리지(NATIVE) 설정
        webView.addJavascriptInterface(uMobileWebViewInterface, "NATIVE");
        // 메인 웹뷰에 웹 크롬 클라이언트 설정
        webView.setWebChromeClient(uMobileWebChromeClient);

        // 7. 웹뷰 캐시 삭제
        webView.clearCache(true);
        // With history cleared, canGoBack() starts false. onBackPressed relies on this to fall
        // back to mainUrl.
        webView.clearHistory();

        // 8. 메인 URL 로드
        webView.loadUrl(mainUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 1. application 실행 시 전달된 URL scheme 처리(intent 를 통해 uri 를 전달받는다.)
        Uri uri = getIntent().getData();
        // Only an exact scheme match is kept here. onNewIntent uses a prefix match instead.
        if (uri != null && uri.getScheme().equals(getString(getStringId("app_scheme", this)))) {
            calledUrl = uri.toString();
        }

        // Returning to the notice page counts as reading it, so notifications and the badge are
        // cleared.
        if (webView.getUrl().startsWith(getString(getStringId("my_notice_page_url", this)))) {   // 웹뷰가 알림 페이지인 경우 노티/배지 삭제처리
            removeNotification(this);
        }

        // 2. intent 에 myNoticeUrl 이 설정되어 있다면 푸시 메시지를 클릭하여 앱을 실행한 것으로 판단
        // 알림페이지로 처리
        if (getIntent().hasExtra("myNoticeUrl")) {
            // getIntent() returns the same launch intent on every onStart. Removing the extras
            // stops the notice page from reloading on each return.
            boolean shouldNoticeUrl = getIntent().getBooleanExtra("myNoticeUrl", true);
            if (shouldNoticeUrl) {
                String myNoticePageUrl = getString(getStringId("my_notice_page_url", this));
                webView.loadUrl(myNoticePageUrl);
                // my notice url 로 로드하고 바로 해당 인텐트 값은 삭제처리한다.
                getIntent().removeExtra("myNoticeUrl");
            }
        }

        // 3. 푸시 메시지가 있다면 브로드캐스트로 보낼 인텐트를 만들어 둔다.
        if (getIntent().hasExtra("messageType") && getIntent().hasExtra("message")) {
            pubNotiIntent = buildNotificationIntent(getIntent(), true);

            // 푸시 정보를 초기화할 수 있도록 각각 데이터는 삭제
            getIntent().removeExtra("title");
            // Removed for the same reason, so the push intent is built only once per launch.
            getIntent().removeExtra("messageType");
            getIntent().removeExtra("message");
            getIntent().removeExtra("beaconId");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the receiver runs only in the
        // foreground. The calls must stay paired, because unregisterReceiver throws for a receiver
        // that is not registered.
        String pushPopupAction = "PUSH_MESSAGE_POPUP";
        // Register the push receiver - 앱 안에서만 보내는 브로드캐스트이므로 외부에 노출하지 않는다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(uMobileBroadcastReceiver, new IntentFilter(pushPopupAction), RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(uMobileBroadcastReceiver, new IntentFilter(pushPopupAction));

        // This runs after registration, so the receiver above can get the message. pubNotiIntent
        // is not cleared, so every resume sends the last one built again.
        sendMyBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(uMobileBroadcastReceiver);
    }

    // 로그인 상태면 노티/배지 카운트 설정, 아니면 노티 삭제
    @Override
    protected void onStop() {
        super.onStop();
        if (isLogined) {
            setNotificationAndBadgeCount(webView);
        } else {
            removeNotification(this);
        }
    }

    // 비콘 스캔 서비스 해제
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the beacon scanning that onPageFinished starts.
        uMobileBeaconManager.stopScanning();
    }


    /*********************************Activity Call+Load********************************/
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // The extras are not removed here. Without setIntent, getIntent() in onStart still returns
        // the original launch intent.
        if (intent.hasExtra("myNoticeUrl")) {
            boolean shouldNoticeUrl = intent.getBooleanExtra("myNoticeUrl", true);
            if (shouldNoticeUrl) {
                String myNoticePageUrl = getString(getStringId("my_notice_page_url", this));
                webView.loadUrl(myNoticePageUrl);
            }
        }

        if (intent.hasExtra("messageType") && intent.hasExtra("message")) {
            pubNotiIntent = buildNotificationIntent(intent, false);
        }

        // intent 의 uri 가 App Scheme 으로 시작하면 calledUrl 에 셋팅 후 자동로그인 처리
        // 처리 후 calledUrl 은 null 처리한다.(중복 호출 방지)
        Uri uri = intent.getData();
        if (uri != null) {
            // calledUrl holds the URI only while autoLogin runs. It is reset whenever a URI was
            // present, matched or not.
            if (uri.toString().startsWith(getString(getStringId("app_scheme", this)))) {
                calledUrl = uri.toString();
                autoLogin(webView);
            }
            calledUrl = null;
        }
    }

    /**
     * type is checked first: "barcode" opens the scanner whatever the mode. Any pair not listed
     * does nothing and leaves returnUrl and mode set.
     */
    public void doUrlRequest(String mode, String type) {
        if ("barcode".equals(type)) {  // 바코드 검색용의 경우
            ScanOptions options = new ScanOptions();
            options.setBeepEnabled(false);

            barcodeLauncher.launch(options);
        } else if ("mobileCharge".equals(mode)) {
            ArrayList<String> arrList = new ArrayList<>(Arrays.asList("nfc", "nfcWrite"));
            if (arrList.contains(type)) {
                // TAG 찾기 화면(mode: read)과 TAG 쓰기화면(mode:write)의 화면을 하나로 구성하여 처리
                Intent intent = new Intent(this, UMobileNFCActivity.class);
                // "nfc" opens read mode; "nfcWrite" opens write mode.
                intent.putExtra("mode", "nfc".equals(type) ? "read" : "write");
                activityLauncher.launch(intent);
            }
        } else if ("rfCheckin".equals(mode)) {
            ArrayList<String> arrList = new ArrayList<>(Arrays.asList("ROOM", "SEAT"));
            if (arrList.contains(type)) {
                Intent intent = new Intent(this, UMobileRfTagActivity.class);
                intent.putExtra("mode", mode);
                intent.putExtra("type", type);
                activityLauncher.launch(intent);
            }
        }
    }

    // 화면 밝기 조절
    public void changeBrightness(boolean isBright){
        if (isBright){
            //5-1. 현재 화면 밝기를 붙잡아 둔 후 밝기 최대로 세팅
            brightness = params.screenBrightness;
            params.screenBrightness = 1;
        }else {
            //5-2. 저장해 둔 화면 밝기 정보로 세팅
            params.screenBrightness = brightness;
        }
        //5-2. window 에 밝기 정보 적용
        getWindow().setAttributes(params);
    }

    @Override
    public void onBackPressed() {
        // The result arrives JSON-encoded: a stored "0" comes back as "\"0\"", a missing key as
        // null. Off the main page, back goes through history or falls back to mainUrl. On it, the
        // app asks to finish only when the count is "0" or unset.
        if (pyxisVersion.equals("PYXIS3")) {
            webView.evaluateJavascript(
                    "window.localStorage.getItem('DIALOG_CNT')",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (!webView.getUrl().equals(mainUrl)) { // 메인페이지가 아닌 경우
                                // WebView의 이력이 있는지 확인
                                if(!webView.canGoBack()){
                                    // WebView 이력이 없으면 지정한 mainUrl로 이동.
                                    webView.loadUrl(mainUrl);
                                } else {
                                    webView.goBack();
                                }
                            } else if (value.equals("\"0\"") || value.equals("null")) {
                                confirmFinish(webView.getContext());
                            } else {
                                webView.goBack();
                            }
                        }
                    });
        } else {
            // 웹 페이지에 backButtonPress 함수가 정의되어 있는지 확인
            webView.evaluateJavascript(
                    "(function() { return typeof backButtonPress === 'function' })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // The typeof check arrives as the JSON text "true" or "false".
                            if ("true".equals(value)) {
                                // backButtonPress 가 정의된 경우 해당 함수를 호출하도록 처리
                                webView.evaluateJavascript("backButtonPress();", null);
                            } else {
                                webViewGoBack(webView);
                            }
                        }
                    }
            );
        }
    }

    public void sendMyBroadcast() {
        if (pubNotiIntent != null) {
            this.sendBroadcast(pubNotiIntent);
        }
    }

    /**
     * Only "FILE_UPLOAD" results go to the chrome client. Activities started any other way must
     * return a "task" extra for activityLauncher.
     */
    public void doLaunch(Intent intent, String action) {
        switch (action) {
            case "FILE_UPLOAD":
                fileUploadLauncher.launch(intent);
                break;
            default:
                activityLauncher.launch(intent);
                break;
        }
    }
}
