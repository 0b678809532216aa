/*
 * Opens Preferencias from Mirror's menu and checks that settings are written to the preferencias
 * file and applied once Mirror gets the result back. openSettings and back make the round trip:
 * the menu starts Preferencias for request code 1, and back hands Mirror result code 2, after
 * which its layout, CommentSpeaker's static indices, its sound mode and its language follow the
 * stored values. Setting values on the preference objects stores them, and the settings screen is
 * expected to react as it would to a user's choice.
 */
package app.tts.mirror;

import static app.tts.mirror.MirrorTest.click;
import static app.tts.mirror.MirrorTest.dialog;
import static app.tts.mirror.MirrorTest.message;
import static app.tts.mirror.MirrorTest.prefs;
import static app.tts.mirror.MirrorTest.startMirror;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;
import android.widget.RelativeLayout;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest {

  /**
   * Every key that the settings screen is expected to have stored in preferencias once it opens,
   * even though startMirror writes only some of them.
   */
  private static final String[] KEYS = {"pref_idioma", "pref_modo_magico", "pref_modo_broma",
      "pref_posicion_controles", "pref_sexo_usuario_principal", "pref_tiempo_entre_frases", "pref_sensibilidad"};

  @After
  public void restoreLocale() {
    // Resets the default locale after each test, so that tests reading English strings such as
    // "Top" do not depend on what an earlier language switch left behind.
    Locale.setDefault(Locale.US);
  }

  /** Opens the settings from Mirror's menu, as the user does. */
  static Preferencias openSettings(Mirror mirror) {
    shadowOf(mirror).clickMenuItem(R.id.configuracion);
    IntentForResult started = shadowOf(mirror).getNextStartedActivityForResult();
    // Request code 1 is also what the first-use OK uses to open the settings.
    assertEquals(1, started.requestCode);
    return Robolectric.buildActivity(Preferencias.class, started.intent).setup().get();
  }

  /**
   * setValue stores the value in preferencias, as the later reads of that file show.
   */
  static void choose(Preferencias settings, String key, String value) {
    ((ListPreference) settings.findPreference(key)).setValue(value);
  }

  static void back(Mirror mirror) {
    // Mirror is handed result code 2 with an intent that names only the Preferencias class, and
    // the tests then check that it re-applied the stored settings.
    shadowOf(mirror).receiveResult(new Intent().setClass(mirror, Preferencias.class), 2, null);
  }

  @Test
  public void settingsAreCopiedAndAppliedBackInMirror() {
    Mirror mirror = startMirror();
    Preferencias settings = openSettings(mirror);
    for (String key : KEYS) assertTrue(key, prefs("preferencias").contains(key));
    // The summary follows the chosen entry: value "1" shows "Above the banner" in place of "Top".
    assertEquals("Top", settings.findPreference("pref_posicion_controles").getSummary());
    choose(settings, "pref_posicion_controles", "1");
    choose(settings, "pref_sensibilidad", "2");
    choose(settings, "pref_tiempo_entre_frases", "0");
    settings.magicModePref.setChecked(true);
    assertEquals("Above the banner", settings.findPreference("pref_posicion_controles").getSummary());
    assertEquals("1", prefs("preferencias").getString("pref_posicion_controles", null));
    assertEquals("true", prefs("preferencias").getString("pref_modo_magico", null));

    back(mirror);
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) mirror.findViewById(R.id.llControles).getLayoutParams();
    assertEquals(R.id.llBanner, params.getRules()[RelativeLayout.ABOVE]);
    assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    // Sensitivity "2" becomes windowIndex 2 (four stable events), interval "0" becomes delayIndex
    // 0, and magic mode gives sound mode 1.
    assertEquals(2, CommentSpeaker.windowIndex);
    assertEquals(0, CommentSpeaker.delayIndex);
    assertEquals(1, Mirror.soundMode);

    // The same settings activity serves a second round: value "0" moves the controls back to the
    // top and clears the rule that put them above the banner.
    choose(settings, "pref_posicion_controles", "0");
    back(mirror);
    params = (RelativeLayout.LayoutParams) mirror.findViewById(R.id.llControles).getLayoutParams();
    assertEquals(0, params.getRules()[RelativeLayout.ABOVE]);
    assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
  }

  @Test
  public void anotherLanguageRestartsTheSettingsAndMirrorFollows() {
    Mirror mirror = startMirror();
    Preferencias settings = openSettings(mirror);
    // Choosing Spanish finishes the settings and starts them again, and the new copy already shows
    // Spanish titles. Mirror then reads Spanish strings and, once its voice is initialised, sets
    // the voice to Spanish.
    choose(settings, "pref_idioma", "es");
    assertTrue(settings.isFinishing());
    Intent restart = shadowOf(settings).getNextStartedActivity();
    Preferencias spanish = Robolectric.buildActivity(Preferencias.class, restart).setup().get();
    assertEquals("Idioma", spanish.findPreference("pref_idioma").getTitle());
    assertEquals("es", prefs("preferencias").getString("pref_idioma", null));

    back(mirror);
    assertEquals("es", mirror.getString(R.string.textoLocale));
    TextToSpeech tts = MirrorTest.initTts();
    assertEquals("es", shadowOf(tts).getCurrentLanguage().getLanguage());
  }

  @Test
  public void jokeModeWaitsForTheDisclaimer() {
    Mirror mirror = startMirror();
    Preferencias settings = openSettings(mirror);
    settings.magicModePref.setChecked(true);
    settings.jokeModePref.setChecked(true);
    // Checking joke mode first shows a disclaimer and leaves pref_modo_broma at "false" until it
    // is accepted; the negative button unchecks it again.
    assertEquals(settings.getString(R.string.textoDisclaimer), message(dialog()));
    assertEquals("false", prefs("preferencias").getString("pref_modo_broma", null));
    click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(settings.jokeModePref.isChecked());
    assertEquals("false", prefs("preferencias").getString("pref_modo_broma", null));

    settings.jokeModePref.setChecked(true);
    // Accepting stores "true" and opens Ayuda with the instructions, and Mirror then uses sound
    // mode 10.
    click(AlertDialog.BUTTON_POSITIVE);
    assertTrue(settings.jokeModePref.isChecked());
    assertEquals("true", prefs("preferencias").getString("pref_modo_broma", null));
    assertEquals(Ayuda.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    back(mirror);
    assertEquals(10, Mirror.soundMode);
  }

  @Test
  public void failedVoiceCheckOffersTheInstallationOrTurnsMagicOff() {
    Preferencias settings = openSettings(startMirror());
    // Turning magic on runs the voice check with request code 2. After a failure, OK starts the
    // installation, while a second failure answered with the negative button turns magic off and
    // stores "false".
    settings.magicModePref.setChecked(true);
    IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
    assertEquals(2, check.requestCode);
    shadowOf(settings).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
    assertEquals(settings.getString(R.string.textoNoHayTTS), message(dialog()));
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());

    shadowOf(settings).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
    click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(settings.magicModePref.isChecked());
    assertEquals("false", prefs("preferencias").getString("pref_modo_magico", null));
  }
}
