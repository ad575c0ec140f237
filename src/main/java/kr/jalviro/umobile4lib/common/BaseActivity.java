/*
 * Base for the library's screens, holding helpers the main activity calls on page events. They
 * cover resource lookup by name, cookie reading for the web view's current URL, version and OS
 * checks, notification and badge handling, runtime permission requests and dialogs. Most
 * page-related helpers go through getCookieValue, so they depend on the cookies the server set for
 * the current page URL. isLogined and mobileMemberNo are static and shared process-wide; this
 * class writes only isLogined. showToastMessage keeps at most one of its toasts on screen.
 */
package kr.jalviro.umobile4lib.common;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.jalviro.umobile4lib.UMobileMainActivity;
import kr.jalviro.umobile4lib.WebViewUrlManager;

// 액티비티 공통 기능 - 리소스 조회, 쿠키, 알림, 권한, 다이얼로그
public class BaseActivity extends ComponentActivity
{
    public static boolean isLogined;
    public static String mobileMemberNo;

    /**
     * The last toast shown through showToastMessage, kept so the next call can cancel it first.
     */
    private Toast toast;

    public static int getResId(String resName, String resType, Context context) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package; getString(0) would then throw Resources.NotFoundException.
        return context.getResources().getIdentifier(resName, resType, context.getPackageName());
    }

    public int getStringId(String resName, Context context) {
        return getResId(resName, "string", context);
    }

    // 이전 토스트를 닫고 새 토스트를 보여준다.
    public void showToastMessage(Toast toast) {
        if (this.toast != null) this.toast.cancel();
        this.toast = toast;
        toast.show();
    }

    // su 바이너리가 있으면 루팅된 기기로 보고 종료
    public void checkDeviceIsRooting(Context context) {
        // Only these fixed paths are checked; the first one found shows the toast, finishes the
        // activity and stops the loop.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                showToastMessage(Toast.makeText(context, getString(getStringId("rooted_device", context)), Toast.LENGTH_LONG));
                finish();
                return;
            }
        }
    }

    // 기능에 필요한 런타임 권한 중 아직 허용되지 않은 것을 요청
    public void requestAllPermissions(WebView webView) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        // Fine location serves GPS pages and, below API 31, BLE beacon scanning too.
        if (UMobileMainActivity.useGps || UMobileMainActivity.useBeacon)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (UMobileMainActivity.useBeacon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissions.addAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        // Drops permissions already granted so the system dialog lists only missing ones; if none
        // remain, no request is made, and results come back under REQUEST_PERMISSIONS.
        permissions.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (!permissions.isEmpty())
            requestPermissions(permissions.toArray(new String[0]), UMobileMainActivity.REQUEST_PERMISSIONS);
    }

    // 현재 페이지 쿠키에서 값 조회
    private String getCookieValue(WebView webView, String name) {
        // getCookie gives a "name=value; name2=value2" string for the current URL, or null when
        // there are no cookies.
        String cookies = CookieManager.getInstance().getCookie(webView.getUrl());
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            // The limit of 2 keeps '=' inside values, e.g. "t=a=b" gives name t and value "a=b";
            // names match case-sensitively and the first match wins.
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    public void checkUserLogined(WebView webView) {
        // Any access_token cookie, whatever its value, counts as logged in.
        isLogined = getCookieValue(webView, "access_token") != null;
    }

    public void setAccessToken(WebView webView) {
        // A missing cookie writes null, which SharedPreferences treats as removing the key.
        getSharedPreferences("ACCESS_TOKEN", MODE_PRIVATE).edit().putString("ACCESS_TOKEN", getCookieValue(webView, "access_token")).apply();
    }

    public String getAuthentication(WebView webView) {
        return getCookieValue(webView, "member_no");
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Querying the app's own package is not expected to fail; if it does, it is rethrown
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    // 최신 버전(versionCode)이 설치된 버전보다 높으면 스토어 이동 안내
    public void checkAppVersion(WebView webView) {
        String appVersion = getCookieValue(webView, "app_version");
        // Compares integers with the installed versionCode, e.g. cookie 99 against 12 shows the
        // dialog; a non-numeric cookie makes parseInt throw NumberFormatException.
        if (appVersion != null && Integer.parseInt(appVersion) > getPackageInfo().versionCode) {
            // OK opens the store page for this package through a market: URI; cancel just closes
            // the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(getString(getStringId("update_app", this)))
                    .setPositiveButton(getString(getStringId("ok", this)), (dialog, which) ->
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    // 최소 지원 OS(API level)보다 낮으면 안내
    public void checkAvailableOSVersion(WebView webView) {
        String minOsVersion = getCookieValue(webView, "min_os_version");
        // The cookie is an API level compared with SDK_INT, e.g. 99 against 34 shows the notice.
        if (minOsVersion != null && Integer.parseInt(minOsVersion) > Build.VERSION.SDK_INT) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(getStringId("unsupported_os", this)))
                    .setPositiveButton(getString(getStringId("ok", this)), null)
                    .show();
        }
    }

    // 읽지 않은 알림 수를 노티/배지로 표시, 없으면 삭제
    public void setNotificationAndBadgeCount(WebView webView) {
        String noticeCount = getCookieValue(webView, "notice_count");
        // A missing cookie counts as 0; zero or less clears all of the app's notifications instead
        // of posting a count.
        int count = noticeCount == null ? 0 : Integer.parseInt(noticeCount);
        if (count <= 0) {
            removeNotification(this);
            return;
        }
        Intent intent = new Intent(this, UMobileMainActivity.class).putExtra("myNoticeUrl", true);
        // FLAG_UPDATE_CURRENT puts these extras on any existing pending intent with request code
        // 0, so a tap opens the main activity with myNoticeUrl set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses the channel made by buildNotificationChannel and posts under fixed id 1, so each
        // call replaces the earlier count; setNumber supplies the launcher badge.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(getStringId("notification_channel_id", this)))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(getStringId("app_name", this)))
                .setContentText(String.valueOf(count))
                .setNumber(count)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());
    }

    public boolean checkNetworkState(WebView webView) {
        // getActiveNetworkInfo is null with no active network; the toast shows on every failed
        // check.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected)
            showToastMessage(Toast.makeText(this, getString(getStringId("network_disconnected", this)), Toast.LENGTH_LONG));
        return isConnected;
    }

    public void fetchAndStoreUrlConfigurations() {
        // Loads the internal_urls and external_urls string arrays by resource name and hands both
        // lists to WebViewUrlManager.
        WebViewUrlManager.setInternalUrls(Arrays.asList(getResources().getStringArray(getResId("internal_urls", "array", this))));
        WebViewUrlManager.setExternalUrls(Arrays.asList(getResources().getStringArray(getResId("external_urls", "array", this))));
    }

    // 디바이스 정보를 웹 페이지 localStorage 에 저장
    public void setDeviceInfoIntoStorage(WebView webView) {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // One script sets five localStorage keys: OS type, OS release, versionName, model and the
        // ANDROID_ID value as DEVICE_ID.
        webView.evaluateJavascript(String.format("localStorage.setItem('OS_TYPE','ANDROID');localStorage.setItem('OS_VERSION','%s');"
                        + "localStorage.setItem('APP_VERSION','%s');localStorage.setItem('DEVICE_MODEL','%s');localStorage.setItem('DEVICE_ID','%s');",
                Build.VERSION.RELEASE, getPackageInfo().versionName, Build.MODEL, deviceId), null);
    }

    public void buildNotificationChannel(Context context) {
        // Channels exist only from API 26; creating one again with the same id does not make a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getString(getStringId("notification_channel_id", context)),
                    context.getString(getStringId("app_name", context)), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the count notification.
     */
    public void removeNotification(Context context) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    // 푸시 팝업용 브로드캐스트 인텐트 생성
    public Intent buildNotificationIntent(Intent intent, boolean isLaunched) {
        // setPackage limits delivery to this app; the four push fields are copied, and a missing
        // one is stored as null.
        Intent notiIntent = new Intent("PUSH_MESSAGE_POPUP").setPackage(getPackageName());
        for (String key : new String[]{"title", "messageType", "message", "beaconId"})
            notiIntent.putExtra(key, intent.getStringExtra(key));
        return notiIntent;
    }

    // URL 스킴으로 전달된 파라미터로 메인 URL 을 로드(자동 로그인)
    public void autoLogin(WebView webView) {
        // Runs only when a scheme URL was stored; clearing it afterwards makes the login happen
        // once.
        if (UMobileMainActivity.calledUrl == null) return;
        String query = Uri.parse(UMobileMainActivity.calledUrl).getEncodedQuery();
        webView.loadUrl(query == null ? UMobileMainActivity.mainUrl : UMobileMainActivity.mainUrl + "?" + query);
        UMobileMainActivity.calledUrl = null;
    }

    public void confirmFinish(Context context) {
        // OK finishes this activity; cancel leaves it open.
        new AlertDialog.Builder(context)
                .setMessage(getString(getStringId("confirm_finish", context)))
                .setPositiveButton(getString(getStringId("ok", context)), (dialog, which) -> finish())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void webViewGoBack(WebView webView) {
        // Steps back through page history when possible; only on the first page does it ask before
        // closing.
        if (webView.canGoBack()) webView.goBack();
        else confirmFinish(webView.getContext());
    }
}
