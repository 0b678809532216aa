/*
 * Opens Preferencias with request code 1. It then clears the Mirror's firstUse and jokeMode flags,
 * saves its preferences, copies enabled into processingFrame and clears dialogShown.
 */
package app.tts.mirror;

import android.content.DialogInterface;
import android.content.Intent;

class OpenPreferencesClickListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  OpenPreferencesClickListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent i = new Intent().setClass(mirror.appContext, Preferencias.class);
    mirror.startActivityForResult(i, 1);
    mirror.firstUse = false;
    mirror.jokeMode = false;
    mirror.savePreferences();
    mirror.processingFrame = mirror.enabled;
    mirror.dialogShown = false;
  }
}
