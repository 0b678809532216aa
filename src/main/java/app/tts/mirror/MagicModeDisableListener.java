/*
 * Cancel handler of the ttsMissingDialogId dialog, which Preferencias shows when the speech-data
 * check fails. It turns magicModeEnabled off, stores "false" under pref_modo_magico in the
 * "preferencias" file and unticks the magic-mode checkbox.
 */
package app.tts.mirror;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class MagicModeDisableListener implements DialogInterface.OnClickListener {
	final Preferencias preferencias;

	MagicModeDisableListener(Preferencias p) {
		preferencias = p;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	  SharedPreferences prefs = preferencias.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
	  SharedPreferences.Editor prefed = prefs.edit();
	  preferencias.magicModeEnabled = false;
	  prefed.putString("pref_modo_magico", String.valueOf(preferencias.magicModeEnabled));
	  prefed.commit();
	  preferencias.magicModePref.setChecked(false);
	}
}
