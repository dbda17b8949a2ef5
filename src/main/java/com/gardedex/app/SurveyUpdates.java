/*
 * Checks a remote update manifest against the installed package, downloads the advertised APK into
 * the cache and hands it to the system installer. Every request goes through connection, which
 * rejects any non-200 reply, and uses a base URL read from a bundled asset. download runs check
 * itself and streams the archive to a partial file while hashing it. It renames the file to
 * update.apk only after size, SHA-256, package name, version code and signers all match. install
 * reads that fixed file, so a successful download has to come first.
 */
package com.gardedex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class SurveyUpdates {
  /**
   * Receives the bytes written so far and the size from the manifest; it is called on the thread
   * running download.
   */
  interface Progress {
    void update(long done, long total);
  }

  /**
   * The whole asset is read into memory and parsed as JSON; a missing asset or endpoint field
   * throws before the HTTPS check is reached.
   */
  static String endpoint(Context context) throws Exception {
    String endpoint;
    try (InputStream input = context.getAssets().open("survey-cloud.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      endpoint = new JSONObject(output.toString("UTF-8")).getString("endpoint");
    }
    if (!endpoint.startsWith("https://")) throw new IOException("更新服务未配置");
    return endpoint;
  }

  /**
   * getResponseCode sends the request here, so callers get a connection whose body is ready to
   * read. With redirects off, a 3xx reply fails like any other non-200 code.
   */
  static HttpURLConnection connection(String url) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
    http.setConnectTimeout(20000);
    http.setReadTimeout(45000);
    http.setInstanceFollowRedirects(false);
    if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
      http.disconnect();
      throw new IOException("更新服务暂不可用，请重试");
    }
    return http;
  }

  static JSONObject check(Context context) throws Exception {
    HttpURLConnection http = connection(endpoint(context) + "/updates/latest.json");
    try (InputStream input = http.getInputStream()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Caps the manifest at 64 KiB, so an oversized reply is rejected before parsing.
        if (output.size() + read > 64 * 1024) throw new IOException("更新信息无效");
        output.write(buffer, 0, read);
      }
      JSONObject info = new JSONObject(output.toString("UTF-8"));
      PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // The manifest is returned with the installed version added. available is true only when the
      // remote versionCode is greater, and a missing versionCode reads as 0.
      return info
        .put("currentVersion", current.versionName)
        .put("currentCode", current.getLongVersionCode())
        .put("available", info.optLong("versionCode") > current.getLongVersionCode());
    } finally {
      http.disconnect();
    }
  }

  static File download(Context context, Progress progress) throws Exception {
    JSONObject metadata = check(context);
    if (!metadata.getBoolean("available")) throw new IOException("已经是最新版本");
    long versionCode = metadata.getLong("versionCode");
    long size = metadata.getLong("size");
    String expectedHash = metadata.getString("sha256");
    // Accepts sizes from 1 byte to 150 MiB, and only a lowercase 64-character hex hash, which is
    // the form the computed digest is formatted in below.
    if (versionCode < 1 || size < 1 || size > 150 * 1024 * 1024 || !expectedHash.matches("[a-f0-9]{64}")) {
      throw new IOException("更新信息无效");
    }
    File updateDirectory = new File(context.getCacheDir(), "updates");
    updateDirectory.mkdirs();
    File partial = new File(updateDirectory, "update.part.apk");
    File ready = new File(updateDirectory, "update.apk");
    HttpURLConnection http = connection(endpoint(context) + "/updates/" + versionCode + ".apk");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long total = 0;
    try (InputStream input = http.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
      byte[] buffer = new byte[64 * 1024];
      long lastReport = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > size) throw new IOException("安装包大小不符");
        output.write(buffer, 0, read);
        digest.update(buffer, 0, read);
        // Reports after each gap of more than 256 KiB; with full 64 KiB reads, a 1 MiB file gets
        // reports at 320, 640 and 960 KiB.
        if (total - lastReport > 256 * 1024) {
          lastReport = total;
          progress.update(total, size);
        }
      }
      output.getFD().sync();
    } catch (Exception error) {
      partial.delete();
      throw error;
    } finally {
      http.disconnect();
    }
    StringBuilder actualHash = new StringBuilder();
    // value & 0xff turns the signed byte into 0 to 255, so each byte gives exactly two hex digits;
    // for example, -1 becomes ff.
    for (byte value : digest.digest()) actualHash.append(String.format("%02x", value & 0xff));
    // A short stream never trips the overflow check in the loop, so the exact total is compared
    // here.
    if (total != size || !actualHash.toString().equals(expectedHash)) {
      partial.delete();
      throw new IOException("安装包校验失败，请重新下载");
    }
    // The archive must be this app, at the advertised version, signed by the same key.
    PackageManager packages = context.getPackageManager();
    // Both flags are requested so that sameSigners can use signingInfo when it is present and the
    // legacy signatures array otherwise.
    PackageInfo downloaded = packages.getPackageArchiveInfo(partial.getPath(),
      PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
    PackageInfo installed = packages.getPackageInfo(context.getPackageName(),
      PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
    if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)
      || downloaded.getLongVersionCode() != versionCode || !sameSigners(downloaded, installed)) {
      partial.delete();
      throw new IOException("安装包身份不符，未安装");
    }
    if (ready.exists()) ready.delete();
    if (!partial.renameTo(ready)) throw new IOException("安装包保存失败");
    // The reports in the loop lag by up to 256 KiB, so this call reports the full size once the
    // file is in place.
    progress.update(total, size);
    return ready;
  }

  /**
   * Uses the APK content signers when signingInfo is set and otherwise falls back to signatures.
   * Both lists must be non-null, non-empty and equal element by element in the same order.
   */
  static boolean sameSigners(PackageInfo left, PackageInfo right) {
    Signature[] leftSigners = left.signingInfo != null ? left.signingInfo.getApkContentsSigners() : left.signatures;
    Signature[] rightSigners = right.signingInfo != null ? right.signingInfo.getApkContentsSigners() : right.signatures;
    return leftSigners != null && rightSigners != null && leftSigners.length > 0
      && Arrays.equals(leftSigners, rightSigners);
  }

  /**
   * Without install permission, this opens the settings page for this package instead of the
   * installer; a later call then opens the installer with a read grant on the FileProvider URI.
   */
  static void install(Context context) {
    File ready = new File(context.getCacheDir(), "updates/update.apk");
    if (!ready.isFile()) throw new IllegalStateException("请先下载新版");
    Intent intent;
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
    if (!context.getPackageManager().canRequestPackageInstalls()) {
      intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + context.getPackageName()));
    } else {
      Uri uri = FileProvider.getUriForFile(context,
        context.getPackageName() + ".fileprovider", ready);
      intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
        "application/vnd.android.package-archive");
      flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
    }
    context.startActivity(intent.addFlags(flags));
  }
}
