/*
 * Keeps one MainActivity reference, fixed at construction.
 */
package app.update;

import com.elrivik.game.MainActivity;

public final class ActivityHolder {
  public final MainActivity activity;

  public ActivityHolder(MainActivity activity) {
    this.activity = activity;
  }
}
