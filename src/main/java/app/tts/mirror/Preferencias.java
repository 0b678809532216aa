/*
 * Preference screen that copies each setting from the screen's preference store into a private
 * "preferencias" file as strings, and sets result code 2. onResume fills the list summaries,
 * copies every setting once through saveSettings and registers the change listener, which onPause
 * removes again. Each later change is copied the same way in onSharedPreferenceChanged. Switching
 * joke mode on is stored as false until a disclaimer dialog listener decides. Switching a mode on
 * can launch the speech-data check, whose result onActivityResult handles. Changing the language
 * restarts the screen under the new locale.
 */
package app.tts.mirror;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.Map;

public class Preferencias extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the three values must stay distinct.
	 */
	final private int ttsMissingDialogId = 3;
	final private int ttsMissingAltDialogId = 4;
	final private int disclaimerDialogId = 1;
	
	/**
	 * Last values parsed from the list preferences; they only mirror what is written to the
	 * "preferencias" file.
	 */
	private int positionControls = 0;

	private int userSexSetting = 1;
	private int phraseIntervalSetting = 1;
	private int sensitivitySetting = 1;

    /**
     * Boxed flags that the dialog listeners also set before writing them to the "preferencias"
     * file.
     */
    Boolean magicModeEnabled = false;

    Boolean jokeModeEnabled = false;

    private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	
	/**
	 * Checkbox preferences looked up in onCreate; the dialog listeners tick or untick them
	 * directly.
	 */
	CheckBoxPreference magicModePref;
	CheckBoxPreference jokeModePref;
	
	private String language;
	  
	/**
	 * Reads every setting from the screen's store, using defaults where a key is unset, and writes
	 * each one as a string to "preferencias" in a single commit. It also syncs both checkboxes
	 * with the stored booleans, so onCreate must have found them first. The list values are parsed
	 * as integers, and a non-numeric entry throws NumberFormatException.
	 */
	public void saveSettings() {
	      SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
	      SharedPreferences.Editor prefed = prefs.edit();

	      // The language defaults to the textoLocale string resource when none is stored.
	      language = getPreferenceScreen().getSharedPreferences().getString("pref_idioma", getString(R.string.textoLocale));
	      prefed.putString("pref_idioma", language);

	      magicModeEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("pref_modo_magico", false);
	      prefed.putString("pref_modo_magico", String.valueOf(magicModeEnabled));
	      magicModePref.setChecked(magicModeEnabled);

	      jokeModeEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("pref_modo_broma", false);
	      prefed.putString("pref_modo_broma", String.valueOf(jokeModeEnabled));
	      jokeModePref.setChecked(jokeModeEnabled);

	      // The control position defaults to 0, and the other three lists default to 1, when their
	      // key is missing.
	      positionControls = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_posicion_controles", "0"));
	      prefed.putString("pref_posicion_controles", String.valueOf(positionControls));

	      userSexSetting = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_sexo_usuario_principal", "1"));
	      prefed.putString("pref_sexo_usuario_principal", String.valueOf(userSexSetting));
	      
	      phraseIntervalSetting = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_tiempo_entre_frases", "1"));
	      prefed.putString("pref_tiempo_entre_frases", String.valueOf(phraseIntervalSetting));
	      
	      sensitivitySetting = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_sensibilidad", "1"));
	      prefed.putString("pref_sensibilidad", String.valueOf(sensitivitySetting));
	      
	      prefed.commit();
	      // Result code 2 goes back to whoever started this screen for a result.
	      this.setResult(2);
	    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Request code 2 is the speech-data check started in onSharedPreferenceChanged. Any result
	    // other than CHECK_VOICE_DATA_PASS shows the missing-speech dialog, whose cancel button
	    // turns magic mode off.
	    switch(requestCode)
	    {
	    case 2:
	        if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	        	showDialog(ttsMissingDialogId);
	        }
	        break;
	    }
	}
	
	
    /** Metodo llamado cuando la activity se crea por primera vez. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the two checkboxes can be found by key.
        addPreferencesFromResource(R.xml.preferencias);
        
        jokeModePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("pref_modo_broma");
        magicModePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("pref_modo_magico");
    }
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Unregistering here means edits made while the screen is paused do not run the copy
	    // logic.
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Sets each list preference's summary to its chosen entry, so the screen shows the current
	    // values.
	    Map<String,?> keys = getPreferenceScreen().getSharedPreferences().getAll();
	    for(Map.Entry<String,?> entry : keys.entrySet()) {
	    Preference pref = findPreference(entry.getKey());
	        if (pref instanceof ListPreference){
	        	((ListPreference) pref).setSummary(((ListPreference) pref).getEntry());
	        }
	    }
		
	    // Copies the settings before registering, so the listener only reacts to later changes.
	    saveSettings();
	    
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	        String key) {
	    // Keeps the changed list's summary in step with its new entry.
	    Preference pref = findPreference(key);
	    if (pref instanceof ListPreference){
	    	((ListPreference) pref).setSummary(((ListPreference) pref).getEntry());
	    }
	    
	      SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
	      SharedPreferences.Editor prefed = prefs.edit();

	      // Same copy as saveSettings, except that joke mode is filtered below and the checkboxes
	      // are left untouched.
	      language = getPreferenceScreen().getSharedPreferences().getString("pref_idioma", getString(R.string.textoLocale));
	      prefed.putString("pref_idioma", language);

	      magicModeEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("pref_modo_magico", false);
	      prefed.putString("pref_modo_magico", String.valueOf(magicModeEnabled));

	      jokeModeEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("pref_modo_broma", false);
	      
	      // When joke mode itself was just switched on, "false" is stored and the disclaimer
	      // dialog decides; JokeModeAcceptListener writes "true" only after acceptance. For any
	      // other key, the stored boolean is copied as it is.
	      if (key.contentEquals("pref_modo_broma")){
		      if (jokeModeEnabled == false) {
		          prefed.putString("pref_modo_broma", String.valueOf(jokeModeEnabled));   
		      } else {
		    	  jokeModeEnabled = false;
	        	  prefed.putString("pref_modo_broma", String.valueOf(jokeModeEnabled));
	        	  showDialog(disclaimerDialogId);
		      }
	      } else {
	    	  jokeModeEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("pref_modo_broma", false);
	    	  prefed.putString("pref_modo_broma", String.valueOf(jokeModeEnabled));
	      }

	      positionControls = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_posicion_controles", "0"));
	      prefed.putString("pref_posicion_controles", String.valueOf(positionControls));

	      userSexSetting = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_sexo_usuario_principal", "1"));
	      prefed.putString("pref_sexo_usuario_principal", String.valueOf(userSexSetting));
	      
	      phraseIntervalSetting = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_tiempo_entre_frases", "1"));
	      prefed.putString("pref_tiempo_entre_frases", String.valueOf(phraseIntervalSetting));
	      
	      sensitivitySetting = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("pref_sensibilidad", "1"));
	      prefed.putString("pref_sensibilidad", String.valueOf(sensitivitySetting));
	      
	      prefed.commit();
	      this.setResult(2);
	      
	      // A new language sets the default locale and the resource configuration before the
	      // screen is restarted, so its texts load in that language.
	      if (key.contentEquals("pref_idioma")){
	    	  
	  		Locale locale = new Locale(language); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			// The current instance finishes after starting the fresh one, so the old-language
			// screen does not stay behind.
			Intent refresh = new Intent().setClass(Preferencias.this, Preferencias.class);
			startActivity(refresh);
			finish();
	      }
	      
	      // The speech-data check starts when either mode key changed and a mode is on. Right
	      // after joke mode is switched on, jokeModeEnabled has already been reset to false, so
	      // the check then runs only if magic mode is on.
	      if (key.contentEquals("pref_modo_magico") || key.contentEquals("pref_modo_broma")){
		      if (magicModeEnabled || jokeModeEnabled) {
				Intent i = new Intent();
				i.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(i, 2);
			}
	      }
	}

	  /**
	   * Called when one of the dialogs are created.
	   */
	  @Override
	  public Dialog onCreateDialog(int id) {
	    
	    // A new builder is made on each call. Because it is not cancelable, back or an outside
	    // touch cannot close the dialog, and one of the buttons must be pressed.
	    dialogBuilder = new AlertDialog.Builder(this);
	    dialogBuilder.setCancelable(false);
	    switch(id){
	    // The disclaimer's buttons either turn joke mode on and open Ayuda, or turn it off.
	    case disclaimerDialogId:
	        dialogBuilder.setMessage(R.string.textoDisclaimer);
	        dialogBuilder.setPositiveButton(R.string.textoAceptarResponsabilidad, new JokeModeAcceptListener(this));
	        dialogBuilder.setNegativeButton(R.string.textoNoAceptarResponsabilidad, new JokeModeDeclineListener(this));
	        dialog = dialogBuilder.create();
	      break;
	    // Both missing-speech dialogs turn magic mode off on cancel; they differ only in their OK
	    // listener and their id.
	    case ttsMissingDialogId:
	        dialogBuilder.setMessage(R.string.textoNoHayTTS);
	        dialogBuilder.setPositiveButton(R.string.textoOk, new TtsMissingOkListener(this));
	        dialogBuilder.setNegativeButton(R.string.textoCancelar, new MagicModeDisableListener(this));
	        dialog = dialogBuilder.create();
	      break;
	    case ttsMissingAltDialogId:
	        dialogBuilder.setMessage(R.string.textoNoHayTTS);
	        dialogBuilder.setPositiveButton(R.string.textoOk, new TtsMissingAltOkListener(this));
	        dialogBuilder.setNegativeButton(R.string.textoCancelar, new MagicModeDeclineListener(this));
	        dialog = dialogBuilder.create();
	      break;
	    // An unknown id builds no dialog and returns null.
	    default:
	      dialog = null;
	    }
	    return dialog;
	  }

}
