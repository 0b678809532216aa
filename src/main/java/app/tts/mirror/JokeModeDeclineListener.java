/*
 * Handles refusal in the joke-mode disclaimer dialog. It sets Preferencias.jokeModeEnabled to
 * false, writes "false" under pref_modo_broma in the "preferencias" file and unticks the joke-mode
 * checkbox.
 */
package app.tts.mirror;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class JokeModeDeclineListener implements DialogInterface.OnClickListener {
	final Preferencias preferencias;

	JokeModeDeclineListener(Preferencias p) {
		preferencias = p;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	  SharedPreferences prefs = preferencias.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
	  SharedPreferences.Editor prefed = prefs.edit();
	  preferencias.jokeModeEnabled = false;
	  prefed.putString("pref_modo_broma", String.valueOf(preferencias.jokeModeEnabled));
	  // commit() writes synchronously, so the file is updated before the checkbox changes.
	  prefed.commit();
	  preferencias.jokeModePref.setChecked(false);
	}
}
