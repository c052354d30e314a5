/*
 * Exposes the methods the page can call from JavaScript. The update methods share UpdateManager
 * state under its lock: a check stores pendingManifest, a download requires it, and an install
 * also requires readyFile, while running allows one job at a time. Export and sign-in requests are
 * validated here, then posted to the UI thread as BackgroundTask or WebBridgeTask.
 */
package app.update;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.elrivik.game.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class JsBridge {
  public final MainActivity activity;

  public JsBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public boolean updateCheck(String accessToken, String apiKey) {
    UpdateManager fetcher = activity.fetcher;
    if (fetcher == null) return false;
    // Locking on fetcher makes the running check and set atomic, so of two rapid calls only the
    // first starts a job.
    synchronized (fetcher) {
      if (fetcher.running || fetcher.released || !fetcher.isSafeIdentifiers(accessToken, apiKey)) {
        return false;
      }
      fetcher.running = true;
      fetcher.cancelled = false;
      // Earlier results are discarded, so a later download or install cannot act on a stale
      // manifest or file.
      fetcher.pendingManifest = null;
      fetcher.readyFile = null;
      fetcher.postState("checking", "최신 버전을 확인하고 있어요.", 0);
      fetcher.executor.execute(new BackgroundTask(fetcher, accessToken, apiKey));
    }
    return true;
  }

  @JavascriptInterface
  public boolean updateDownload(String accessToken, String apiKey, int targetVersionCode) {
    UpdateManager fetcher = activity.fetcher;
    if (fetcher == null) return false;
    synchronized (fetcher) {
      UpdateManifest manifest = fetcher.pendingManifest;
      // The page must name the exact pending version: asking for 42 when the manifest holds 43
      // returns false.
      if (fetcher.running || fetcher.released || manifest == null ||
        manifest.versionCode != targetVersionCode ||
        manifest.versionCode <= fetcher.currentVersionCode ||
        !fetcher.isSafeIdentifiers(accessToken, apiKey)) {
        return false;
      }
      fetcher.running = true;
      fetcher.cancelled = false;
      fetcher.readyFile = null;
      fetcher.postState("downloading", "업데이트를 받고 있어요.", 0);
      fetcher.executor.execute(new UpdateDownloadTask(fetcher, manifest, accessToken, apiKey));
    }
    return true;
  }

  @JavascriptInterface
  public boolean updateInstall() {
    UpdateManager fetcher = activity.fetcher;
    if (fetcher == null) return false;
    synchronized (fetcher) {
      File apk = fetcher.readyFile;
      UpdateManifest manifest = fetcher.pendingManifest;
      if (fetcher.running || fetcher.released || apk == null || manifest == null || !apk.isFile()) {
        return false;
      }
      fetcher.running = true;
      fetcher.cancelled = false;
      fetcher.executor.execute(new UpdateInstallTask(fetcher, apk, manifest));
    }
    return true;
  }

  @JavascriptInterface
  public void updateCancel() {
    UpdateManager fetcher = activity.fetcher;
    if (fetcher != null) {
      // Not locked, so it can interrupt a job in progress; disconnecting unblocks a pending read
      // in BackgroundTask.
      fetcher.cancelled = true;
      HttpURLConnection conn = fetcher.connection;
      if (conn != null) conn.disconnect();
    }
  }

  @JavascriptInterface
  public void exportJson(String fileName, String content) {
    // Limits apply to characters first, then to UTF-8 bytes: 1,500,000 three-byte characters pass
    // the first check but encode to 4,500,000 bytes and are rejected.
    if (content == null || content.length() > 2_000_000) return;
    byte[] body = content.getBytes(StandardCharsets.UTF_8);
    if (body.length > 3_000_000) return;
    // Names with slashes, dots or spaces before .json, such as ../a.json, fall back to the default
    // name.
    String name = fileName != null && fileName.matches(
      "[A-Za-z0-9_-]{1,100}\\.json") ? fileName : "Stickers-game-record.json";
    activity.runOnUiThread(new BackgroundTask(this, body, name));
  }

  @JavascriptInterface
  public boolean openGoogleAuth(String authUrl) {
    if (authUrl == null || authUrl.length() > 8192) return false;
    if (!"com.elrivik.game".equals(activity.getPackageName())) return false;
    Uri uri = Uri.parse(authUrl);
    // Only plain Google OAuth URLs that redirect back to the backend are opened
    if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null ||
            (uri.getPort() != -1 && uri.getPort() != 443) ||
            !"accounts.google.com".equals(uri.getHost()) || uri.getFragment() != null) {
      // Rejected examples include port 8443, an http scheme, a user@ prefix and any #fragment.
      return false;
    }
    String path = uri.getPath();
    if (path == null || !(path.equals("/o/oauth2/v2/auth") ||
      path.equals("/o/oauth2/auth"))) return false;
    // The decoded redirect_uri must equal the callback URL exactly; other query parameters are not
    // checked.
    if (!"https://backend.example/auth/v1/callback".equals(uri.getQueryParameter("redirect_uri"))) return false;
    // JavascriptInterface methods run off the UI thread, so the browser launch is posted;
    // WebBridgeTask re-checks the page first.
    activity.runOnUiThread(new WebBridgeTask(this, uri, 0));
    return true;
  }

  @JavascriptInterface
  public boolean openRecoveryAuth(String codeChallenge) {
    // 43 characters is the length of an unpadded base64url SHA-256 digest, the usual PKCE
    // challenge form.
    if (codeChallenge == null || !codeChallenge.matches("[A-Za-z0-9_-]{43}") ||
            !"com.elrivik.game".equals(activity.getPackageName())) return false;
    Uri uri = new Uri.Builder()
      .scheme("https")
      .authority("backend.example")
      .path("/auth/v1/authorize")
      .appendQueryParameter("provider", "google")
      .appendQueryParameter("redirect_to", "com.elrivik.game://auth/callback")
      .appendQueryParameter("code_challenge", codeChallenge)
      .appendQueryParameter("code_challenge_method", "s256")
      .appendQueryParameter("prompt", "select_account")
      .build();
    activity.runOnUiThread(new WebBridgeTask(this, uri, 1));
    return true;
  }

}
