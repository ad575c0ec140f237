/*
 * Scans Bluetooth LE advertisements and picks out iBeacon frames. Each beacon not seen before is
 * reported to the page by calling its beaconDetected JavaScript function. runBeaconService starts
 * at most one scan with the shared scanCallback. stopScanning stops that same callback and clears
 * scanner, so a later start is allowed. detectedBeacons lives as long as the manager, so a beacon
 * is reported once per manager, even across a stop and restart.
 */
package kr.jalviro.umobile4lib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

// BLE 스캔으로 iBeacon 을 찾아 웹 페이지에 알린다.
public class UMobileBeaconManager
{
    private final WebView webView;
    /**
     * Holds the "UUID:major:minor" keys already sent to the page; nothing here ever clears it.
     */
    private final Set<String> detectedBeacons = new HashSet<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Apple(0x004C) iBeacon: 0x02 0x15, UUID(16), major(2), minor(2), tx power(1)
            byte[] data = record == null ? null : record.getManufacturerSpecificData(0x004C);
            // The bytes after the manufacturer id 0x004C must number at least 23: the 2-byte 0x02
            // 0x15 prefix plus 16 UUID, 2 major, 2 minor and 1 power bytes; any other payload is
            // ignored.
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return;
            // Views bytes 2 to 21 only, so two getLong calls read the UUID big-endian and two
            // getShort calls read major then minor; the trailing power byte is never read.
            ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
            String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase();
            // The & 0xFFFF keeps values above 32767 positive, e.g. bytes FF FF give 65535 rather
            // than -1.
            String beaconId = uuid + ":" + (buffer.getShort() & 0xFFFF) + ":" + (buffer.getShort() & 0xFFFF);
            // add returns false for a key already present, so repeated advertisements of one
            // beacon reach the page only once.
            if (detectedBeacons.add(beaconId))
                webView.evaluateJavascript("beaconDetected('" + beaconId + "');", null);
        }
    };

    public UMobileBeaconManager(WebView webView) {
        this.webView = webView;
    }

    public void runBeaconService() {
        Context context = webView.getContext();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        // Skips scanning when beacons are off, a scan is already running (scanner not null),
        // Bluetooth is missing or off, or the scan permission for this API level is not granted.
        if (!UMobileMainActivity.useBeacon || scanner != null || adapter == null || !adapter.isEnabled()
                || context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return;
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void stopScanning() {
        if (scanner == null) return;
        scanner.stopScan(scanCallback);
        scanner = null;
    }
}
