package app.tts.mirror;

import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

/**
 * OK on the missing-TTS dialog. It starts the installation of the voice data.
 */
class TtsMissingOkListener implements DialogInterface.OnClickListener {
	final Preferencias preferencias;

	TtsMissingOkListener(Preferencias p) {
		preferencias = p;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	  preferencias.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
	}
}
