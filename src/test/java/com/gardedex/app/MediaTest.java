/*
 * Robolectric tests that drive the app's native media methods the way the web page would, through
 * Page and the SurveyNative bridge. They cover camera capture, gallery and multi-picks answered
 * with fake activity results, photo import and the camera-roll listing, the recorder service
 * writing a WAV file, duration rounding, dictation through a shadow speech recognizer, and the
 * voice assistant against the cloud stub and a shadow text-to-speech engine. Before each test,
 * TestMedia is registered as the "media" provider, the activity is started, the archive is loaded
 * and microphone and image permissions are granted. After each test, the static fake microphone is
 * removed.
 */
package com.gardedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.gardedex.stubs.SurveyCloudStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Camera and import, recording, dictation and the voice assistant. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class MediaTest {
    private Page page;
    // The data root that load() returns; relative paths in replies, such as capture's path,
    // resolve against it.
    private File root;

    @Before public void start() throws Exception {
        Robolectric.setupContentProvider(TestMedia.class, "media");
        page = Page.start();
        root = page.load();
        // Grants microphone and image-reading permissions, so the recording, listing and import
        // calls below see both as already granted.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
    }

    // ShadowAudioRecord keeps its source statically, so without this one test's tone would feed
    // the next test's recordings.
    @After public void stop() { ShadowAudioRecord.clearSource(); }

    /** A tone for the first reads, then silence; each read takes as long as its audio would. */
    private static void microphone(int loudReads, boolean realTime) {
        // The counter lives in a one-element array so the lambda can change it; every source the
        // provider makes shares it, so loudReads counts reads across all recordings since this
        // call.
        int[] reads = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // At 16,000 two-byte samples a second, 32 bytes make one millisecond, so a
                // 3200-byte read sleeps 100 ms.
                if (realTime) try { Thread.sleep(size / 32); } catch (InterruptedException ignored) { }
                boolean loud = reads[0]++ < loudReads;
                // The index i counts bytes, so i/2 is the sample number and sin(i·π·440/16000) is
                // a 440 Hz wave at 16 kHz. Samples are written little-endian, low byte first. The
                // phase restarts at each read, and an odd last byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2) { short value = loud ? (short) (6000 * Math.sin(i * Math.PI * 440 / 16000)) : 0; data[offset + i] = (byte) value; data[offset + i + 1] = (byte) (value >> 8); }
                // Each read reports the whole request as filled.
                return size;
            }
        });
    }

    private File photo(String name) throws Exception {
        File file = new File(page.activity.getCacheDir(), name);
        // The four bytes begin with the JPEG start marker FF D8; importPhoto's size of 4 below is
        // this length.
        Files.write(file.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraAndImportsBringPhotosIntoTheClientFolder() throws Exception {
        // post returns at once; capture's reply only comes after the camera activity is answered
        // below.
        String capture = page.post("capture", new JSONObject().put("client", "c1"));
        File pending = new File(root, "pending-camera.json");
        // Waits up to 500 × 10 ms for pending-camera.json, whose pendingPath names where the
        // capture is expected. The test then writes three bytes there as the camera's output.
        for (int wait = 0; wait < 500 && !pending.isFile(); wait++) Thread.sleep(10);
        String path = new JSONObject(new String(Files.readAllBytes(pending.toPath()))).getString("pendingPath");
        Files.write(new File(root, path).toPath(), new byte[] {1, 2, 3});
        // The answer has no data intent, yet the reply must still give the pending path.
        page.answer(Activity.RESULT_OK, null);
        assertEquals(path, Page.reply(capture).getJSONObject("data").getString("path"));

        String pick = page.post("pick", new JSONObject().put("client", "c1").put("kind", "gallery"));
        // A gallery pick answers with a single data URI.
        page.answer(Activity.RESULT_OK, new Intent().setData(TestMedia.add(photo("a.jpg"))));
        assertTrue(Page.reply(pick).getJSONObject("data").getString("path").endsWith(".jpg"));

        String many = page.post("pickMany", new JSONObject().put("client", "c1"));
        // Two items go in through ClipData; the reply keeps their order, so index 1 is c.png,
        // whose type TestMedia reports as image/png.
        ClipData clip = ClipData.newRawUri("", TestMedia.add(photo("b.jpg")));
        clip.addItem(new ClipData.Item(TestMedia.add(photo("c.png"))));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        page.answer(Activity.RESULT_OK, chosen);
        JSONArray assets = Page.reply(many).getJSONObject("data").getJSONArray("assets");
        assertEquals("c.png", assets.getJSONObject(1).getString("name"));
        assertEquals("image/png", assets.getJSONObject(1).getString("mime"));

        JSONObject imported = page.call("importPhoto", new JSONObject().put("client", "c1").put("uri", TestMedia.add(photo("d.jpg")).toString()));
        assertEquals(4, imported.getInt("size"));
        assertTrue(page.fail("importPhoto", new JSONObject().put("client", "c1").put("uri", "file:///etc/passwd")).contains("无效照片来源"));
        // The five assets are the capture, the gallery pick, the two multi-picked photos and the
        // imported photo.
        assertEquals(5, page.call("inventory", new JSONObject().put("client", "c1")).getJSONArray("assets").length());
        // cameraPhotos builds a thumbnail, so this photo is a real decodable 320×240 JPEG; native
        // graphics mode lets Android decode it.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        File real = new File(page.activity.getCacheDir(), "e.jpg");
        ImageIO.write(image, "jpg", real);
        // Clearing leaves e.jpg as the only listed file, under id 1.
        TestMedia.files.clear();
        TestMedia.add(real);
        JSONObject camera = page.call("cameraPhotos", null).getJSONArray("photos").getJSONObject(0);
        assertEquals("e.jpg", camera.getString("name"));
        assertFalse(camera.getString("thumb").isEmpty());
    }

    @Test
    public void theRecorderServiceWritesA16kHzWav() throws Exception {
        // 1000 loud reads in real time keep the tone going for the whole recording, and each read
        // lasts as long as its audio would.
        microphone(1000, true);
        String path = page.call("record", new JSONObject().put("client", "c1")).getString("path");
        // Robolectric records the start request but does not run the service, so the test builds
        // SurveyRecorder from that intent: create, then startCommand with flags 0 and start id 1.
        Intent started = shadowOf(page.activity.getApplication()).getNextStartedService();
        ServiceController<SurveyRecorder> service = Robolectric.buildService(SurveyRecorder.class, started).create().startCommand(0, 1);
        assertTrue(page.call("recordStatus", null).getBoolean("running"));
        // 400 ms at 32 bytes a millisecond is about 12,800 bytes of audio, well above the 6400
        // asserted below.
        Thread.sleep(400);
        // A stop action reaches the running service.
        service.withIntent(new Intent(started).setAction("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        page.call("stopRecord", null);
        // The page's stopRecord must also have asked the system to stop SurveyRecorder.
        assertEquals(SurveyRecorder.class.getName(), shadowOf(page.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The service's lifecycle is ended before the status and the file are checked.
        service.destroy();
        assertFalse(page.call("recordStatus", null).getBoolean("running"));
        try (RandomAccessFile wav = new RandomAccessFile(new File(root, path), "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            assertEquals("RIFF", new String(header, 0, 4));
            // Bytes 24–27 hold the sample rate, little-endian; the low two bytes are enough for
            // 16000.
            assertEquals(16000, header[24] & 255 | (header[25] & 255) << 8);
            // Bytes 40–43 give the data size, which must equal the file length minus the 44-byte
            // header. Three bytes are read, enough for sizes under 16 MiB.
            assertEquals(wav.length() - 44, header[40] & 255 | (header[41] & 255) << 8 | (header[42] & 255) << 16);
            assertTrue(wav.length() > 6400);
        }
        // A SHA-256 digest written as hex is 64 characters.
        assertEquals(64, page.call("audioInfo", new JSONObject().put("path", path)).getString("sha256").length());
    }

    @Test
    public void recordingSecondsRoundUpForAudioInfoAndDownForDrafts() throws Exception {
        File voice = new File(root, "voice/assets");
        voice.mkdirs();
        // 100044 bytes is a 44-byte header and 100000 bytes of audio: 100000 / 32000 = 3.125 s.
        // audioInfo rounds this up to 4, and the draft list rounds it down to 3.
        Files.write(new File(voice, "long.wav").toPath(), new byte[100044]);
        // 3244 bytes leaves 3200 bytes of audio, which is 0.1 s. audioInfo reports 1 second, and
        // only the long file appears among the drafts.
        Files.write(new File(voice, "short.wav").toPath(), new byte[3244]);
        JSONArray drafts = page.call("voiceDrafts", null).getJSONArray("items");
        assertEquals(1, drafts.length());
        assertEquals(3, drafts.getJSONObject(0).getInt("seconds"));
        assertEquals(4, page.call("audioInfo", new JSONObject().put("path", "voice/assets/long.wav")).getInt("seconds"));
        assertEquals(1, page.call("audioInfo", new JSONObject().put("path", "voice/assets/short.wav")).getInt("seconds"));
        // One byte fewer makes audioInfo fail with 录音为空; 3244 bytes is accepted and 3243 refused.
        Files.write(new File(voice, "short.wav").toPath(), new byte[3243]);
        assertTrue(page.fail("audioInfo", new JSONObject().put("path", "voice/assets/short.wav")).contains("录音为空"));
    }

    @Test
    public void dictationHandsOnPartialAndFinalText() throws Exception {
        // Registers a recognition service with the RecognitionService interface filter, so the
        // package manager finds a speech recognizer.
        ComponentName engine = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(page.activity.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(page.activity.getPackageManager()).addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The listener is registered before dictation starts, so partial-result events come back
        // under its callback id.
        String partial = page.listen("partial");
        String dictate = page.post("dictate", new JSONObject().put("language", "zh-CN"));
        // Polls for up to about 5 s for a recognizer to exist, idling the main looper between
        // checks.
        for (int wait = 0; wait < 500 && ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null; wait++) { Page.idle(); Thread.sleep(10); }
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        // Both candidates are handed over; both replies below carry only the first, 客厅.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("客厅", "课厅")));
        recognizer.triggerOnPartialResults(results);
        recognizer.triggerOnResults(results);
        assertEquals("客厅", Page.reply(dictate).getJSONObject("data").getString("text"));
        assertEquals("客厅", Page.reply(partial).getJSONObject("data").getString("text"));
    }

    @Test
    public void theVoiceAssistantTranscribesATurnAndSpeaks() throws Exception {
        // The cloud stub is needed only for sign-up and voiceListen. It is stopped in finally, so
        // its ports are freed even when an assertion fails.
        SurveyCloudStub cloud = SurveyCloudStub.start();
        try {
            page.register("ann");
            // Ten loud reads with no delay, so the audio is produced at once.
            microphone(10, false);
            // The stub's transcript text starts with "录音 " followed by the seconds and the
            // loudness measured from the audio.
            assertTrue(page.call("voiceListen", null).getString("text").startsWith("录音 "));
        } finally {
            cloud.stop();
        }
        // Makes the shadow engine report Simplified Chinese as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        String speak = page.post("voiceSpeak", new JSONObject().put("text", "好的"));
        for (int wait = 0; wait < 500 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; wait++) { Page.idle(); Thread.sleep(10); }
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test fires onInit with SUCCESS itself; the reply to voiceSpeak is read only after
        // that.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(Page.reply(speak).getBoolean("success"));
        assertEquals("好的", tts.getLastSpokenText());
        page.call("voiceStop", null);
    }
}
