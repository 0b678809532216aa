/*
 * Dialog button handler that clears the Mirror's dialogShown flag and then calls finish() on it.
 */
package app.tts.mirror;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  ExitClickListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    mirror.dialogShown = false;
    mirror.finish();
  }
}
