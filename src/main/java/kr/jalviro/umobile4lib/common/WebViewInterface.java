/*
 * Object exposed to page JavaScript; its one method opens the permission guide through the main
 * activity's launcher under the task PERMISSION_REQUEST.
 */
package kr.jalviro.umobile4lib.common;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.UMobileMainActivity;
import kr.jalviro.umobile4lib.UMobilePermissionActivity;

// 웹 페이지에서 호출하는 자바스크립트 네이티브 브리지(NATIVE)
public class WebViewInterface
{
    private final WebView webView;

    public WebViewInterface(WebView webView) {
        this.webView = webView;
    }

    // 권한 안내 화면을 띄운다.
    @JavascriptInterface
    public void requestPermissions() {
        UMobileMainActivity activity = (UMobileMainActivity) webView.getContext();
        // JavascriptInterface methods run on a background thread, so the launch is posted to the
        // UI thread.
        activity.runOnUiThread(() -> activity.doLaunch(new Intent(activity, UMobilePermissionActivity.class), "PERMISSION_REQUEST"));
    }
}
