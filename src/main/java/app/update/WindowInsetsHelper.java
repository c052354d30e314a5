/*
 * Static wrappers for window-inset calls: zeroing one inset type on a builder, letting the window
 * draw behind the system bars, and making hidden bars reappear briefly on swipe.
 */
package app.update;

import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
  public static WindowInsets.Builder withEmptyInsets(WindowInsets.Builder builder, int type) {
    return builder.setInsets(type, Insets.NONE);
  }

  public static void disableFitSystemWindows(Window window) {
    window.setDecorFitsSystemWindows(false);
  }

  public static void applyBarsBehavior(WindowInsetsController controller) {
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
