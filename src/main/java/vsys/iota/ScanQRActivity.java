/*
 * Scans QR codes with the camera and decides what each one leads to. Content on the app's own
 * host, directly or after following a short-code link's redirects, is returned to the caller as
 * RESULT_OK with the text in EXTRA_TEXT; other content is opened with LinkOpener and the activity
 * finishes without setting a result. Camera and storage permission come first through
 * InvokePermission with request code 1001, and the scanner starts once it returns RESULT_OK.
 * Network checks run on a new thread, and finishing is passed back through MainThread.run.
 */
package vsys.iota;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import callback.PairCallback;

import databinding.ScanQrBinding;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import link.LinkOpener;

import util.MainThread;

public class ScanQRActivity extends AppCompatActivity {
    private ScanQrBinding binding;
    /**
     * Last decoded text; continuous decoding reports the same code repeatedly, and repeats are
     * ignored.
     */
    private String lastResult;

    public static String followRedirects(String httpsURL) throws IOException {
        return followRedirects(httpsURL, 0);
    }

    /**
     * Resolves a URL by requesting it with automatic redirects off and recursing on the Location
     * header.
     */
    public static String followRedirects(String httpsURL, int iterate) throws IOException  {
        URL url;
        // Stop following after ten redirects and keep the last URL.
        if(iterate > 10)
            return httpsURL;
        // With iterate counting from 0, calls 0 to 10 each open a connection; a call with iterate
        // 11 returns its URL unopened.
        if(httpsURL.startsWith("https://")) {
            url = new URL(httpsURL);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            conn.getInputStream();
            // Only 301, 302 and 307 are followed over HTTPS; any other code ends the chain at this
            // URL.
            if (conn.getResponseCode() == 301 || conn.getResponseCode() == 302 || conn.getResponseCode() == 307) {
                String redirectURL = conn.getHeaderField("Location");
                return followRedirects(redirectURL, iterate + 1);
            } else {
                return httpsURL;
            }
        }else if (httpsURL.startsWith("http://")) {
            url = new URL(httpsURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            conn.getInputStream();
            // The plain HTTP branch follows Location without checking the response code.
            String  redirectURL = conn.getHeaderField("Location");
            return followRedirects(redirectURL, iterate + 1);
        }else{
            return httpsURL;
        }
    }

    private final BarcodeCallback resultCallback = new BarcodeCallback() {
        // true hands the content back to the caller; false opens it here, and the caller then gets
        // the default RESULT_CANCELED.
        private void finishWithResult(Boolean result, String content) {
            if( result )
            {
                Intent data = new Intent();
                data.putExtra(Intent.EXTRA_TEXT, content);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                LinkOpener.open(ScanQRActivity.this, content);
                finish();
            }
        }
        private void finishOnUiThread(Boolean result, String content) {
            // The verification callback runs on the worker thread, so finishing is passed to
            // MainThread.run.
            MainThread.run( (() -> finishWithResult(result, content)) );
        }
        @Override
        public void barcodeResult(BarcodeResult result) {
            if( result.getText() == null || result.getText().equals(lastResult) ) {
                return;
            }

            lastResult = result.getText();
            // Hiding the scanner marks that a code is being checked; no new scan is shown during
            // verification.
            binding.scannerView.setVisibility(View.GONE);

            // valid and content come from checkUrl; content may be the redirect target, not the
            // scanned text.
            verifyCode(lastResult, (Boolean valid, String content) -> finishOnUiThread(valid, content));

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void startScanner() {
        binding.scannerView.setVisibility(View.VISIBLE);
        // Set before the QR-only factory, since it replaces the decoder factory with the intent's.
        binding.scannerView.initializeFromIntent(getIntent());
        // Only QR codes are decoded.
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);

        binding.scannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        binding.scannerView.setStatusText(null);
        binding.scannerView.decodeContinuous(resultCallback);
        binding.scannerView.resume();
    }

    /**
     * Accepts short-code links only when the final redirect target is on the app's host and passes
     * that target on; any other text is accepted only when it starts with the app's host. A
     * network failure marks the content invalid and passes on the original text.
     */
    private static void checkUrl(String content, PairCallback<Boolean, String> callback) {
        Boolean valid;
        if (content.startsWith("https://shortcodes.example/_")) {
            try {
                String location = followRedirects(content);
                valid = location.startsWith("https://scanhub.example/");
                callback.invoke(valid, location);
                return;
            }catch( Exception e ) {
                e.printStackTrace();
                valid = false;
            }
        } else {
            valid = content.startsWith("https://scanhub.example/");
        }
        callback.invoke(valid, content);
    }
    void verifyCode(String content, PairCallback<Boolean, String> callback) {
        binding.progressView.setVisibility(View.VISIBLE);
        // Network access is not allowed on the main thread, so the check runs on a new thread.
        Thread thread = new Thread( () -> checkUrl(content, callback) );
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 here is the permission screen; without RESULT_OK the scanner never starts.
        if( requestCode == 1001 && resultCode == Activity.RESULT_OK )
            startScanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ScanQrBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Either missing permission sends the user to InvokePermission; onActivityResult
                // starts the scanner.
                startActivityForResult(new Intent(this, InvokePermission.class), 1001);
                return;
            }
        }
        startScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is not visible.
        binding.scannerView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.scannerView.resume();
    }

}
