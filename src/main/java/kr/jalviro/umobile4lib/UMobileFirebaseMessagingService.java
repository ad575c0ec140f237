package kr.jalviro.umobile4lib;

import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

// FCM 메시징 서비스 - 토큰을 웹 페이지에 전달
public class UMobileFirebaseMessagingService extends FirebaseMessagingService
{
    // FCM 토큰을 받으면 localStorage 에 저장
    public void setFcmToken(WebView webView) {
        // Makes sure the default FirebaseApp exists before FirebaseMessaging.getInstance() needs
        // it.
        FirebaseApp.initializeApp(webView.getContext());
        // The token arrives asynchronously; on failure nothing is written.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                webView.evaluateJavascript("localStorage.setItem('FCM_TOKEN','" + token + "');", null));
    }
}
