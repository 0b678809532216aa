/*
 * Toggles the camera torch on each click when the Mirror reports torch support. Mirror.torchOn is
 * kept in step with the flash mode written to the camera.
 */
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
    // Without torch support, the click disables the flash button instead.
    if (mirror.torchAvailable) {
      // With no camera open, the click changes nothing.
      if (mirror.camera != null) {
        Camera.Parameters params = mirror.camera.getParameters();
        // torchOn holds the torch state, so each click flips it.
        if (mirror.torchOn) {
          params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          mirror.torchOn = false;
        } else {
          params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          mirror.torchOn = true;
        }
        mirror.camera.setParameters(params);
      }
    } else {
      mirror.flashButton.setEnabled(false);
    }
  }
}
