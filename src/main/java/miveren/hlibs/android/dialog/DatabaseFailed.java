/*
 * Shows the databaseFailedLayout layout as a dialog without a title bar and closes it when the
 * close button is pressed, setting no result.
 */
package miveren.hlibs.android.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.picker.DialogActivity;

import res.LayoutIds;
import res.ViewIds;

public class DatabaseFailed extends DialogActivity {

    private void closeDialog(View closeButton) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.databaseFailedLayout);
        this.findViewById(ViewIds.closeButton).setOnClickListener(this::closeDialog);
    }
}
