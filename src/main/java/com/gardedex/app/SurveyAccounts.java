/*
 * Keeps the logged-in account's id and token in private preferences and gives each account its own
 * folder under survey-v1/accounts. activate checks the login, saves the outgoing account's state
 * string under a legacy- key, and on the first login ever copies the shared survey-v1 tree into
 * the new account's folder. root and cloudPrefs derive their names from the stored userId, so they
 * change only after activate commits it.
 */
package com.gardedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class SurveyAccounts {
  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("setbox-members", Context.MODE_PRIVATE); }
  static String id(Context context) { return prefs(context).getString("userId", ""); }
  static String token(Context context) { return prefs(context).getString("token", ""); }
  /**
   * With no user logged in this is survey-v1 itself, and mkdirs ensures the folder exists on
   * return.
   */
  static File root(Context context) { String id = id(context); File dir = new File(context.getFilesDir(), "survey-v1" + (id.isEmpty() ? "" : "/accounts/" + id)); dir.mkdirs(); return dir; }
  static String cloudPrefs(Context context) { return "survey-cloud" + (id(context).isEmpty() ? "" : "-" + id(context)); }

  // Recursively copies a file or directory tree, skipping any "accounts" directories.
  static void copy(File source, File target) throws IOException {
    if (source.isDirectory()) {
      target.mkdirs();
      File[] items = source.listFiles();
      // Skipping accounts stops the legacy copy from recursing into the account folders it writes
      // into.
      if (items != null) for (File item : items) if (!item.getName().equals("accounts")) copy(item, new File(target, item.getName()));
    } else {
      target.getParentFile().mkdirs();
      try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        out.getFD().sync();
      }
      target.setLastModified(source.lastModified());
    }
  }

  // Switches to the given account; the first account to log in claims the pre-account data.
  static String activate(Context context, JSONObject data, String legacyState) throws Exception {
    if (SurveyRecorder.running) throw new IOException("请先停止录音再切换账号");
    String id = data.getJSONObject("user").getString("id"), token = data.getString("token");
    if (!id.matches("[a-f0-9-]{36}") || !token.matches("[a-f0-9]{64}")) throw new IOException("登录身份无效");
    SharedPreferences sharedPrefs = prefs(context);
    String current = id(context);
    // Saved so this account's state can be handed back when it logs in again.
    if (!current.isEmpty() && !sharedPrefs.edit().putString("legacy-" + current, legacyState).commit()) throw new IOException("账号资料保存失败");
    File legacyRoot = new File(context.getFilesDir(), "survey-v1"), account = new File(legacyRoot, "accounts/" + id);
    String initialState = sharedPrefs.getString("legacy-" + id, "");
    // Only the first account gets the copy; later accounts start from their own saved state, or {}
    // if none.
    if (sharedPrefs.getString("legacyClaimedBy", "").isEmpty()) {
      copy(legacyRoot, account);
      if (!sharedPrefs.edit().putString("legacyClaimedBy", id).putString("legacy-" + id, legacyState).commit()) throw new IOException("旧资料归档失败");
      initialState = legacyState;
    }
    if (!sharedPrefs.edit().putString("userId", id).putString("token", token).putString("user", data.getJSONObject("user").toString()).commit()) throw new IOException("登录保存失败");
    return initialState.isEmpty() ? "{}" : initialState;
  }
}
