/*
 * Shows the splash layout and closes itself 1500 ms later through a main-looper handler, revealing
 * the screen beneath.
 */
package kr.jalviro.umobile4lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kr.jalviro.umobile4lib.common.BaseActivity;

// 앱 시작 시 잠시 보여주는 스플래시 화면
public class UMobileSplashActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_splash", "layout", this));
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500);
    }
}
