/*
 * Checks a version service for a newer build and fetches it with integrity checks. fetchUpdate
 * posts the body from buildRequest, reads a size-capped reply and passes it to parseResponse. That
 * returns the newest matching package above the current version, or null. The returned instance
 * holds the version, expected SHA-256 and URL. download follows redirects by hand and streams the
 * body through copyAndVerify into a file, and verifyFile runs the same check on a file already on
 * disk. Every URL, including each redirect hop, must pass requireHttps.
 */
package tunnel;

import app.core.DownloadProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
  private static final String APP_ID = "YOUR_APP_ID", OS = "android", ARCH = "universal";
  private static final String CHECK_URL =
      "https://updates.example/prod-api/system/upgradeconfig/checkVersion";
  /**
   * Upper bound in bytes (32 MiB) for a package, enforced on both the declared length and the
   * bytes actually read.
   */
  private static final int MAX_PACKAGE = 32 * 1024 * 1024;
  /**
   * Upper bound (128 KiB) for the version reply body.
   */
  private static final int MAX_MANIFEST = 128 * 1024;

  public final String version;
  public final boolean autoUpgrade;

  public final String sha256;
  public final URL downloadUrl;

  public UpdateManager(String version, String sha256, URL downloadUrl, boolean autoUpgrade) {
    this.version = version;
    this.sha256 = sha256;
    this.downloadUrl = downloadUrl;
    this.autoUpgrade = autoUpgrade;
  }

  public static UpdateManager fetchUpdate(String currentVersion, String userId)
      throws IOException, JSONException {
    var url = new URL(CHECK_URL);
    requireHttps(url);
    var http = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed here, so a 3xx reply fails the 200 check below.
    http.setInstanceFollowRedirects(false);
    http.setConnectTimeout(10_000);
    http.setReadTimeout(15_000);
    http.setUseCaches(false);
    try {
      http.setRequestMethod("POST");
      http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      http.setRequestProperty("user_id", userId);
      http.setDoOutput(true);
      var payload = buildRequest(currentVersion).toString().getBytes(StandardCharsets.UTF_8);
      http.setFixedLengthStreamingMode(payload.length);
      try (var out = http.getOutputStream()) { out.write(payload); }
      if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("检查更新失败");
      try (var in = http.getInputStream()) {
        var data = new ByteArrayOutputStream();
        var buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
          // Checked before writing, so the buffer never grows past the cap.
          if (data.size() + n > MAX_MANIFEST) throw new IOException("版本数据过大");
          data.write(buf, 0, n);
        }
        return parseResponse(new JSONObject(data.toString("UTF-8")), currentVersion);
      }
    } finally { http.disconnect(); }
  }

  public static void copyAndVerify(InputStream in, FileOutputStream out, long length, String expected,
      IntConsumer progress) throws IOException, NoSuchAlgorithmException {
    // length is -1 when the size is unknown. That is accepted, but then no progress is reported
    // and the final length comparison is skipped. A declared 0 is rejected.
    if (length > MAX_PACKAGE || length == 0) throw new IOException("安装包大小异常");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buf = new byte[32768];
    int total = 0, n, last = -1;
    while ((n = in.read(buf)) != -1) {
      total += n;
      if (total > MAX_PACKAGE) throw new IOException("安装包过大");
      digest.update(buf, 0, n);
      // Bytes reach out before the digest is known, so after an exception the output holds an
      // unverified body that the caller must discard.
      if (out != null) out.write(buf, 0, n);
      if (length > 0) {
        // e.g. 1,000,000 of 4,000,000 bytes gives 25; a callback fires only when the percentage
        // changes.
        int p = (int) Math.min(100, total * 100L / length);
        if (p != last) progress.accept(p);
        last = p;
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
    // Passes only when some bytes were read, the count matches a known length, and the lowercase
    // hex digest equals expected.
    if (total == 0 || (length > 0 && total != length) || !expected.contentEquals(hex))
      throw new IOException("安装包摘要不匹配");
  }

  public static UpdateManager parseResponse(JSONObject root, String currentVersion)
      throws IOException, JSONException {
    if (root.getInt("code") != 200) throw new IOException("后台拒绝了版本查询");
    var packages = root.getJSONObject("data").getJSONArray("packages");
    UpdateManager best = null;
    for (int i = 0; i < packages.length(); i++) {
      var item = packages.getJSONObject(i);
      // Packages for another app, OS or architecture are skipped. A "never" policy is skipped, and
      // any policy other than manual or auto fails the whole call.
      if (!APP_ID.equals(item.optString("appId")) || !OS.equalsIgnoreCase(item.optString("os"))
          || !ARCH.equalsIgnoreCase(item.optString("arch"))) continue;
      var policy = item.getString("upgradeType").trim().toLowerCase(Locale.ROOT);
      if ("never".equals(policy)) continue;
      if (!"manual".equals(policy) && !"auto".equals(policy)) throw new IOException("未知更新策略");
      var version = item.getString("version").trim();
      // Each candidate is compared with the best so far, or with currentVersion for the first, so
      // the result is the highest version above current. For example, 1.2.10 beats 1.2.9 because
      // parts compare numerically from left to right.
      var compareWith = best == null ? currentVersion : best.version;
      int[] candidate = parseVersion(version), reference = parseVersion(compareWith);
      int order = 0;
      for (int k = 0; k < 4; k++) {
        if (candidate[k] != reference[k]) {
          order = Integer.compare(candidate[k], reference[k]);
          break;
        }
      }
      if (order <= 0) continue;
      // The hash and URL are validated only for candidates that win the comparison; the hash must
      // be 64 hex digits after lowercasing.
      var hash = item.getString("pkgHash").trim().toLowerCase(Locale.ROOT);
      if (!hash.matches("[0-9a-f]{64}")) throw new IOException("需配置 SHA-256 摘要");
      var download = new URL(item.getString("pkgUrl").trim());
      requireHttps(download);
      best = new UpdateManager(version, hash, download, "auto".equals(policy));
    }
    return best;
  }

  public static int[] parseVersion(String value) throws IOException {
    if (!value.matches("[0-9]{1,9}(\\.[0-9]{1,9}){2,3}")) throw new IOException("版本格式无效");
    var part = value.split("\\.");
    var result = new int[4];
    for (int i = 0; i < part.length; i++) result[i] = Integer.parseInt(part[i]);
    return result;
  }

  public static JSONObject buildRequest(String version) throws JSONException {
    return new JSONObject().put("app_id", APP_ID).put("app_version", version)
        .put("tags", new JSONObject().put("os", OS).put("arch", ARCH));
  }

  public static void requireHttps(URL url) throws IOException {
    // Rejects any scheme other than https, an empty host, or embedded user info.
    if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null)
      throw new IOException("下载地址必须为 HTTPS");
  }

  /** Streams and verifies a package. Progress values are 0..100, never exceeds 100. */
  public void download(File output, DownloadProgressListener progress)
      throws IOException, NoSuchAlgorithmException {
    URL next = downloadUrl;
    // At most six requests: up to five redirects are followed, and a sixth redirect reply leads to
    // the error after the loop.
    for (int redirects = 0; redirects <= 5; redirects++) {
      requireHttps(next);
      var http = (HttpsURLConnection) next.openConnection();
      http.setInstanceFollowRedirects(false);
      http.setConnectTimeout(10_000);
      http.setReadTimeout(15_000);
      http.setUseCaches(false);
      try {
        // Asks for an unencoded body, so the bytes hashed and counted are the ones Content-Length
        // describes.
        http.setRequestProperty("Accept-Encoding", "identity");
        var status = http.getResponseCode();
        if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
            || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
          var location = http.getHeaderField("Location");
          if (location == null) throw new IOException("缺少下载地址");
          // A relative Location resolves against the current URL, and the next iteration rechecks
          // HTTPS.
          next = new URL(next, location);
        } else if (status == HttpURLConnection.HTTP_OK) {
          try (var in = http.getInputStream(); var out = new FileOutputStream(output)) {
            copyAndVerify(in, out, http.getContentLengthLong(), sha256, progress);
          }
          return;
        } else throw new IOException("安装包下载失败");
      } finally {
        http.disconnect();
      }
    }
    throw new IOException("重定向过多");
  }

  public boolean verifyFile(File file) {
    if (!file.isFile()) return false;
    try (var in = new FileInputStream(file)) {
      // Passing the file size makes empty or oversized files fail; any exception, including a
      // digest mismatch, yields false.
      copyAndVerify(in, null, file.length(), sha256, new NoopProgressListener());
      return true;
    } catch (Exception ex) {
      return false;
    }
  }
}
