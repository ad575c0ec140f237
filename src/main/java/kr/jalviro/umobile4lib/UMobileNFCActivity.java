/*
 * One NFC screen either reads a tag id or writes the loan AFI to an ISO 15693 tag, chosen by
 * getTask from the launching intent's mode extra. onCreate sets a cancelled result first. onResume
 * and onPause switch foreground dispatch on and off, and a tag arrives in onNewIntent, which
 * finishes the screen with its result. Every result intent carries the task name so the caller can
 * tell which flow ended. A subclass overriding getTask with any value but WRITE_NFC reuses the
 * read path under its own task name.
 */
package kr.jalviro.umobile4lib;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import kr.jalviro.umobile4lib.common.BaseActivity;

// NFC 태그 읽기(mode: read)와 쓰기(mode: write)를 하나의 화면으로 처리
public class UMobileNFCActivity extends BaseActivity
{
    private String task;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    protected String getTask() {
        // Any mode other than "write", including a missing extra, means reading.
        return "write".equals(getIntent().getStringExtra("mode")) ? "WRITE_NFC" : "SCAN_NFC";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_nfc", "layout", this));
        task = getTask();
        // Set before anything else so that leaving with back reports RESULT_CANCELED together with
        // the task name.
        setResult(RESULT_CANCELED, new Intent().putExtra("task", task));   // 뒤로가기는 취소

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // Without NFC hardware the screen ends at once with RESULT_FIRST_USER and a null
            // result.
            finishWithResult(RESULT_FIRST_USER, null);
            return;
        }
        // SINGLE_TOP lets the dispatched tag reach this same instance through onNewIntent instead
        // of starting a new activity.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable so the system can add the tag extras to this intent when it dispatches.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null filters and tech lists send every tag here while the screen is in front.
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag are ignored and the screen stays open.
        if (tag == null) return;

        if ("WRITE_NFC".equals(task)) {
            finishWithResult(writeLoanAfi(tag) ? RESULT_OK : RESULT_FIRST_USER, null);
        } else {
            StringBuilder tagId = new StringBuilder();
            // Hex-encodes the id in upper case, byte by byte, e.g. 04 A1 3F gives "04A13F".
            for (byte b : tag.getId()) tagId.append(String.format("%02X", b));
            finishWithResult(RESULT_OK, tagId.toString());
        }
    }

    // ISO 15693 Write AFI 로 태그를 대출 상태(0xC2)로 기록
    private boolean writeLoanAfi(Tag tag) {
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null) return false;
        byte[] id = tag.getId();
        // Layout: flags, command code, the tag id as the address, then the new AFI byte; an 8-byte
        // id makes an 11-byte command.
        byte[] command = new byte[id.length + 3];
        command[0] = 0x22;  // addressed, high data rate
        command[1] = 0x27;  // Write AFI
        System.arraycopy(id, 0, command, 2, id.length);
        command[command.length - 1] = (byte) 0xC2;
        // try-with-resources closes the connection after both a reply and an IOException.
        try (NfcV tech = nfcV) {
            tech.connect();
            byte[] response = tech.transceive(command);
            // An empty reply counts as failure; otherwise bit 0 of the first byte is the error
            // flag.
            return response.length > 0 && (response[0] & 0x01) == 0;   // 오류 플래그 확인
        } catch (IOException e) {
            Log.e("WRITE_NFC", "AFI write failed", e);
            return false;
        }
    }

    private void finishWithResult(int resultCode, String result) {
        setResult(resultCode, new Intent().putExtra("task", task).putExtra("result", result));
        finish();
    }
}
