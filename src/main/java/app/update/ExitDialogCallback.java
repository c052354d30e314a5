/*
 * Receives the page's answer to a back press and, unless the page reports that it handled it,
 * shows an exit confirmation whose lifetime is tracked through shared flags on MainActivity.
 */
package app.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.ValueCallback;

import com.elrivik.game.MainActivity;

public final class ExitDialogCallback implements ValueCallback<String> {
  public final MainActivity activity;

  public ExitDialogCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceiveValue(String value) {
    // Cleared on every answer, whatever the page returned.
    activity.backRequested = false;
    // Ask before exiting unless the page handled the back press itself
    if (!"true".equals(value) && !activity.isFinishing() && !activity.isDestroyed() &&
            !activity.backBlocked && activity.resumed) {
      // Set before showing, so further back presses fail the check above until
      // DialogDismissListener clears it.
      activity.backBlocked = true;
      Dialog dialog = new AlertDialog.Builder(activity)
        .setTitle("STICKERS")
        .setMessage("게임을 종료할까요?")
        .setNegativeButton("계속하기", null)
        .setPositiveButton("종료", new ClickFinisher(ClickFinisher.FINISH_ACTIVITY, activity))
        .create();
      dialog.setOnDismissListener(new DialogDismissListener(activity));
      dialog.show();
    }
  }
}
