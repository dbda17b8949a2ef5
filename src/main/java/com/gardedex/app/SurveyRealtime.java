package com.gardedex.app;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * One live voice session with the survey cloud at a time: the cloud opens it over
 * /v2/realtime/session, audio and events then travel over its WebSocket. While capturing it holds
 * the microphone; reply audio is boosted with PcmGain and played back.
 */
final class SurveyRealtime {
  private static final int RATE = 16000;
  private final SurveyPlugin plugin;
  // Reply audio is written on its own thread, so a slow AudioTrack never stalls the socket.
  private final ExecutorService playback = Executors.newSingleThreadExecutor();
  private volatile WebSocketClient socket;
  private volatile AudioRecord microphone;
  private volatile AudioTrack speaker;
  private Thread streaming;

  SurveyRealtime(SurveyPlugin owner) { plugin = owner; }

  boolean running() {
    WebSocketClient current = socket;
    return current != null && current.isOpen();
  }

  /**
   * Asks the cloud for a session with the call's options, connects to the URL it answers and
   * resolves with the session id once the socket is open.
   */
  void start(PluginCall call) {
    if (SurveyRecorder.running) { call.reject("请先停止量房录音，再与助理交流"); return; }
    stop();
    new Thread(() -> {
      try {
        JSONObject options = new JSONObject(call.getData().toString());
        options.remove("realtime");
        JSONObject session = new SurveyCloud(plugin.getContext()).request("/v2/realtime/session", "POST", options);
        URI uri = new URI(session.getString("url"));
        // The session socket carries audio, so only wss is accepted, as for the cloud's https.
        if (!"wss".equals(uri.getScheme())) throw new IOException("助理语音服务地址无效");
        WebSocketClient client = new WebSocketClient(uri, Collections.singletonMap("Authorization", "Bearer " + session.getString("token"))) {
          @Override public void onOpen(ServerHandshake handshake) { }
          @Override public void onMessage(String message) { received(message); }
          @Override public void onClose(int code, String reason, boolean remote) { closed(this, reason); }
          @Override public void onError(Exception error) { }
        };
        client.setSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        if (!client.connectBlocking(30, TimeUnit.SECONDS)) throw new IOException("助理语音连接失败");
        socket = client;
        call.resolve(new JSObject().put("session", session.optString("id")));
      } catch (Exception error) {
        call.reject(error.getMessage());
      }
    }, "SetboxRealtime").start();
  }

  /**
   * Streams 100 ms microphone chunks into the session until submit or stop.
   */
  synchronized void capture(PluginCall call) {
    if (!running()) { call.reject("助理语音未连接"); return; }
    if (SurveyRecorder.running) { call.reject("请先停止量房录音，再与助理交流"); return; }
    if (microphone != null) { call.resolve(); return; }
    int buffer = Math.max(6400, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) { recorder.release(); call.reject("麦克风不可用"); return; }
    recorder.startRecording();
    microphone = recorder;
    streaming = new Thread(() -> {
      byte[] chunk = new byte[3200];
      try {
        while (microphone == recorder) {
          int read = recorder.read(chunk, 0, chunk.length);
          if (read < 0) throw new IOException("麦克风读取失败");
          if (read > 0) send(new JSONObject().put("type", "input_audio.append")
            .put("audio", Base64.encodeToString(chunk, 0, read, Base64.NO_WRAP)));
        }
      } catch (Exception error) {
        if (microphone == recorder) event(new JSONObject(Collections.singletonMap("type", "error")), error.getMessage());
      }
    }, "SetboxRealtimeMic");
    streaming.start();
    call.resolve();
  }

  /**
   * Ends the captured turn and asks the cloud for its reply.
   */
  void submit(PluginCall call) {
    endCapture();
    try {
      send(new JSONObject().put("type", "input_audio.commit"));
      call.resolve();
    } catch (Exception error) {
      call.reject(error.getMessage());
    }
  }

  /**
   * Passes the page's event on to the session unchanged.
   */
  void send(PluginCall call) {
    try {
      JSONObject event = call.getObject("event");
      if (event == null) throw new IOException("缺少事件");
      send(event);
      call.resolve();
    } catch (Exception error) {
      call.reject(error.getMessage());
    }
  }

  void stop() {
    endCapture();
    AudioTrack track = speaker;
    speaker = null;
    if (track != null) {
      try { track.stop(); } catch (Exception ignored) {}
      track.release();
    }
    WebSocketClient current = socket;
    socket = null;
    if (current != null) current.close();
  }

  void destroy() {
    stop();
    playback.shutdownNow();
  }

  private synchronized void endCapture() {
    AudioRecord recorder = microphone;
    microphone = null;
    if (recorder == null) return;
    try { recorder.stop(); } catch (Exception ignored) {}
    try { streaming.join(2000); } catch (InterruptedException ignored) {}
    recorder.release();
  }

  private void send(JSONObject event) throws IOException {
    WebSocketClient current = socket;
    if (current == null || !current.isOpen()) throw new IOException("助理语音未连接");
    current.send(event.toString());
  }

  // Every cloud event reaches the page; one carrying reply audio is also played.
  private void received(String message) {
    try {
      JSONObject event = new JSONObject(message);
      String audio = event.optString("audio");
      if ("response.audio".equals(event.optString("type")) && !audio.isEmpty()) {
        byte[] pcm = Base64.decode(audio, Base64.DEFAULT);
        PcmGain.apply(pcm);
        playback.execute(() -> play(pcm));
      }
      plugin.realtimeEvent(event);
    } catch (Exception ignored) { }
  }

  private void play(byte[] pcm) {
    AudioTrack track = speaker;
    if (track == null) {
      int size = Math.max(pcm.length, AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
      track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
      track.play();
      speaker = track;
    }
    track.write(pcm, 0, pcm.length);
  }

  // Only the open session reports its close; a stop or a replaced session stays quiet.
  private void closed(WebSocketClient client, String reason) {
    if (socket != client) return;
    stop();
    event(new JSONObject(Collections.singletonMap("type", "session.closed")), reason);
  }

  private void event(JSONObject event, String message) {
    try { plugin.realtimeEvent(event.put("message", message == null ? "" : message)); } catch (Exception ignored) { }
  }
}
