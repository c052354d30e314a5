/*
 * Opens the system file picker for a file input on the page. A chooser still waiting for its
 * answer is answered with null first, so each callback is called at most once; the result comes
 * back through MainActivity.onActivityResult with request code PICK_FILE_REQUEST.
 */
package app.update;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elrivik.game.MainActivity;

public final class AssetWebChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public AssetWebChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
    if (activity.filePickerCallback != null) activity.filePickerCallback.onReceiveValue(null);
    activity.filePickerCallback = callback;
    try {
      activity.startActivityForResult(params.createIntent(), MainActivity.PICK_FILE_REQUEST);
      return true;
    } catch (Exception ignored) {
      // Returning false tells the WebView that no chooser is shown and the callback is unused.
      activity.filePickerCallback = null;
      return false;
    }
  }
}
