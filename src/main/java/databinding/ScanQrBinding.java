/*
 * Holds the scan_qr layout's views: they are looked up once by id when inflate builds the binding,
 * so callers reach the toolbar, barcode scanner and progress bar as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import vsys.iota.R;

/**
 * The views of layout scan_qr.
 */
public final class ScanQrBinding {
    private final View root;
    public final Toolbar toolbar;
    public final DecoratedBarcodeView scannerView;
    public final ProgressBar progressView;

    private ScanQrBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        scannerView = root.findViewById(R.id.scanner_view);
        progressView = root.findViewById(R.id.progress_view);
    }

    public static ScanQrBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's own layout attributes are not applied until the caller
        // adds it to a container.
        return new ScanQrBinding(inflater.inflate(R.layout.scan_qr, null, false));
    }

    public View getRoot() {
        return root;
    }
}
