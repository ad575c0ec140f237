/*
 * Routes the page's file inputs through the main activity and answers geolocation prompts from the
 * useGps flag. onShowFileChooser stores the page's callback and launches the chooser. Afterwards
 * the activity must call doFileUpload or cancelFileUpload once; each passes a value to that
 * callback and clears it.
 */
package kr.jalviro.umobile4lib;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// 메인 액티비티의 WebChromeClient 클래스 - 파일 업로드, 위치 권한
public class UMobileWebChromeClient extends WebChromeClient
{
    private final WebView webView;
    private ValueCallback<Uri[]> filePathCallback;

    public UMobileWebChromeClient(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one pending callback is kept, so a later chooser replaces it; returning true tells
        // the web view a chooser is being shown.
        this.filePathCallback = filePathCallback;
        ((UMobileMainActivity) webView.getContext()).doLaunch(fileChooserParams.createIntent(), "FILE_UPLOAD");
        return true;
    }

    // 선택한 파일(들)을 웹 페이지로 전달
    public void doFileUpload(Intent data) {
        Uri[] uris = null;
        if (data != null) {
            ClipData clipData = data.getClipData();
            // A multi-select result arrives as ClipData and a single pick as getData; with
            // neither, or with no data at all, the page receives null.
            if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clipData.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(uris);
        filePathCallback = null;
    }

    public void cancelFileUpload() {
        filePathCallback.onReceiveValue(null);
        filePathCallback = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // false means the answer is not retained, so the next prompt is decided again from useGps.
        callback.invoke(origin, UMobileMainActivity.useGps, false);
    }
}
