/*
 * Records one spoken turn from the microphone, sends it for transcription and reads text aloud
 * with the platform text-to-speech engine, reporting progress through the plugin's voiceEvent.
 * Each listen turn runs on its own thread and is tied to a generation number. stop and every new
 * listen bump that number, which ends an older turn and resolves it as cancelled. speak and the
 * utterance callbacks change tts, ready and speaking through main-thread posts. Each path that
 * settles the pending speak call clears speaking first, so that call is settled at most once.
 */
package com.gardedex.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class SurveyVoice {
  private final SurveyPlugin plugin;
  private final Handler main = new Handler(Looper.getMainLooper());
  private TextToSpeech tts;
  private boolean ready = false;
  /**
   * The pending speak call; once cleared, later callbacks for it do nothing.
   */
  private PluginCall speaking;
  /**
   * Volatile so that stop, running on another thread, can reach the recorder of the current turn.
   */
  private volatile AudioRecord microphone;
  /**
   * Turn counter; a listen thread keeps working only while the value it captured still matches.
   */
  private volatile int generation = 0;

  SurveyVoice(SurveyPlugin owner) { plugin = owner; }

  private void event(String type, double level) { plugin.voiceEvent(type, level); }

  void listen(PluginCall call) {
    if (SurveyRecorder.running) {
      call.reject("请先停止量房录音，再与助理交流");
      return;
    }
    int current = ++generation;
    new Thread(() -> {
      AudioRecord recorder = null;
      try {
        int rate = 16000;
        // 6400 bytes is 0.2 s of 16 kHz 16-bit mono audio; it is used when the platform minimum is
        // smaller.
        int buffer = Math.max(6400,
          AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
          throw new IOException("麦克风不可用");
        }
        microphone = recorder;
        recorder.startRecording();
        event("listening", 0);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 3200 bytes is 100 ms per read, and the loop caps a turn at 640000 bytes, which is 20
        // seconds.
        byte[] chunk = new byte[3200];
        long started = SystemClock.elapsedRealtime();
        long silence = 0;
        boolean heard = false;
        while (current == generation && pcm.size() < 640000) {
          int read = recorder.read(chunk, 0, chunk.length);
          if (read <= 0) throw new IOException("麦克风读取失败");
          pcm.write(chunk, 0, read);
          double power = 0;
          for (int i = 0; i + 1 < read; i += 2) {
            // Rebuilds each little-endian 16-bit sample, and the short cast restores its sign; for
            // example, bytes FF FF give -1.
            int sample = (short) (chunk[i] & 255 | chunk[i + 1] << 8);
            power += sample * (double) sample;
          }
          // A full 3200-byte read averages over 1600 samples, and the meter divides by 3500, so
          // any level at or above 3500 shows as 1.
          double rms = Math.sqrt(power / Math.max(1, read / 2));
          event("listening", Math.min(1, rms / 3500));
          // A quiet chunk adds its byte count to silence, and any chunk above 420 resets it.
          if (rms > 420) { heard = true; silence = 0; } else { silence += read; }
          // silence > 35200 means just over 1.1 s of quiet after speech, and pcm.size() > 24000
          // needs at least 0.75 s recorded in total.
          long elapsed = SystemClock.elapsedRealtime() - started;
          // End the turn after a pause following speech, or when nothing is heard for 8 seconds.
          if ((heard && silence > 35200 && pcm.size() > 24000) || (!heard && elapsed > 8000)) break;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        // A cancelled turn leaves microphone alone, because a newer turn may already have set its
        // own recorder there.
        if (current != generation) { call.resolve(new JSObject().put("cancelled", true)); return; }
        microphone = null;
        if (!heard) { call.resolve(new JSObject().put("noSpeech", true)); return; }
        byte[] data = pcm.toByteArray();
        // 16 kHz mono 16-bit PCM wrapped in a WAV header
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus its first 8 bytes; for example, 32000 bytes of
        // audio give 32036.
        writeLittleEndian(wav, 36 + data.length, 4);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(wav, 16, 4);
        // Format tag 1 means PCM, followed by a channel count of 1.
        writeLittleEndian(wav, 1, 2);
        writeLittleEndian(wav, 1, 2);
        writeLittleEndian(wav, rate, 4);
        // A byte rate of 32000 per second and a block align of 2 follow from one 2-byte sample per
        // frame.
        writeLittleEndian(wav, rate * 2, 4);
        writeLittleEndian(wav, 2, 2);
        writeLittleEndian(wav, 16, 2);
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(wav, data.length, 4);
        wav.write(data);
        event("recognizing", 0);
        JSONObject body = new JSONObject().put("audio",
          Base64.encodeToString(wav.toByteArray(), Base64.NO_WRAP));
        // This request blocks the turn's thread; a stop during it still yields cancelled instead
        // of the transcript.
        JSONObject result = new SurveyCloud(plugin.getContext())
          .request("/v2/voice/transcribe", "POST", body);
        if (current == generation) {
          call.resolve(new JSObject().put("text", result.getString("transcript")));
        } else {
          call.resolve(new JSObject().put("cancelled", true));
        }
      } catch (Exception error) {
        // After a stop, a failed read or request is reported as a cancellation, not an error.
        if (current != generation) {
          call.resolve(new JSObject().put("cancelled", true));
        } else {
          call.reject(error.getMessage());
        }
      } finally {
        // recorder is non-null here only when an exception left the loop before the normal stop
        // and release.
        if (recorder != null) {
          try { recorder.stop(); } catch (Exception ignored) {}
          recorder.release();
        }
        // Only the current turn clears microphone, so an older thread that finishes late cannot
        // drop a newer turn's recorder.
        if (current == generation) microphone = null;
      }
    }, "SetboxVoiceTurn").start();
  }

  private static void writeLittleEndian(OutputStream out, long value, int bytes)
    throws IOException {
    // Writes the low byte first; for example, 16000 with 4 bytes gives 80 3E 00 00.
    for (int i = 0; i < bytes; i++) out.write((int) ((value >> (i * 8)) & 255));
  }

  void speak(PluginCall call) {
    main.post(() -> {
      // Any earlier speak call is settled as cancelled before this one becomes pending.
      stop();
      speaking = call;
      if (tts == null) {
        tts = new TextToSpeech(plugin.getContext(), status -> main.post(() -> {
          ready = status == TextToSpeech.SUCCESS;
          // A failed engine is dropped, so the next call creates a new one.
          if (!ready) { if (tts != null) tts.shutdown(); tts = null; fail("手机语音朗读服务不可用"); return; }
          utter(call);
        }));
      } else if (ready) {
        utter(call);
      } else {
        // Reached while the engine is still initialising.
        fail("语音朗读正在初始化，请稍后重试");
      }
    });
  }

  private void utter(PluginCall call) {
    // Skips the call if stop or a newer speak replaced it while the engine was initialising.
    if (speaking != call) return;
    int support = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
    if (support == TextToSpeech.LANG_MISSING_DATA || support == TextToSpeech.LANG_NOT_SUPPORTED) {
      fail("请先在手机语音朗读设置中下载中文语音");
      return;
    }
    // Clamps the pitch to the range 0.8 to 1.3, with a default of 1.05; for example, 1.5 becomes
    // 1.3.
    tts.setPitch((float) Math.max(0.8, Math.min(1.3, call.getDouble("pitch", 1.05))));
    tts.setSpeechRate(0.98f);
    // A fresh id per utterance lets the listener ignore callbacks for utterances that a later
    // QUEUE_FLUSH dropped.
    String id = UUID.randomUUID().toString();
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String utterance) { if (id.equals(utterance)) event("speaking", 0); }
      @Override public void onDone(String utterance) {
        main.post(() -> {
          if (id.equals(utterance) && speaking == call) { speaking = null; call.resolve(); }
        });
      }
      @Override public void onError(String utterance) {
        main.post(() -> { if (id.equals(utterance) && speaking == call) fail("语音播放失败"); });
      }
    });
    if (tts.speak(call.getString("text", ""), TextToSpeech.QUEUE_FLUSH, null, id)
      == TextToSpeech.ERROR) fail("语音播放失败");
  }

  /**
   * Rejects the pending speak call, if there is one, and does nothing otherwise.
   */
  private void fail(String message) {
    PluginCall call = speaking;
    if (call == null) return;
    speaking = null;
    call.reject(message);
  }

  void stop() {
    // Bumping generation ends any running listen loop, and the shared recorder is stopped from
    // this thread as well.
    generation++;
    AudioRecord recorder = microphone;
    if (recorder != null) {
      try { recorder.stop(); } catch (Exception ignored) {}
    }
    if (tts != null) tts.stop();
    PluginCall call = speaking;
    if (call != null) {
      speaking = null;
      call.resolve(new JSObject().put("cancelled", true));
    }
  }

  /**
   * Also shuts the engine down and clears ready, so the next speak creates a new engine.
   */
  void destroy() {
    stop();
    if (tts != null) {
      tts.shutdown();
      tts = null;
      ready = false;
    }
  }
}
