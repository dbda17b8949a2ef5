/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a WAV file at the path given in the
 * start intent, running as a foreground service with an ongoing notification. onStartCommand sets
 * up the notification and AudioRecord, then hands off to a worker thread that appends samples
 * after a 44-byte header and rewrites that header as the file grows. The static running flag links
 * the service, the worker and onDestroy: clearing it ends the loop. A start with action "STOP"
 * only calls stopSelf, and onDestroy then halts and releases the recorder.
 */
package com.gardedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SurveyRecorder extends Service {
    /**
     * Shared with the worker loop and read by SurveySyncJob. Clearing it ends the loop, and while
     * it is set a new start request, other than a stop, returns at once.
     */
    public static volatile boolean running = false;
    /**
     * Holds the message of the last setup or worker failure; each accepted start request resets it
     * to empty.
     */
    public static volatile String error = "";
    private AudioRecord recorder; private Thread worker;
    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A STOP request passes this check even when nothing is running, and it clears error like
        // any other accepted request.
        if (running && !"STOP".equals(intent.getAction())) return START_NOT_STICKY; error = "";
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("survey-recording", "量房录音", NotificationManager.IMPORTANCE_LOW));
            Intent stopIntent = new Intent(this, SurveyRecorder.class).setAction("STOP");
            // STOP is handled before startForeground and recorder setup; stopSelf leads to
            // onDestroy, which clears running and stops the worker.
            if ("STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
            PendingIntent open = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "survey-recording") : new Notification.Builder(this))
                .setContentTitle("量房录音正在进行").setContentText("点击返回 APP 停止录音 · 原始音频本地保存")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentIntent(open).setOngoing(true).build();
            // The service is promoted to the foreground before the microphone is opened; a setup
            // failure after this falls to the outer catch, which records error and stops the
            // service.
            startForeground(412, notification);
            // The buffer is never below 8192 bytes, which is 4096 samples or 0.256 s at 32,000
            // bytes per second.
            int buffer = Math.max(8192, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("麦克风不可用");
            // running is set only after recording has started, so the worker's first loop check
            // sees true.
            recorder.startRecording(); running = true; String path = intent.getStringExtra("path");
            worker = new Thread(() -> {
                try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
                    // setLength(44) cuts off any earlier file contents, and the header written
                    // with a data size of 0 makes the file a valid empty WAV before any audio
                    // arrives.
                    long data = 0, flushed = 0; byte[] b = new byte[buffer]; f.setLength(44); header(f, 0);
                    while (running) {
                        int n = recorder.read(b, 0, b.length);
                        if (n < 0) throw new IOException("录音读取失败 " + n); if (n == 0) continue;
                        // The seek is needed because header() leaves the file pointer at offset
                        // 44, not at the end of the written audio.
                        f.seek(44 + data); f.write(b, 0, n); data += n;
                        // Rewrite the header and sync roughly once per second of audio
                        if (data - flushed > 16000 * 2L) { header(f, data); f.getFD().sync(); flushed = data; }
                    }
                    // Runs after running is cleared, so the header records the final data length,
                    // then the file is synced.
                    header(f, data); f.getFD().sync();
                } catch (Exception e) { error = e.getMessage(); } finally { running = false; stopSelf(); }
            }, "SurveyPCM"); worker.start();
        } catch (Exception e) { error = e.getMessage(); running = false; stopSelf(); }
        return START_NOT_STICKY;
    }
    /**
     * Writes the low n bytes of v, least significant first; for v = 16000 (0x3E80) and n = 4 it
     * writes 0x80, 0x3E, 0x00, 0x00.
     */
    private void writeLittleEndian(RandomAccessFile f, long v, int n) throws IOException { for (int i = 0; i < n; i++) f.write((int) (v >> (8 * i))); }
    // 44-byte WAV header for 16 kHz mono 16-bit PCM
    private void header(RandomAccessFile f, long data) throws IOException { f.seek(0); f.writeBytes("RIFF"); writeLittleEndian(f, 36 + data, 4); f.writeBytes("WAVEfmt "); writeLittleEndian(f, 16, 4); writeLittleEndian(f, 1, 2); writeLittleEndian(f, 1, 2); writeLittleEndian(f, 16000, 4); writeLittleEndian(f, 32000, 4); writeLittleEndian(f, 2, 2); writeLittleEndian(f, 16, 2); f.writeBytes("data"); writeLittleEndian(f, data, 4); }
    /**
     * running is cleared first so the loop exits, and the join gives the worker up to 2500 ms to
     * write its final header before the recorder is released; the thread check avoids a thread
     * joining itself.
     */
    @Override public void onDestroy() { running = false; if (recorder != null) { try { recorder.stop(); if (worker != null && worker != Thread.currentThread()) worker.join(2500); } catch (Exception ignored) { } recorder.release(); recorder = null; } stopForeground(true); super.onDestroy(); }
}
