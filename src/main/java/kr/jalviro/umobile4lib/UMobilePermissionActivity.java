/*
 * Guide screen shown before runtime permissions are requested. OK records that the guide was seen
 * and returns RESULT_OK. Cancel or back returns RESULT_CANCELED. Both results carry the task
 * PERMISSION_REQUEST.
 */
package kr.jalviro.umobile4lib;

import android.content.Intent;
import android.os.Bundle;

import kr.jalviro.umobile4lib.common.BaseActivity;

// 권한 안내 화면 - 확인 시 권한 요청, 취소(뒤로가기 포함) 시 거부 안내
public class UMobilePermissionActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_permission", "layout", this));
        Intent result = new Intent().putExtra("task", "PERMISSION_REQUEST");
        // The same result intent is reused by both buttons, so only the result code tells OK from
        // cancel.
        setResult(RESULT_CANCELED, result);

        findViewById(getResId("btn_ok", "id", this)).setOnClickListener(v -> {
            getSharedPreferences("IS_SHOW_PERMISSION_GUIDE", MODE_PRIVATE).edit().putBoolean("IS_SHOW_PERMISSION_GUIDE", false).apply();
            setResult(RESULT_OK, result);
            finish();
        });
        findViewById(getResId("btn_cancel", "id", this)).setOnClickListener(v -> finish());
    }
}
