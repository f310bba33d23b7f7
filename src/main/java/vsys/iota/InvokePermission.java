/*
 * Permission screen that asks for camera, storage read and storage write; MainActivity and
 * ScanQRActivity start it for a result and rely on RESULT_OK.
 */
package vsys.iota;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import ui.PermissionActivity;

public class InvokePermission extends PermissionActivity {

  /**
   * RESULT_OK is set only when no permission was refused; with any refusal, this method neither
   * sets a result nor finishes.
   */
  private void onPermissionResult(Integer refused) {
    if( refused == 0 )
    {
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    askPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
        this::onPermissionResult);
  }
}
