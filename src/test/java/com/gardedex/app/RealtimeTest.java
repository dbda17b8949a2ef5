/*
 * One Robolectric test drives a realtime assistant session through the bridge against the cloud
 * stub. The microphone is a ShadowAudioRecord source that plays a 440 Hz tone in real time. After
 * sign-up, the page registers a realtimeEvent listener. The session is started, captured,
 * submitted, sent a custom event and stopped, and each cloud event is found among that listener's
 * replies by its type.
 */
package com.gardedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.gardedex.stubs.SurveyCloudStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** The realtime assistant through the bridge, the microphone fed through Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class RealtimeTest {
    // Kept in a field so stop() can shut the stub down even when the test fails partway.
    private SurveyCloudStub cloud;

    @After public void stop() throws Exception { if (cloud != null) cloud.stop(); ShadowAudioRecord.clearSource(); }

    /** Waits until the listener has had an event of the type, and returns it. */
    static JSONObject event(String listener, String type) throws Exception {
        // Up to 1000 passes of 20 ms, about 20 seconds plus idling, before giving up.
        for (int wait = 0; wait < 1000; wait++) {
            Page.idle();
            List<JSONObject> replies = Page.replies(listener);
            // Each pass rescans every reply, so an event that arrived earlier still matches; the
            // first reply with the type wins.
            for (JSONObject reply : replies) if (type.equals(reply.getJSONObject("data").optString("type"))) return reply.getJSONObject("data");
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type + " event");
    }

    @Test
    public void aSessionStreamsTheMicrophoneAndHandsEveryCloudEventToThePage() throws Exception {
        cloud = SurveyCloudStub.start();
        // A 440 Hz tone in real time, 100 ms a read.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(size / 32); } catch (InterruptedException ignored) { }
                for (int i = 0; i + 1 < size; i += 2) { short value = (short) (6000 * Math.sin(i * Math.PI * 440 / 16000)); data[offset + i] = (byte) value; data[offset + i + 1] = (byte) (value >> 8); }
                return size;
            }
        });
        Page page = Page.start();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.load();
        page.register("ann");
        String events = page.listen("realtimeEvent");
        // A session id of 36 characters, the length of a UUID's text form.
        assertEquals(36, page.call("realtimeStart", new JSONObject().put("voice", "warm")).getString("session").length());
        event(events, "session.created");
        // The session holds the microphone, so the recorder is refused while it runs.
        assertTrue(page.fail("record", new JSONObject().put("client", "c1")).contains("助理"));

        page.call("realtimeCapture", null);
        // About 500 ms of capture at 32 bytes a millisecond gives around 16,000 bytes, above the
        // 6400 bytes (0.2 s) required below.
        Thread.sleep(500);
        page.call("realtimeSubmit", null);
        JSONObject transcript = event(events, "input_audio.transcript");
        assertTrue(transcript.getInt("bytes") >= 6400);
        // A tone of amplitude 6000 has an RMS level near 6000/√2 ≈ 4243, so the level passes 3000.
        assertTrue(transcript.getLong("level") > 3000);
        assertFalse(event(events, "response.audio").getString("audio").isEmpty());

        page.call("realtimeSend", new JSONObject().put("event", new JSONObject().put("type", "session.update")));
        assertEquals("session.update", event(events, "event.received").getJSONObject("event").getString("type"));
        page.call("realtimeStop", null);
        // Once stopped, submitting fails with 未连接 in its message.
        assertTrue(page.fail("realtimeSubmit", null).contains("未连接"));
    }
}
