/*
 * Robolectric tests for ScanQRActivity and InvokePermission. scan hands a decoded QR result to the
 * barcode view's result handler through reflection, as the camera pipeline would, so no camera
 * frames are needed. With permissions granted up front the scanner starts at once: a scanned app
 * link is returned to the caller, and any other text is opened with ACTION_VIEW only once. Without
 * them, the activity first asks InvokePermission for a result and sets up QR decoding only after
 * that result returns.
 */
package vsys.iota;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQRActivityTest {
    /**
     * The order matters: the test checks that InvokePermission asks for exactly this array.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static BarcodeView barcodeView(Activity activity) {
        return ((DecoratedBarcodeView) activity.findViewById(R.id.scanner_view)).getBarcodeView();
    }

    /**
     * Reads the decoder factory's "decodeFormats" through reflection; it stays null until the
     * scanner has been set up.
     */
    private static Object formats(Activity activity) {
        return ReflectionHelpers.getField(barcodeView(activity).getDecoderFactory(), "decodeFormats");
    }

    /** What the scanner view does with a decoded frame: hands it to its result handler. */
    private static void scan(Activity activity, String text) {
        // The decode-succeeded message is sent to the view's own handler, so the activity's
        // callback runs on the main looper as for a real scan.
        Handler handler = ReflectionHelpers.getField(barcodeView(activity), "resultHandler");
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
    }

    private static ScanQRActivity grantedScanner() {
        // Granting all three before the activity is built skips the permission screen, so scanning
        // starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(ScanQRActivity.class).setup().get();
    }

    @Test
    public void appLinksGoBackToTheCaller() throws Exception {
        ScanQRActivity activity = grantedScanner();
        scan(activity, "https://scanhub.example/p/1");
        // The result is posted to the main looper, so it is idled until the activity finishes.
        Idle.until(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("https://scanhub.example/p/1", shadow.getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherTextIsOpenedOnce() throws Exception {
        ScanQRActivity activity = grantedScanner();
        scan(activity, "hello");
        // The same text scanned twice must still open only one view.
        scan(activity, "hello");
        Idle.until(activity::isFinishing);
        // The wait and the extra idle let any delayed second handling run before checking that no
        // second view was started.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " hello", opened.getAction() + " " + opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plain text is opened, not returned, so the caller gets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void scannerStartsOncePermissionsReturn() {
        ScanQRActivity activity = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Class name and request code are joined so one assertion checks both: InvokePermission
        // with code 1001.
        assertEquals(InvokePermission.class.getName() + 1001, asked.intent.getComponent().getClassName() + asked.requestCode);
        assertNull(formats(activity));
        // Returning RESULT_OK from the permission screen is what sets the decoder to QR codes
        // only.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(BarcodeFormat.QR_CODE), formats(activity));
    }

    @Test
    public void invokePermissionFinishesOnlyWhenAllAreGranted() {
        InvokePermission asking = Robolectric.buildActivity(InvokePermission.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; with one denied, the screen stays
        // open.
        asking.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, -1, 0});
        assertFalse(asking.isFinishing());
        asking.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0, 0});
        assertEquals(Activity.RESULT_OK, shadowOf(asking).getResultCode());
        assertTrue(asking.isFinishing());
    }
}
