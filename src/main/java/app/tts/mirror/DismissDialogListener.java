/*
 * Dialog button handler with an empty onClick, so pressing the button just closes the dialog.
 */
package app.tts.mirror;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  DismissDialogListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
