/*
 * Shared state of the self-update client. JsBridge starts one job at a time on executor (a single
 * background worker) under this object's lock; the jobs fetch files from the backend's update
 * folder through openFileConnection and report to the page through postState. onDestroy sets
 * closed and cancelled, after which nothing more is posted.
 */
package app.update;

import android.content.pm.PackageManager;

import com.elrivik.game.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
  public final ActivityHolder holder;
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final int currentVersionCode;
  public volatile HttpsURLConnection connection;
  public volatile boolean running;
  public volatile boolean cancelled;
  public volatile boolean closed;
  public volatile boolean released;
  public volatile UpdateManifest pendingManifest;
  public volatile File readyFile;

  @SuppressWarnings("deprecation")
  public UpdateManager(MainActivity activity, ActivityHolder holder) {
    this.holder = holder;
    int version;
    try {
      version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      version = 0;
    }
    this.currentVersionCode = version;
  }

  /** Both values go into request headers, so only 1 to 4096 visible ASCII characters pass. */
  public boolean isSafeIdentifiers(String token, String apiKey) {
    return token != null && apiKey != null &&
      token.matches("[\\x21-\\x7e]{1,4096}") && apiKey.matches("[\\x21-\\x7e]{1,4096}");
  }

  public void postState(String state, String message, int progress) {
    if (closed) return;
    try {
      JSONObject json = new JSONObject().put("state", state).put("message", message)
        .put("progress", progress);
      holder.activity.runOnUiThread(new WebBridgeTask(holder.activity, json, 2));
    } catch (JSONException ignored) {
      // put only throws for non-finite numbers, which progress never is.
    }
  }

  /**
   * Opens the named file under the backend's update folder. The backend address is the
   * stickers.backend system property, https://backend.example unless set.
   */
  public HttpsURLConnection openFileConnection(String name, String token, String apiKey)
          throws IOException {
    String backend = System.getProperty("stickers.backend", "https://backend.example");
    HttpsURLConnection conn = (HttpsURLConnection) new URL(backend + "/updates/" + name)
      .openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    conn.setRequestProperty("Authorization", "Bearer " + token);
    conn.setRequestProperty("apikey", apiKey);
    connection = conn;
    // A cancel that came before the connection was stored could not disconnect it.
    throwIfCancelled();
    return conn;
  }

  public void throwIfCancelled() throws IOException {
    if (cancelled || closed) throw new IOException("cancelled");
  }

  public void disconnect() {
    HttpsURLConnection conn = connection;
    connection = null;
    if (conn != null) conn.disconnect();
  }
}
