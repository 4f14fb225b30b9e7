/*
 * Static checks run before a scan: the adapter is present and on, a location permission is
 * granted, and a location provider is on. Also hex formatting for logs and a range test for
 * broadcast scales. Each check asks the system service anew on every call and treats a missing
 * service as false, so none needs setup.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.dravanex.qnble.constant.ScaleType;
import com.dravanex.qnble.scanner.ScanResult;

public class BleUtils {

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service, which isEnable turns into false.
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Either location permission lets a scan report devices.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as open.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Upper-case hex, two digits a byte; null gives "".
     */
    public static String bytesToHexStr(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Formatter prints a negative byte as its unsigned value, so each byte is two
                // digits. Example: (byte) -1 gives FF.
                builder.append(String.format("%02X", b));
            }
        }
        return builder.toString();
    }

    /**
     * Broadcast scales (types 120 to 125) send their data in advertisements and are not connected.
     */
    public static boolean isRadioScale(ScanResult scanResult) {
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // A plain range test, so it counts on the broadcast types being consecutive values in
        // ScaleType.
        return scaleType >= ScaleType.SCALE_BROADCAST_SINGLE && scaleType <= ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
    }
}
