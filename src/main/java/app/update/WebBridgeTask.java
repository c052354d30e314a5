/*
 * Runs a bridge action on the UI thread after confirming that the WebView still shows the index
 * page. Kinds 0 and 1 open a URI in an external browser and tell the page if that fails; any other
 * kind pushes a JSONObject into the page as an update event.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;

import com.elrivik.game.MainActivity;

import org.json.JSONObject;

public final class WebBridgeTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;

  public WebBridgeTask(Object first, Object second, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  @Override
  public void run() {
    if (kind == 0) {
      JsBridge bridge = (JsBridge) first;
      Uri uri = (Uri) second;
      MainActivity activity = bridge.activity;
      // Rechecked here because the page may have navigated, or the WebView may have been
      // destroyed, since the request was posted.
      if (activity.webView == null ||
        !"https://appassets.androidplatform.net/assets/index.html".equals(activity.webView.getUrl())) return;
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
          .addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (Exception ignored) {
        // The optional call syntax makes this a no-op if the page defines no such function.
        activity.webView.evaluateJavascript(
          "window.stickersGoogleBrowserFailed?.()", null);
      }
      return;
    }
    if (kind == 1) {
      JsBridge bridge = (JsBridge) first;
      Uri uri = (Uri) second;
      MainActivity activity = bridge.activity;
      if (activity.webView == null ||
        !"https://appassets.androidplatform.net/assets/index.html".equals(activity.webView.getUrl())) return;
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
          .addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (Exception ignored) {
        activity.webView.evaluateJavascript(
          "window.stickersGoogleBrowserFailed?.()", null);
      }
      return;
    }
    // Any kind besides 0 and 1 expects first to be the activity and second a JSONObject, which is
    // embedded as a JavaScript literal.
    MainActivity activity = (MainActivity) first;
    JSONObject state = (JSONObject) second;
    if (activity.webView == null ||
      !"https://appassets.androidplatform.net/assets/index.html".equals(activity.webView.getUrl()))
      return;
    activity.webView.evaluateJavascript(
      "window.stickersUpdateEvent?.(" + state.toString() + ")",
      null
    );
  }
}
