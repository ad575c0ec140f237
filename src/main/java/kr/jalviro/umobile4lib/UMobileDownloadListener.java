/*
 * Turns a web view download into a DownloadManager job saved under the public Downloads folder,
 * then shows a start toast. The page's cookies for the URL and the browser user agent are copied
 * onto the request, so the download runs with the same session as the page.
 */
package kr.jalviro.umobile4lib;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import kr.jalviro.umobile4lib.common.BaseActivity;

// 웹뷰 파일 다운로드를 DownloadManager 로 처리
public class UMobileDownloadListener implements DownloadListener
{
    private final WebView webView;

    public UMobileDownloadListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Assumes the web view lives in a BaseActivity; any other context makes this cast throw
        // ClassCastException.
        BaseActivity activity = (BaseActivity) webView.getContext();
        // Takes the name from Content-Disposition, the URL and the MIME type, e.g.
        // .../files/report.pdf with no header gives report.pdf.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        // The system notification stays visible while running and after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

        activity.showToastMessage(Toast.makeText(activity, activity.getString(activity.getStringId("download_start", activity)), Toast.LENGTH_LONG));
    }
}
