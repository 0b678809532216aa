package app.tts.mirror;

import android.hardware.Camera;
import android.view.View;

class FlashToggleListener implements View.OnClickListener {
  final Mirror mirror;

  FlashToggleListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(View v) {
    if (mirror.torchAvailable) {
      if (mirror.camera != null) {
        Camera.Parameters params = mirror.camera.getParameters();
        // pendingUpdate holds the torch state, where true means on, so each click flips it.
        if (mirror.pendingUpdate) {
          params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          mirror.pendingUpdate = false;
        } else {
          params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          mirror.pendingUpdate = true;
        }
        mirror.camera.setParameters(params);
      }
    } else {
      // Without a torch the button is disabled.
      mirror.flashButton.setEnabled(false);
    }
  }
}
