package app.tts.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way a phone does, with Robolectric as the phone: the launcher activity from
 * the manifest, on a device with a front camera. Prints what the screen then shows.
 * Run: mvn -q test -Dtest=MirrorStart
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorStart {

  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launcher, 0).get(0);
    MirrorTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    System.out.println(activity.getTitle() + " started");
    if (dialog != null) {
      System.out.println(shadowOf(dialog).getTitle());
      System.out.println(MirrorTest.message(dialog));
      for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
        System.out.println("[" + dialog.getButton(button).getText() + "]");
      }
    }
  }
}
