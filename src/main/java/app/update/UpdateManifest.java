/*
 * The backend's latest.json: the release's versionCode, the APK's file name in the same folder,
 * its size in bytes and its SHA-256 in hex. A missing field throws JSONException.
 */
package app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManifest {
  public final int versionCode;
  public final String file;
  public final long size;
  public final String sha256;

  public UpdateManifest(JSONObject json) throws JSONException {
    this.versionCode = json.getInt("versionCode");
    this.file = json.getString("file");
    this.size = json.getLong("size");
    this.sha256 = json.getString("sha256");
  }

  /** True when the file has this release's size and SHA-256. */
  public boolean matches(File apk) throws Exception {
    if (!apk.isFile() || apk.length() != size) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(apk)) {
      byte[] chunk = new byte[65536];
      int read;
      while ((read = in.read(chunk)) != -1) digest.update(chunk, 0, read);
    }
    return String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(sha256);
  }
}
