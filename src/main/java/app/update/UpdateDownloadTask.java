/*
 * Downloads the APK named by the pending manifest on UpdateManager's executor into the app's own
 * storage, posting progress. More bytes than the manifest's size stop the download; a size or
 * SHA-256 mismatch deletes the file. A verified file becomes readyFile for UpdateInstallTask.
 */
package app.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateDownloadTask implements Runnable {
  public final UpdateManager manager;
  public final UpdateManifest manifest;
  public final String token;
  public final String apiKey;

  public UpdateDownloadTask(UpdateManager manager, UpdateManifest manifest, String token,
          String apiKey) {
    this.manager = manager;
    this.manifest = manifest;
    this.token = token;
    this.apiKey = apiKey;
  }

  @Override
  public void run() {
    // The file name is fixed, so each download overwrites the previous update.apk in the app's
    // files folder, and every failing path below deletes it again.
    File apk = new File(manager.holder.activity.getFilesDir(), "update.apk");
    try {
      // openFileConnection stores the connection in manager.connection, which the finally block
      // closes through disconnect; it throws at once if a cancel has already come.
      HttpsURLConnection conn = manager.openFileConnection(manifest.file, token, apiKey);
      int response = conn.getResponseCode();
      // 401, 403 and 404 are posted as "unavailable" rather than "error"; the return still passes
      // through finally, so the connection is closed and running is cleared.
      if (response == HttpsURLConnection.HTTP_UNAUTHORIZED ||
        response == HttpsURLConnection.HTTP_FORBIDDEN || response == HttpsURLConnection.HTTP_NOT_FOUND) {
        manager.postState("unavailable", "업데이트 파일이 아직 준비되지 않았거나 접근 권한이 없어요.", 0);
        return;
      }
      // Any other non-200 code lands in the catch, which deletes the file and posts "error", or
      // "cancelled" when a cancel caused it.
      if (response != HttpsURLConnection.HTTP_OK) throw new IOException("http");
      long total = 0;
      int progress = 0;
      try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
        byte[] chunk = new byte[65536];
        int read;
        while ((read = in.read(chunk)) != -1) {
          // Checked once per chunk, so a cancel stops the loop at the next read; its IOException
          // reaches the catch, where manager.cancelled picks the message.
          manager.throwIfCancelled();
          total += read;
          // The size check comes before the write and the division, so bytes past manifest.size
          // never reach the file. With a size of 0, the first non-empty chunk throws before total
          // * 100 / size could divide by zero.
          if (total > manifest.size) throw new IOException("file too large");
          out.write(chunk, 0, read);
          // A post is made only when the whole percentage rises. With size 200000, the first
          // 65536-byte chunk gives 6553600 / 200000 = 32, so 32 is posted, and a later chunk that
          // still gives 32 posts nothing.
          if (total * 100 / manifest.size > progress) {
            progress = (int) (total * 100 / manifest.size);
            manager.postState("downloading", "업데이트를 받고 있어요.", progress);
          }
        }
      }
      // Catches a cancel that came during or after the last read, before the file is hashed.
      manager.throwIfCancelled();
      if (!manifest.matches(apk)) {
        apk.delete();
        manager.postState("error", "받은 파일이 배포 정보와 달라요. 다시 받아 주세요.", 0);
        return;
      }
      // readyFile is set before "ready" is posted, so a follow-up call from the page already finds
      // it.
      manager.readyFile = apk;
      manager.postState("ready", "업데이트를 설치할 준비가 됐어요.", 100);
    } catch (Exception ignored) {
      apk.delete();
      manager.postState(manager.cancelled ? "cancelled" : "error",
        manager.cancelled ? "다운로드를 취소했어요." :
          "업데이트를 받지 못했어요. 다시 시도해 주세요.", 0);
    } finally {
      manager.disconnect();
      manager.running = false;
    }
  }
}
