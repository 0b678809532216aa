package app.tts.mirror;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help screen with the instructions for magic mode, joke mode and the swipe.
 */
public class Ayuda extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda);
	}
}
