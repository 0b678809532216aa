package app.tts.mirror;

/**
 * OK on the alternate missing-TTS dialog. It starts the installation of the voice data, as the
 * first dialog's OK does.
 */
class TtsMissingAltOkListener extends TtsMissingOkListener {

	TtsMissingAltOkListener(Preferencias p) {
		super(p);
	}
}
