/*
 * Lets window content extend into display cutouts along the screen's short edges.
 */
package app.startup;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void enableShortEdgeCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
