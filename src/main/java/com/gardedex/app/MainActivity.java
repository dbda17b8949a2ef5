/*
 * Hosts the Capacitor web app, registers the survey plugin, blocks screenshots of the window, and
 * passes back presses and new launch intents to JavaScript hooks on the page.
 */
package com.gardedex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins have to be registered before super.onCreate builds the bridge.
    registerPlugin(SurveyPlugin.class);
    super.onCreate(savedInstanceState);
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (getBridge() == null) return;
        // Let the web app handle back first; if it doesn't, send the task to the background.
        getBridge().getWebView().evaluateJavascript("Boolean(window.MDTBack && window.MDTBack())", value -> {
          // The result arrives JSON-encoded, so only a literal true from the hook keeps the app in
          // front.
          if (!"true".equals(value)) MainActivity.this.moveTaskToBack(true);
        });
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // This replaces the stored intent, so later getIntent calls see this launch rather than the
    // first.
    setIntent(intent);
    if (getBridge() != null) getBridge().getWebView().evaluateJavascript("window.SetboxShortcuts && window.SetboxShortcuts.consume()", null);
  }
}
