package app.tts.mirror;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Short interim screen that closes itself SPLASH_DELAY after every resume.
 */
public class Separador extends Activity implements Runnable {

	  // Manejador (handler) para lanzar el siguiente Runnable después
	  private Handler handler;

	  /**
	   * 200 milliseconds, after which run() finishes the activity.
	   */
	  private static final long SPLASH_DELAY = 200l;

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    handler = new Handler();

	    setContentView(R.layout.separador);
	  }

	  @Override
	  protected void onResume() {
	    super.onResume();

	    // Postear (post) una ejecución en el futuro. La ejecución puede que
	    // tenga lugar más tarde dependiendo de lo que se esté estorbando.
	    handler.postDelayed(this, SPLASH_DELAY);
	  }

	  /**
	   * A Runnable, started after {@link #SPLASH_DELAY} milliseconds after the
	   * {@link #onResume()} method.
	   */
	  @Override
	  public void run() {
	    finish();
	  }

}
