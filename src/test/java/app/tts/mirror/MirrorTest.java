/*
 * Runs the Mirror activity under Robolectric, with shadows for the camera, face detector, voice,
 * dialogs and toasts. startMirror writes preferences that skip the consent and first-use dialogs,
 * registers a front camera and runs the full lifecycle. Tests then drive the activity through menu
 * clicks, dialog buttons, fake preview frames and touch events. ShadowFaces.faces sets how many
 * faces each frame holds, and expandedFrom turns a phrase's markup into a regex so that random
 * spoken text can be checked. The other test classes reuse the static helpers.
 */
package app.tts.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorTest.ShadowFaces.class)
public class MirrorTest {

  /** The device's face detector, reporting {@link #faces} faces in every bitmap. */
  @Implements(FaceDetector.class)
  public static class ShadowFaces {
    static int faces;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
      return faces;
    }
  }

  /** A camera that another app holds. */
  @Implements(Camera.class)
  public static class ShadowBusyCamera extends ShadowCamera {
    @Implementation
    protected static Camera open(int cameraId) {
      // Every open throws, so startWithBusyCameraFinishes sees how Mirror handles a failed open:
      // an error toast, no camera and a finishing activity.
      throw new RuntimeException("Fail to connect to camera service");
    }
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs(String name) {
    return app().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    // Every added camera gets a sensor orientation of 270 degrees, so in
    // cameraOrientationFollowsTheScreen only facing and screen rotation change the expected
    // display orientation.
    info.orientation = 270;
    ShadowCamera.addCameraInfo(id, info);
  }

  /** Starts Mirror on a phone with a front camera, after the consent of an earlier run. */
  static Mirror startMirror(String... settings) {
    // Two preference files are in play. isFirstRun in localPreferences gates the consent dialog
    // and pref_primer_uso in preferencias gates the first-use dialog, so clearing both starts
    // Mirror straight into the preview.
    prefs("localPreferences").edit().putBoolean("isFirstRun", false).commit();
    SharedPreferences.Editor editor = prefs("preferencias").edit().putString("pref_primer_uso", "false");
    // Settings come as key, value pairs stored as strings, for example
    // startMirror("pref_modo_magico", "true"), so the count must be even.
    for (int i = 0; i < settings.length; i += 2) editor.putString(settings[i], settings[i + 1]);
    editor.commit();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    // setup() runs create, start and resume, so the camera is open and the preview attached before
    // the test looks.
    return Robolectric.buildActivity(Mirror.class).setup().get();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  static void click(int button) {
    dialog().getButton(button).performClick();
    // Idling the main looper runs what the click posted, such as the next dialog or a started
    // activity, before the test checks for it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static TextToSpeech initTts() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Reports a successful init to the voice's listener so that its owner treats the voice as
    // ready, as the speaking tests need.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return tts;
  }

  static void frames(Mirror mirror, int count) {
    // Each call feeds one zeroed frame sized for a 640 by 480 NV21 image (width times height times
    // 3/2 bytes). The content does not matter, because ShadowFaces ignores the bitmap.
    for (int i = 0; i < count; i++) shadowOf(mirror.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
  }

  static String[] phrases(int array) {
    return app().getResources().getStringArray(array);
  }

  /** True when the text is one expansion of one of the phrases: markup gone, the fixed text kept. */
  static boolean expandedFrom(String text, String[] phrases, int gender) {
    for (String phrase : phrases) {
      // Builds a regex from the phrase: a gender choice keeps its first or second part, each
      // *N[..]# becomes an alternation group, and dots and question marks are escaped. Traced with
      // gender 0, "Hi (sir/madam), *2[red][blue]# day." becomes "Hi sir, ([red][blue]) day.", then
      // "([red|blue])", then "(red|blue)", and finally the dot is escaped.
      String pattern = phrase.replaceAll("\\(([^/]*)/([^)]*)\\)", gender == 0 ? "$1" : "$2")
          .replaceAll("\\*\\d((?:\\[[^\\]]*\\])+)#", "($1)").replaceAll("\\]\\[", "|").replaceAll("[\\[\\]]", "")
          .replace(".", "\\.").replace("?", "\\?");
      if (text.matches(pattern)) return true;
    }
    return false;
  }

  @Test
  public void startShowsThePreviewWithItsControls() {
    Mirror mirror = startMirror();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertTrue(mirror.cameraPreview.getParent() == mirror.findViewById(R.id.linearLayout1));
    assertTrue(((android.view.ViewGroup) mirror.findViewById(R.id.llBanner)).getChildAt(0) instanceof AdView);
    assertEquals(View.VISIBLE, mirror.findViewById(R.id.bFocus).getVisibility());
    // Flash and zoom stay hidden without the flash-mode and zoom parameters that the later tests
    // add.
    assertEquals(View.INVISIBLE, mirror.findViewById(R.id.bFlash).getVisibility());
    assertEquals(View.INVISIBLE, mirror.findViewById(R.id.llZoom).getVisibility());
    assertEquals(90, shadowOf(mirror.camera).getDisplayOrientation());
    assertEquals(426, mirror.findViewById(R.id.llImagen).getLayoutParams().height);
  }

  @Test
  public void startWithoutFrontCameraFinishes() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    // Only create() runs, because with no front-facing camera registered Mirror shows its toast
    // and finishes there.
    Mirror mirror = Robolectric.buildActivity(Mirror.class).create().get();
    assertEquals(app().getString(R.string.noSoportadaCamaraFrontal), ShadowToast.getTextOfLatestToast());
    assertTrue(mirror.isFinishing());
  }

  @Test
  @Config(shadows = ShadowBusyCamera.class)
  public void startWithBusyCameraFinishes() {
    Mirror mirror = startMirror();
    assertEquals(app().getString(R.string.errorAbriendoCamara), ShadowToast.getTextOfLatestToast());
    assertNull(mirror.camera);
    assertTrue(mirror.isFinishing());
  }

  @Test
  public void consentOnFirstRun() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    Mirror mirror = Robolectric.buildActivity(Mirror.class).setup().get();
    assertEquals(app().getString(R.string.cookiesMensaje), message(dialog()));
    click(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(Uri.parse("http://www.appmaker.example/apps/policy"), shadowOf(mirror).getNextStartedActivity().getData());

    click(AlertDialog.BUTTON_POSITIVE);
    assertFalse(prefs("localPreferences").getBoolean("isFirstRun", true));
    assertEquals(app().getString(R.string.textoPrimerUso), message(dialog()));
    // Frames are not processed while the first-use dialog is up, and firstUseOkOpensSettings sees
    // processingFrame turn true after OK.
    assertFalse(mirror.processingFrame);

    shadowOf(mirror).clickMenuItem(R.id.privacidad);
    assertEquals(app().getString(R.string.cookiesMensaje), message(dialog()));
    click(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(mirror.isFinishing());
  }

  @Test
  public void firstUseOkOpensSettings() {
    prefs("localPreferences").edit().putBoolean("isFirstRun", false).commit();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    Mirror mirror = Robolectric.buildActivity(Mirror.class).setup().get();
    assertEquals(app().getString(R.string.textoPrimerUso), message(dialog()));
    click(AlertDialog.BUTTON_POSITIVE);
    IntentForResult started = shadowOf(mirror).getNextStartedActivityForResult();
    assertEquals(Preferencias.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(1, started.requestCode);
    assertEquals("false", prefs("preferencias").getString("pref_primer_uso", null));
    assertEquals("false", prefs("preferencias").getString("pref_modo_broma", null));
    assertTrue(mirror.processingFrame);
  }

  @Test
  public void magicMirrorSpeaksAboutTheFacesItSees() {
    // Gender 0 picks the first part of each (a/b) choice. At the default sensitivity, nine frames
    // with one face stay silent and the tenth speaks.
    Mirror mirror = startMirror("pref_modo_magico", "true", "pref_sexo_usuario_principal", "0");
    TextToSpeech tts = initTts();
    ShadowFaces.faces = 1;
    frames(mirror, 9);
    assertNull(shadowOf(tts).getLastSpokenText());
    frames(mirror, 1);
    assertTrue(expandedFrom(shadowOf(tts).getLastSpokenText(), phrases(R.array.magico_comentarios1), 0));
  }

  @Test
  public void jokeModeSpeaksJokesForOneFaceAndForTwo() {
    // Sensitivity "0" shortens the wait to five frames. With no gender setting, the check expects
    // the second part of each choice, and five two-face frames switch to the second joke array.
    Mirror mirror = startMirror("pref_modo_magico", "true", "pref_modo_broma", "true", "pref_sensibilidad", "0");
    TextToSpeech tts = initTts();
    ShadowFaces.faces = 1;
    frames(mirror, 5);
    assertTrue(expandedFrom(shadowOf(tts).getLastSpokenText(), phrases(R.array.broma_borde_comentarios1), 1));
    ShadowFaces.faces = 2;
    frames(mirror, 5);
    assertTrue(expandedFrom(shadowOf(tts).getLastSpokenText(), phrases(R.array.broma_borde_comentarios2), 1));
  }

  static void swipe(Mirror mirror, float dy) {
    mirror.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
    mirror.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200 + dy, 0));
    mirror.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
  }

  @Test
  public void swipeInJokeModePicksJokesDownAndMagicUp() {
    Mirror mirror = startMirror("pref_modo_magico", "true", "pref_modo_broma", "true");
    // Joke mode starts as sound mode 10. Moving up 51 pixels switches to magic (1), moving down 50
    // changes nothing, and moving down 51 returns to joke (10), so a swipe must go beyond 50
    // pixels.
    assertEquals(10, Mirror.soundMode);
    swipe(mirror, -51);
    assertEquals(1, Mirror.soundMode);
    swipe(mirror, 50);
    assertEquals(1, Mirror.soundMode);
    swipe(mirror, 51);
    assertEquals(10, Mirror.soundMode);
  }

  @Test
  public void swipeOutsideJokeModeKeepsItsMode() {
    // Outside joke mode a swipe changes nothing: magic alone stays 1, and with magic off the joke
    // setting is ignored, which leaves 0.
    Mirror mirror = startMirror("pref_modo_magico", "true");
    swipe(mirror, 200);
    assertEquals(1, Mirror.soundMode);
    mirror = startMirror("pref_modo_magico", "false", "pref_modo_broma", "true");
    swipe(mirror, 200);
    assertEquals(0, Mirror.soundMode);
  }

  @Test
  public void zoomBarSetsTheZoom() {
    // These parameters go to a camera opened before Mirror starts, and the test relies on the
    // shadow sharing them with the camera Mirror opens.
    Camera.Parameters params = Camera.open(0).getParameters();
    params.set("zoom-supported", "true");
    params.set("max-zoom", "2");
    params.set("zoom-ratios", "100,150,250");
    Mirror mirror = startMirror();
    assertEquals(View.VISIBLE, mirror.findViewById(R.id.llZoom).getVisibility());
    SeekBar bar = mirror.findViewById(R.id.sbZoom);
    // Progress 2 is the zoom index, and its ratio of 250 over 100 gives the label x2.5.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
    assertEquals(2, mirror.camera.getParameters().getZoom());
    assertEquals("x2.5", mirror.zoomText.getText().toString());
  }

  @Test
  public void focusAndTorchButtons() {
    Camera.Parameters params = Camera.open(0).getParameters();
    // Offering a torch makes the flash button visible, and each click toggles between torch and
    // off.
    params.set("flash-mode-values", "off,torch");
    Mirror mirror = startMirror();
    mirror.findViewById(R.id.bFocus).performClick();
    assertTrue(shadowOf(mirror.camera).hasRequestedAutoFocus());
    View flash = mirror.findViewById(R.id.bFlash);
    assertEquals(View.VISIBLE, flash.getVisibility());
    flash.performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, mirror.camera.getParameters().getFlashMode());
    flash.performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, mirror.camera.getParameters().getFlashMode());
  }

  @Test
  public void helpOpensTheInstructions() {
    Mirror mirror = startMirror();
    Menu menu = new RoboMenu(mirror);
    mirror.onPrepareOptionsMenu(menu);
    // The menu has 8 items. In the help dialog the negative button starts nothing and the positive
    // one starts Ayuda, which is then built to check that its layout inflates.
    assertEquals(8, menu.size());
    shadowOf(mirror).clickMenuItem(R.id.ayuda);
    assertEquals(app().getString(R.string.textoAutoayuda), message(dialog()));
    click(AlertDialog.BUTTON_NEGATIVE);
    assertNull(shadowOf(mirror).getNextStartedActivity());
    shadowOf(mirror).clickMenuItem(R.id.ayuda);
    click(AlertDialog.BUTTON_POSITIVE);
    Intent help = shadowOf(mirror).getNextStartedActivity();
    assertEquals(Ayuda.class.getName(), help.getComponent().getClassName());
    Robolectric.buildActivity(Ayuda.class, help).setup();
  }

  @Test
  public void failedVoiceCheckOffersTheInstallation() {
    Mirror mirror = startMirror("pref_modo_magico", "true");
    // Starting in magic mode asks the engine to check its voice data with request code 2. A failed
    // result shows the missing-TTS dialog, whose OK starts the installation.
    IntentForResult check = shadowOf(mirror).getNextStartedActivityForResult();
    assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
    assertEquals(2, check.requestCode);
    shadowOf(mirror).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
    assertEquals(app().getString(R.string.textoNoHayTTS), message(dialog()));
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(mirror).getNextStartedActivity().getAction());
  }

  @Test
  public void shareThenTheInterimScreenClosesItself() {
    Mirror mirror = startMirror();
    shadowOf(mirror).clickMenuItem(R.id.compartir);
    IntentForResult chooser = shadowOf(mirror).getNextStartedActivityForResult();
    // Sharing goes through a chooser with request code 3 that wraps a send intent whose text
    // starts with the app name. The result then starts Separador, which finishes on its own within
    // 200 ms of main-looper time.
    assertEquals(3, chooser.requestCode);
    Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app().getString(R.string.app_name)));
    shadowOf(mirror).receiveResult(chooser.intent, 0, null);
    Intent interim = shadowOf(mirror).getNextStartedActivity();
    assertEquals(Separador.class.getName(), interim.getComponent().getClassName());
    Separador separador = Robolectric.buildActivity(Separador.class, interim).setup().get();
    assertFalse(separador.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    assertTrue(separador.isFinishing());
  }

  @Test
  public void linksOpenTheirPages() {
    Mirror mirror = startMirror();
    // The joke flag set on the activity is expected to reach pref_modo_broma by the time the
    // second link has opened.
    mirror.jokeMode = true;
    shadowOf(mirror).clickMenuItem(R.id.votar);
    assertEquals("market://details?id=cps.mmxi.mirror", shadowOf(mirror).getNextStartedActivity().getDataString());
    shadowOf(mirror).clickMenuItem(R.id.twitter);
    assertEquals("https://twitter.com/intent/user?screen_name=SampleStudio", shadowOf(mirror).getNextStartedActivity().getDataString());
    assertEquals("true", prefs("preferencias").getString("pref_modo_broma", null));
    shadowOf(mirror).clickMenuItem(R.id.more_apps);
    assertEquals("market://search?q=pub:Sample Studio", shadowOf(mirror).getNextStartedActivity().getDataString());
    shadowOf(mirror).clickMenuItem(R.id.facebook);
    assertEquals("fb://page/100000000000000", shadowOf(mirror).getNextStartedActivity().getDataString());

    // Without the app for fb:// links, the web page opens.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/SampleStudio"));
    shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
    // With activity checking on, an intent that nothing resolves fails to start, as the
    // custom-scheme page link now does. Mirror then falls back to the web page, which the
    // registered browser resolves.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    shadowOf(mirror).clickMenuItem(R.id.facebook);
    assertEquals(web.getData(), shadowOf(mirror).getNextStartedActivity().getData());
  }

  @Test
  public void decodeYuvToRgbConvertsNv21() {
    int[] rgb = new int[8];
    // Eight luma bytes are followed by four interleaved chroma bytes, 12 = 8 * 3 / 2, for the
    // eight output pixels.
    byte[] nv21 = {16, (byte) 235, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128,
        (byte) 240, 90, (byte) 128, (byte) 128};
    new Mirror().decodeYuvToRgb(rgb, nv21, 2, 4);
    assertArrayEquals(new int[] {0xffb20000, 0xffffb2b2, 0xffff3635, 0xffff3635,
        0xff828282, 0xff828282, 0xff828282, 0xff828282}, rgb);
  }

  @Test
  public void cameraOrientationFollowsTheScreen() {
    Mirror mirror = startMirror();
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
    Camera back = Camera.open(1);
    addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT);
    Camera front = Camera.open(2);
    // With the screen turned 90 degrees, the back camera gets 180 and the front camera 0, against
    // 90 for the front camera on an unrotated screen.
    shadowOf(mirror.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    Mirror.setCameraOrientation(mirror, 1, back);
    Mirror.setCameraOrientation(mirror, 2, front);
    assertEquals(180, shadowOf(back).getDisplayOrientation());
    assertEquals(0, shadowOf(front).getDisplayOrientation());
  }

  @Test
  @Config(qualifiers = "w480dp-h800dp-mdpi")
  public void previewPicksTheSizeNearestTheScreenAndCentresIt() {
    Mirror mirror = startMirror();
    // On a 480 by 800 dp mdpi screen, measuring at 1000 by 600 picks 640x480 from these sizes.
    mirror.camera.getParameters().set("preview-size-values", "320x240,800x480,640x480");
    CameraPreview preview = new CameraPreview(mirror, mirror);
    preview.setCamera(mirror.camera);
    preview.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    assertEquals(640, preview.previewSize.width);
    View child = new View(mirror);
    preview.addView(child);
    // The child keeps the 640 by 480 shape and is centred. Landscape 1000 by 600 gives a width of
    // 800, so left is 100 and right is 900. Portrait 600 by 1000 gives a height of 450, so top is
    // 275 and bottom is 725.
    preview.layout(0, 0, 1000, 600);
    assertEquals(100, child.getLeft());
    assertEquals(900, child.getRight());
    preview.layout(0, 0, 600, 1000);
    assertEquals(275, child.getTop());
    assertEquals(725, child.getBottom());

    mirror.camera.getParameters().set("preview-size-values", "320x240,400x300");
    preview.setCamera(mirror.camera);
    // A spec of 0 is UNSPECIFIED with size 0; with only 320x240 and 400x300 offered, 320x240 is
    // chosen.
    preview.measure(0, 0);
    assertEquals(320, preview.previewSize.width);
  }
}
