/*
 * Dialog button handler that clears Mirror.dialogShown and opens the policy web page. The page
 * opens in whatever app handles ACTION_VIEW for that address.
 */
package app.tts.mirror;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenPolicyClickListener implements DialogInterface.OnClickListener {
  final Mirror mirror;

  OpenPolicyClickListener(Mirror m) {
    mirror = m;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    mirror.dialogShown = false;
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/apps/policy"));
    mirror.startActivity(intent);
  }

}
