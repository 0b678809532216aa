/*
 * Dialog button handler with an empty onClick; pressing the button only closes the dialog.
 */
package app.tts.mirror;

import android.content.DialogInterface;

class IgnoreDialogListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  IgnoreDialogListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
