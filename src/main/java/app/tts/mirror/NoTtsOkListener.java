package app.tts.mirror;

import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

/**
 * OK on Mirror's missing-TTS dialog. It starts the installation of the voice data.
 */
class NoTtsOkListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  NoTtsOkListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    mirror.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
  }
}
