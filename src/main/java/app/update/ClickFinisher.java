/*
 * Dialog button listener that finishes MainActivity, reached either directly or through an
 * AppWebViewClient, depending on mode.
 */
package app.update;

import android.content.DialogInterface;

import com.elrivik.game.MainActivity;

public final class ClickFinisher implements DialogInterface.OnClickListener {
  static final int FINISH_ACTIVITY = 0;
  static final int FINISH_WEB_CLIENT = 1;

  public final int mode;
  public final Object target;

  public ClickFinisher(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any mode other than FINISH_ACTIVITY takes the else branch; a target of the wrong type throws
    // ClassCastException.
    if (mode == FINISH_ACTIVITY) {
      ((MainActivity) target).finish();
    } else {
      ((AppWebViewClient) target).activity.finish();
    }
  }
}
