/*
 * Handles the first-run dialog button: it clears dialogShown, stores isFirstRun as false, loads
 * the Mirror's ad and then calls showFirstUseDialog.
 */
package app.tts.mirror;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class FirstRunClickListener implements DialogInterface.OnClickListener {
  final Mirror mirror;
  final SharedPreferences preferences;

  FirstRunClickListener(Mirror m, SharedPreferences p) {
    mirror = m;
    preferences = p;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    mirror.dialogShown = false;
    // commit() writes synchronously, so the flag is stored before the next dialog opens.
    preferences.edit().putBoolean("isFirstRun", false).commit();
	mirror.adView.loadAd(mirror.adRequest);
    mirror.showFirstUseDialog();
  }
}
