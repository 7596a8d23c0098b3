/*
 * Stand-in for ZXScanHelper of the zxscan QR-scanner library, which no registry serves here.
 * The library's own camera screen is a device part and is not rebuilt: scan() asks an installed
 * barcode scanner app for a scan with an activity-for-result intent, and getScannedCode() reads
 * the scanned text from that app's result. The settings below belong to the library's camera
 * screen; they are kept and not used.
 */
package eu.livotov.zxscan;

import android.app.Activity;
import android.content.Intent;

public class ZXScanHelper {

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    private static boolean useExternalApplicationIfAvailable;
    private static int customScanLayout;
    private static boolean blockCameraRotation;
    private static boolean playSoundOnRead;
    private static boolean vibrateOnRead;

    public static void setUseExternalApplicationIfAvailable(boolean use) {
        useExternalApplicationIfAvailable = use;
    }

    public static void setCustomScanLayout(int layout) {
        customScanLayout = layout;
    }

    public static void setBlockCameraRotation(boolean block) {
        blockCameraRotation = block;
    }

    public static void setPlaySoundOnRead(boolean play) {
        playSoundOnRead = play;
    }

    public static void setVibrateOnRead(boolean vibrate) {
        vibrateOnRead = vibrate;
    }

    public static void scan(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        activity.startActivityForResult(intent, requestCode);
    }

    public static String getScannedCode(Intent result) {
        return result.getStringExtra(EXTRA_RESULT);
    }
}
