/*
 * Applies the seek bar position as the camera zoom index and shows the matching ratio. It disables
 * the bar when the camera has no zoom support. It acts only on user changes while a camera is
 * open.
 */
package app.tts.mirror;

import android.hardware.Camera;
import android.widget.SeekBar;

class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
  final Mirror mirror;

  ZoomSeekListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser && mirror.camera != null) {
      Camera.Parameters p = mirror.camera.getParameters();
      if (p.isZoomSupported()) {
        mirror.zoomRatios = p.getZoomRatios();
        // Zoom ratios are in hundredths, so a ratio of 150 at this index shows as x1.5. The
        // progress must stay within the ratio list.
        mirror.zoomText.setText("x" + String.valueOf((float)((Integer) mirror.zoomRatios.get(progress))/100));
        p.setZoom(progress);
        // After each zoom change, macro focus is used if available, otherwise autofocus.
        if (mirror.macroAvailable) {
          p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else if (mirror.autoFocusAvailable) {
          p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mirror.camera.setParameters(p);
        // setCamera reads the preview sizes again and requests a new layout.
        mirror.cameraPreview.setCamera(mirror.camera);
      } else {
        mirror.zoomSeekBar.setEnabled(false);
        mirror.zoomSeekBar.setProgress(0);
        mirror.zoomText.setText("x1.0");
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

}
