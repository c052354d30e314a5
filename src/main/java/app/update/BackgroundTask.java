/*
 * Runs one of two jobs chosen by the constructor. Kind 0 opens a save-file picker for exported
 * JSON on the UI thread. Kind 1 fetches and parses the update manifest on UpdateManager's
 * executor, reports the outcome through postState, and leaves a usable manifest in pendingManifest
 * for JsBridge.updateDownload.
 */
package app.update;

import android.content.Intent;
import android.widget.Toast;

import com.elrivik.game.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Serializable data;
  public final String name;

  public BackgroundTask(JsBridge bridge, byte[] body, String fallbackName) {
    this.kind = 0;
    this.first = bridge;
    this.data = body;
    this.name = fallbackName;
  }

  @Override
  public void run() {
    if (kind == 0) {
      JsBridge bridge = (JsBridge) first;
      byte[] body = (byte[]) data;
      String fallbackName = name;
      MainActivity activity = bridge.activity;
      // A non-null pendingFileData means an export is still in progress, so a second one is
      // dropped silently.
      if (activity.webView == null ||
              !"https://appassets.androidplatform.net/assets/index.html".equals(activity.webView.getUrl()) ||
              activity.pendingFileData != null) {
        return;
      }
      activity.pendingFileData = body;
      try {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/json")
          .putExtra(Intent.EXTRA_TITLE, fallbackName);
        activity.startActivityForResult(intent, MainActivity.CREATE_RECORD_REQUEST);
        return;
      } catch (Exception ignored) {
        // Cleared so that a failed launch does not block later exports.
        activity.pendingFileData = null;
        Toast.makeText(activity, "기록 내보내기 실패", Toast.LENGTH_SHORT).show();
        return;
      }
    }

    UpdateManager manager = (UpdateManager) first;
    String token = name;
    // Kind 1 stores the token in name and the API key in data.
    String apiKey = (String) data;
    try {
      HttpsURLConnection conn = manager.openFileConnection("latest.json",
        token, apiKey);
      int response = conn.getResponseCode();
      // These statuses mean the release is missing or access is denied, and they are reported
      // without being treated as errors.
      if (response == HttpsURLConnection.HTTP_UNAUTHORIZED ||
        response == HttpsURLConnection.HTTP_FORBIDDEN || response == HttpsURLConnection.HTTP_NOT_FOUND) {
        manager.postState("unavailable", "테스트 배포가 아직 준비되지 않았거나 접근 권한이 없어요.", 0);
        return;
      }
      if (response != HttpsURLConnection.HTTP_OK) throw new IOException("http");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
          manager.throwIfCancelled();
          // Caps the manifest at 32768 bytes: eight full 4096-byte chunks fit exactly, and any
          // further byte throws.
          if (bytes.size() + read > 32768) throw new IOException("manifest too large");
          bytes.write(chunk, 0, read);
        }
      }
      UpdateManifest manifest = new UpdateManifest(new JSONObject(
        bytes.toString(StandardCharsets.UTF_8.name())
      ));
      manager.throwIfCancelled();
      // A lower manifest version leaves pendingManifest null, so no download is offered.
      if (manifest.versionCode < manager.currentVersionCode) {
        manager.postState(
          "current",
          "현재 설치된 버전이 배포 버전보다 최신이에요.",
          0
        );
        return;
      }
      // An equal version is stored, yet updateDownload still refuses it because it requires a
      // strictly newer version.
      if (manifest.versionCode == manager.currentVersionCode) {
        manager.pendingManifest = manifest;
        manager.postState("current", "최신 버전을 사용하고 있어요.", 0);
        return;
      }
      manager.pendingManifest = manifest;
      manager.postState("available", "새 버전으로 이어서 플레이할 수 있어요.", 0);
    } catch (Exception ignored) {
      // A disconnect from updateCancel surfaces here as an exception; the cancelled flag decides
      // which state is reported.
      manager.postState(manager.cancelled ? "cancelled" : "error",
        manager.cancelled ? "확인을 취소했어요." :
          "업데이트를 확인하지 못했어요. 다시 시도해 주세요.", 0);
    } finally {
      // Clearing running lets JsBridge accept the next check, download or install.
      manager.disconnect();
      manager.running = false;
    }
  }

  public BackgroundTask(UpdateManager manager, String token, String apiKey) {
    this.kind = 1;
    this.first = manager;
    this.name = token;
    this.data = apiKey;
  }
}
