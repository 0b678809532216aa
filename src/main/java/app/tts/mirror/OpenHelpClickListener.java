/*
 * Dialog button handler that starts the Ayuda activity from the Mirror's appContext; it leaves the
 * dialogShown flag unchanged.
 */
package app.tts.mirror;

import android.content.DialogInterface;
import android.content.Intent;

class OpenHelpClickListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  OpenHelpClickListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent i = new Intent().setClass(mirror.appContext, Ayuda.class);
    mirror.startActivity(i);
  }
}
