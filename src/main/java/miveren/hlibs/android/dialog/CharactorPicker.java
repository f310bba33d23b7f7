/*
 * Shows the charactorPickerLayout layout and nothing else: it attaches no listeners and sets no
 * result.
 */
package miveren.hlibs.android.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import res.LayoutIds;

public class CharactorPicker extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.charactorPickerLayout);
    }
}
