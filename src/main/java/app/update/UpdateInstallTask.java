/*
 * Checks the downloaded APK against the manifest once more and hands it to Android's installer
 * through a PackageInstaller session. The installer's answer arrives as a broadcast to this
 * receiver: when the user must confirm, the confirmation it hands back is started; a final status
 * is posted to the page.
 */
package app.update;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import com.elrivik.game.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One object serves both as the job run on the executor and as the receiver registered for the
 * installer's status broadcast, so the answer reaches the same manager.
 */
public final class UpdateInstallTask extends BroadcastReceiver implements Runnable {
  public final UpdateManager manager;
  public final File apk;
  public final UpdateManifest manifest;

  public UpdateInstallTask(UpdateManager manager, File apk, UpdateManifest manifest) {
    this.manager = manager;
    this.apk = apk;
    this.manifest = manifest;
  }

  @Override
  public void run() {
    MainActivity activity = manager.holder.activity;
    try {
      // The file is hashed again just before install. On a mismatch readyFile is cleared as well,
      // so no later install picks up the bad file.
      if (!manifest.matches(apk)) {
        apk.delete();
        manager.readyFile = null;
        manager.postState("error", "설치 파일이 배포 정보와 달라요. 다시 받아 주세요.", 0);
        return;
      }
      PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      int sessionId = installer.createSession(new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
          byte[] chunk = new byte[65536];
          int read;
          while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
        }
        String action = activity.getPackageName() + ".UPDATE_INSTALL";
        // Registered before commit, so a status sent right after commit is not missed.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app or from the
        // system.
        activity.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // Mutable, so that the installer can add its status and confirmation intent.
        PendingIntent status = PendingIntent.getBroadcast(activity, sessionId,
          new Intent(action).setPackage(activity.getPackageName()),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Using sessionId as the request code gives each session its own PendingIntent. commit
        // returns before the install ends; the outcome comes later through onReceive.
        session.commit(status.getIntentSender());
      }
      manager.postState("installing", "설치를 준비하고 있어요.", 100);
    } catch (Exception ignored) {
      manager.postState("error", "업데이트를 설치하지 못했어요. 다시 시도해 주세요.", 0);
    } finally {
      // running is cleared once the session is committed, even though the final install result
      // only arrives afterwards through onReceive.
      manager.running = false;
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onReceive(Context context, Intent intent) {
    // A broadcast without a status counts as a failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    // While user confirmation is pending, the receiver stays registered. The installer sends
    // another broadcast with the final status after the user answers.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) manager.holder.activity.startActivity(confirm);
      return;
    }
    // Any other status is final, so the receiver is unregistered before that status is posted.
    context.unregisterReceiver(this);
    if (status == PackageInstaller.STATUS_SUCCESS) {
      manager.postState("installed", "업데이트를 설치했어요.", 100);
    } else {
      manager.postState("error", "업데이트를 설치하지 못했어요. 다시 시도해 주세요.", 0);
    }
  }
}
