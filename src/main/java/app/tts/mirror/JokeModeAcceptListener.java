/*
 * Handles acceptance in the joke-mode disclaimer dialog of Preferencias. It stores pref_modo_broma
 * as the string "true", ticks the joke-mode checkbox and opens the Ayuda activity.
 */
package app.tts.mirror;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

class JokeModeAcceptListener implements DialogInterface.OnClickListener {
	final Preferencias preferencias;

	JokeModeAcceptListener(Preferencias p) {
		preferencias = p;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	  SharedPreferences prefs = preferencias.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
	  SharedPreferences.Editor prefed = prefs.edit();
		preferencias.jokeModeEnabled = true;
		// The flag is saved as a string in the "preferencias" file, the same way Preferencias
		// writes its other settings there.
		prefed.putString("pref_modo_broma", String.valueOf(preferencias.jokeModeEnabled));
		prefed.commit();
		preferencias.jokeModePref.setChecked(true);
		
		
		Intent i = new Intent().setClass(preferencias.getBaseContext(), Ayuda.class);
        preferencias.startActivity(i);
		
	}
}
