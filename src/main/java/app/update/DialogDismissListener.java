/*
 * Runs whenever the exit dialog closes, releasing the backBlocked lock so a later back press can
 * show it again.
 */
package app.update;

import android.content.DialogInterface;

import com.elrivik.game.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
  public final MainActivity activity;

  public DialogDismissListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    activity.backBlocked = false;
    if (activity.resumed) activity.applyImmersiveMode();
  }
}
