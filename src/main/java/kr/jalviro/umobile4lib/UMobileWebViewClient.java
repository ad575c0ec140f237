/*
 * Routes the main WebView's page events and link clicks to native behaviour of the hosting
 * UMobileMainActivity, which every handler reaches by casting the WebView's context. Page start
 * and finish refresh device, login, token and notification state, run the version checks once on
 * the first connected load, and restore a page lost to a network drop. Link handling turns
 * barcode.scan URLs into native scan requests and sends other URLs back into the WebView or out to
 * installed apps, the store or the system viewer, using the lists in WebViewUrlManager and the
 * lib_apps resource. Entering the mobile card page raises screen brightness and leaving it
 * restores it.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import kr.jalviro.umobile4lib.common.BaseActivity;

// 메인 액티비티의 WebViewClient 클래스
public class UMobileWebViewClient extends WebViewClient
{
    /**
     * URL of a page that finished while offline; only the first one is kept, and it is reloaded
     * and cleared once a connected load of about:blank finishes.
     */
    private String targetUrl;
    /**
     * Built and shown on the first SSL error; it is kept afterwards, so the null check skips the
     * dialog for every later error.
     */
    private AlertDialog sslDialog;
    private boolean isChangedBrightness = false;    // 모바일 카드 페이지 진입 시 화면 밝기 변경 여부
    //앱이 시작할 때 한 번만 동작하는 flag
    //- 앱버전체크, OS 버전 체크, URL 설정 조회
    private boolean isAppStart = false;

    private int getResId(String resName, String resType, Context context) {
        return BaseActivity.getResId(resName, resType, context);
    }

    /**
     * Shorthand for string resource ids, looked up by name through BaseActivity.getResId.
     */
    private int getStringId(String resName, Context context) {
        return BaseActivity.getResId(resName, "string", context);
    }

    // 패키지가 지정되면 해당 앱(없으면 스토어)을, 아니면 uri 를 웹뷰 또는 외부에서 연다.
    private void executeUrl(WebView view, Uri uri, String callPackageName) {
        Intent intent;
        Context context = view.getContext();

        if (callPackageName != null) {
            Intent call_lib_intent = getAppIntent(context, callPackageName);
            if (call_lib_intent != null) {
                // 이미 설치되어있다면 전달받은 uri 의 파라미터를 extra로 붙여서 실행.
                if (uri != null) {
                    // Copies the uri's query pairs after the first '&' onto the launch intent as
                    // string extras before it is started.
                    goExternalApp(uri.toString(), call_lib_intent);
                }
                // Starts the target app in its own task rather than on top of this activity's
                // task.
                call_lib_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(call_lib_intent);
            } else {
                // 설치 이력이 없으면 스토어 이동
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + callPackageName));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + callPackageName));
                    context.startActivity(intent);
                }
            }
        } else {
            // 지정된 package 가 없다면, uri 로 연결시도
            if (uri != null) {
                // Hosts listed as internal stay in this WebView; anything else goes to
                // ACTION_VIEW, which throws ActivityNotFoundException when nothing handles it, and
                // shouldOverrideUrlLoading catches that for custom schemes.
                if (checkLibHosts(uri)) {
                    view.loadUrl(uri.toString());
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        }
    }

    private void goExternalApp(String uri, Intent extIntent) {
        if (uri.contains("&")) {
            String externParams = uri.substring(uri.indexOf("&") + 1);
            String[] paramsArr = externParams.split("&");
            for (String params : paramsArr) {
                String[] keyValue = params.split("=", -1);
                extIntent.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
    }

    private Intent getAppIntent(Context context, String pkgName) {
        return context.getPackageManager().getLaunchIntentForPackage(pkgName);
    }


    // Builds a scheme -> package map from the "lib_apps" array ("scheme|package" entries)
    private HashMap<String, String> getLibApps(Context context) {
        HashMap<String, String> libApps= new HashMap<>();
        String[] installApps =  context.getResources().getStringArray(getResId("lib_apps", "array", context));

        // Entries that are empty or do not split into exactly two parts on '|' are skipped; a
        // scheme listed twice keeps its last package.
        for (String item : installApps) {
            if (item!=null && item.length()>0) {
                String[] scheme_package = item.split("\\|");
                if (scheme_package.length==2) {
                    libApps.put(scheme_package[0], scheme_package[1]);
                }
            }
        }
        return libApps;
    }

    /**
     * Returns false as soon as the URL contains any non-empty external entry as a substring, and
     * true otherwise, including when the list is empty.
     */
    private boolean checkExceptedUrl(String url) {
        for (String external_url : WebViewUrlManager.getExternalUrls()) {
            if (!external_url.isEmpty()) {
                if (url.contains(external_url)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when the URL passes checkExceptedUrl and its host equals a non-empty internal
     * entry exactly; an empty internal list or a null host gives false.
     */
    private boolean checkLibHosts(Uri targetUri) {
        final String host = targetUri.getHost();
        for (String internalUrl : WebViewUrlManager.getInternalUrls()) {
            if (checkExceptedUrl(targetUri.toString()) && !internalUrl.isEmpty()) {
                if (internalUrl.equals(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView webView, String startUrl, Bitmap favicon) {
        // Runs on every page start; the casts below require the WebView to be hosted in
        // UMobileMainActivity.
        super.onPageStarted(webView, startUrl, favicon);
        // 디바이스 정보 저장, 알림 채널 생성, FCM 토큰 설정
        Context context = webView.getContext();

        ((BaseActivity) context).setDeviceInfoIntoStorage(webView);
        ((BaseActivity) context).buildNotificationChannel(context);
        ((UMobileMainActivity) context).uMobileFirebaseMessagingService.setFcmToken(webView);
    }

    @Override
    public void onPageFinished(WebView webView, String finishUrl) {
        super.onPageFinished(webView, finishUrl);
        Context context = webView.getContext();

        // cookie 에서 사용자의 로그인 여부 판단 및 access_token 저장 처리
        ((BaseActivity) context).checkUserLogined(webView);
        ((BaseActivity) context).setAccessToken(webView);
        // The member number is read only when NFC card use is enabled in resources.
        if (UMobileMainActivity.useNfcCard)
            BaseActivity.mobileMemberNo = ((BaseActivity) context).getAuthentication(webView);

        // 폰의 상태가 네트워크가 연결되어 있는지 판단
        boolean isConnect = ((BaseActivity) context).checkNetworkState(webView);
        if (isConnect) {
            // The first connected load runs the version checks and the URL configuration fetch
            // once; if that load ended on about:blank (set by onReceivedError), goBack returns to
            // the entry before it.
            if (!isAppStart) {
                ((BaseActivity) context).checkAppVersion(webView);
                ((BaseActivity) context).checkAvailableOSVersion(webView);
                ((BaseActivity) context).fetchAndStoreUrlConfigurations();
                isAppStart = true;
                if (webView.getUrl().equals("about:blank")) {
                    webView.goBack();
                }
            } else {
                // 네트워크 끊김으로 빈 페이지가 로드된 경우 저장해 둔 URL 복원
                if (this.targetUrl != null) {
                    // Once connected again, the next about:blank finish reloads the URL saved
                    // while offline and clears it, so it is restored only once.
                    if (finishUrl.equals("about:blank")) {
                        webView.loadUrl(this.targetUrl);
                        this.targetUrl = null;
                    }
                }

                // run beacon scan service
                ((BaseActivity) context).autoLogin(webView);
                ((UMobileMainActivity) context).uMobileBeaconManager.runBeaconService();
            }
        } else {
            // network connection issue
            if (this.targetUrl == null) {
                // Keeps the first offline URL; later offline finishes, such as the about:blank
                // page, do not overwrite it.
                this.targetUrl = finishUrl;
            }
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String visitedUrl, boolean isReload) {
        super.doUpdateVisitedHistory(webView, visitedUrl, isReload);
        Context context = webView.getContext();

        // The flag raises brightness only once per visit; changeBrightness(true) saves the current
        // level first, so a second call would save the maximum and lose the level to restore.
        if (visitedUrl.equals(context.getString(getStringId("mobile_card_url", context))) && !isChangedBrightness) {   // 모바일 카드 페이지 진입 시 밝기 최대
            ((UMobileMainActivity) context).changeBrightness(true);
            isChangedBrightness = true;
            // 화면 전환 이후 nfc 카드 정보를 가져올 수 있도록 처리
            if (UMobileMainActivity.pyxisVersion.equals("PYXIS3") && UMobileMainActivity.useNfcCard) {
                ((BaseActivity) context).checkUserLogined(webView);
                BaseActivity.mobileMemberNo = ((BaseActivity) context).getAuthentication(webView);
            }
        } else if (visitedUrl.startsWith(context.getString(getStringId("my_notice_page_url", context)))) { // 알림페이지 노티/배지 삭제처리
            ((BaseActivity) context).removeNotification(context);
        } else {
            // Restores the level saved on entry and clears the flag so the next card visit saves
            // the level again.
            if (isChangedBrightness && !visitedUrl.equals(context.getString(getStringId("mobile_card_url", context)))) { // 모바일 카드 페이지를 벗어나면 밝기 복원
                ((UMobileMainActivity) context).changeBrightness(false);
                isChangedBrightness = false;
            }
        }
    }

    // webView 에서 지정된 URL 호출 시 처리할 이벤트 정의한 메소드
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri uri = request.getUrl();
        Context context = webView.getContext();
        String loadUrl = uri.toString();
        // barcode.scan 호출 시 파라미터를 읽어 네이티브 기능 호출
        int scanBarcodeIdx = loadUrl.indexOf("barcode.scan");
        // indexOf > 0 means barcode.scan appears anywhere after the first character. Query keys
        // are matched by prefix, and unset ones default to mode "search" and type "barcode"; for
        // example ".../barcode.scan?returnUrl=/r&mode=m" stores returnUrl "/r" and mode "m" and
        // starts a barcode scan.
        if (scanBarcodeIdx > 0) {
            String[] url_parts = loadUrl.split("\\?", -1);
            String[] mode_args = url_parts.length > 1 ? url_parts[1].split("&") : new String[0];
            String reqReturnUrl = null, reqMode = "search", reqType = "barcode";
            for (String mode_arg : mode_args) {
                String[] keyValue = mode_arg.split("=", -1);
                String value = keyValue.length > 1 ? keyValue[1] : "";
                if (mode_arg.startsWith("returnUrl")) {
                    reqReturnUrl = value;
                }
                if (mode_arg.startsWith("mode")) {
                    reqMode = value;
                }
                if (mode_arg.startsWith("type")) {
                    reqType = value;
                }
            }

            // mode and type are never null here, since a key with no '=' yields an empty string,
            // so only a missing returnUrl skips the request; true is returned either way, so the
            // WebView never loads the scan URL itself.
            if (reqReturnUrl != null && reqMode != null && reqType != null) {
                // Stored statically so the activity's result callbacks can build the reply URL;
                // those callbacks reset both afterwards.
                UMobileMainActivity.returnUrl = reqReturnUrl;
                UMobileMainActivity.mode = reqMode;
                ((UMobileMainActivity) context).doUrlRequest(reqMode, reqType);
            }
            return true;
        }

        // 외부 uri 로 외부 package 호출용 처리
        if (checkExternUrl(loadUrl, context)) {
            webView.stopLoading();
            String scheme = uri.getScheme();
            String launch_pkg;

            // For store links the id parameter names the package; the uri is passed on only when
            // the link has more parameters after an '&', which then become extras.
            if (loadUrl.startsWith("market://details?id=")) {	// 스토어 링크는 id 파라미터의 패키지로 호출
                launch_pkg = uri.getQueryParameter("id");
                executeUrl(webView, (!loadUrl.contains("&")? null:uri), launch_pkg);
            } else if (!scheme.startsWith("http")) {
                // Custom schemes go to the system first; if no app handles one, the lib_apps map
                // gives the package to launch or open in the store, and nothing else happens for a
                // scheme absent from the map.
                try {
                    executeUrl(webView, uri, null);
                } catch (ActivityNotFoundException e) {
                    HashMap<String, String> lib_apps_list = getLibApps(context);
                    if (lib_apps_list.containsKey(scheme)) {
                        launch_pkg = lib_apps_list.get(scheme);
                        executeUrl(webView, null, launch_pkg);
                    }
                }
            } else {
                // http(s) URLs load in this WebView only when their host is internal; otherwise
                // the system handles them.
                executeUrl(webView, uri, null);
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, request);
    }

    private boolean checkExternUrl(String loadUrl, Context context) {
        // URLs not starting with main_url are external. For PYXIS3, a URL under main_url also
        // counts as external unless it contains an external entry, so it goes through executeUrl,
        // where checkLibHosts decides whether it still loads in the WebView.
        boolean isExternUrl = !loadUrl.startsWith(context.getString(getStringId("main_url", context)));
        if (UMobileMainActivity.pyxisVersion.equals("PYXIS3") && !isExternUrl && checkExceptedUrl(loadUrl)) {
            isExternUrl = true;     // 재정의(ver 3 에서 제외 url 이 아닌 경우)
        }
        return isExternUrl;
    }

    // 에러 발생 시 빈페이지 호출용
    @Override
    public void onReceivedError(WebView webView, int err_code, String msg, String url) {
        super.onReceivedError(webView, err_code, msg, url);
        Log.e("Page Error", "Page Error || code: " + err_code + " / description: " + msg + " / failingUrl: " + url);
        // Replacing the failed page with about:blank is what onPageFinished checks to restore the
        // saved URL or step back.
        webView.loadUrl("about:blank");
    }

    // SSL 오류 발생 시 로드를 취소하고 사용자에게 알린다.
    @Override
    public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
        // The base implementation cancels the load, so the page does not proceed past the error;
        // the dialog only informs, and OK just dismisses it.
        super.onReceivedSslError(webView, handler, error);
        int sslErr = error.getPrimaryError();
        String errMsg;

        // Maps the primary error to a Korean message; any other code falls to the default English
        // text.
        switch (sslErr) {
            case SslError.SSL_IDMISMATCH: errMsg = "이 사이트의 보안 인증서 ID가 일치하지 않습니다. "; break;
            case SslError.SSL_EXPIRED: errMsg = "이 사이트의 보안 인증서가 만료되었습니다. "; break;
            case SslError.SSL_NOTYETVALID: errMsg = "이 사이트의 보안 인증서가 아직 유효하지 않습니다. "; break;
            case SslError.SSL_UNTRUSTED: errMsg = "이 사이트의 보안 인증서는 신뢰할 수 없습니다. "; break;
            default: errMsg = "SSL Certificate error."; break;
        }
        if (sslDialog == null) {
            sslDialog = new AlertDialog.Builder(webView.getContext())
                    .setTitle("NOTICE")
                    .setMessage(errMsg)
                    .setPositiveButton(webView.getContext().getString(getStringId("ok", webView.getContext())), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            sslDialog.show();
        }
    }
}
