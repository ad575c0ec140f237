/*
 * Shows a received push broadcast as a dialog with the intent's title and message and an OK
 * button, then clears the main activity's pending notification intent.
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import kr.jalviro.umobile4lib.common.BaseActivity;

// 푸시 메시지(PUSH_MESSAGE_POPUP)를 팝업으로 보여주는 리시버
public class UMobileBroadcastReceiver extends BroadcastReceiver
{
    private final WebView webView;

    public UMobileBroadcastReceiver(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Builds the dialog on the web view's activity context rather than the receiver's context,
        // because an AlertDialog needs an activity window.
        Context activity = webView.getContext();
        new AlertDialog.Builder(activity)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra("message"))
                .setPositiveButton(activity.getString(BaseActivity.getResId("ok", "string", activity)), null)
                .show();
        // 한 번만 보여주도록 초기화
        UMobileMainActivity.pubNotiIntent = null;
    }
}
