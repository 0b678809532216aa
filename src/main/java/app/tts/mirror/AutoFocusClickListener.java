/*
 * On click, starts one autofocus pass on the Mirror's camera without a completion callback.
 */
package app.tts.mirror;

import android.view.View;

class AutoFocusClickListener implements View.OnClickListener {
  final Mirror mirror;

  AutoFocusClickListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(View v) {
    mirror.camera.autoFocus(null);
  }

}
