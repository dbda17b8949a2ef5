package com.gardedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.gardedex.stubs.SurveyCloudStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Members, cloud backup, cloud AI, PDF export and updates through the bridge, against the survey
 * cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class CloudTest {
    private SurveyCloudStub cloud;
    private Page page;

    @Before public void start() throws Exception {
        cloud = SurveyCloudStub.start();
        page = Page.start();
        page.load();
    }

    @After public void stop() throws Exception { cloud.stop(); }

    // Every member call uses the same password; the legacy string stands for the page's
    // pre-account data passed along with the request.
    private JSONObject member(String route, String account, String legacy) throws Exception {
        return page.call("memberRequest", new JSONObject().put("route", route).put("legacy", legacy)
                .put("body", new JSONObject().put("account", account).put("password", "secret-1")));
    }

    /** A 16 kHz mono WAV of a 440 Hz tone. */
    static byte[] wav(double seconds) throws Exception {
        // The duration sets the sample count at 16000 per second, truncated; wav(2) gives 32000
        // samples.
        int samples = (int) (seconds * 16000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF----WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] {16, 0, 0, 0, 1, 0, 1, 0, (byte) 0x80, 0x3e, 0, 0, 0, 0x7d, 0, 0, 2, 0, 16, 0});
        out.write("data----".getBytes(StandardCharsets.US_ASCII));
        // Each sample is a 16-bit value of amplitude 8000, written low byte first; wav(2)
        // therefore carries 64000 data bytes.
        for (int i = 0; i < samples; i++) { short value = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000)); out.write(value & 255); out.write(value >> 8 & 255); }
        return out.toByteArray();
    }

    private String put(String client, String name, byte[] data) throws Exception {
        return page.call("put", new JSONObject().put("client", client).put("name", name).put("data", Base64.encodeToString(data, Base64.NO_WRAP))).getString("path");
    }

    @Test
    public void membersRegisterClaimTheOldDataSwitchAccountsAndLogOut() throws Exception {
        // The file is stored before any account exists.
        String photo = put("c1", "a.jpg", new byte[] {1, 2, 3});
        JSONObject first = member("/v2/register", "ann", "{\"mdt\":\"before\"}");
        // The registration reply reaches the page without its token.
        assertFalse(first.has("token"));
        assertEquals("before", first.getJSONObject("legacy").getString("mdt"));
        assertTrue(page.call("memberStatus", null).getBoolean("loggedIn"));
        // The first account claims the pre-account files; the next one starts empty.
        assertEquals(photo, page.call("inventory", new JSONObject().put("client", "c1")).getJSONArray("assets").getJSONObject(0).getString("path"));
        JSONObject second = member("/v2/register", "bob", "{\"mdt\":\"ann's\"}");
        // A second account starts with empty legacy data and no files.
        assertEquals(0, second.getJSONObject("legacy").length());
        assertEquals(0, page.call("inventory", new JSONObject().put("client", "c1")).getJSONArray("assets").length());
        // Logging back in as ann returns the legacy value that was passed with the switch to bob.
        assertEquals("ann's", member("/v2/login", "ann", "{}").getJSONObject("legacy").getString("mdt"));
        assertEquals("ann", page.call("memberRequest", new JSONObject().put("route", "/v2/me").put("method", "GET")).getJSONObject("user").getString("account"));
        // A wrong password makes the call fail with the cloud's password-error message.
        assertTrue(page.fail("memberRequest", new JSONObject().put("route", "/v2/login").put("body", new JSONObject().put("account", "ann").put("password", "wrong-1"))).contains("密码错误"));
        page.call("memberRequest", new JSONObject().put("route", "/v2/logout"));
        assertFalse(page.call("memberStatus", null).getBoolean("loggedIn"));
    }

    @Test
    public void cloudSyncRestoresFilesAndTheSyncJobBacksUp() throws Exception {
        page.register("ann");
        String photo = put("c1", "a.jpg", new byte[] {1, 2, 3, 4});
        // A minimal state whose only page points at the stored photo, so sync has exactly one file
        // to upload.
        String state = "{\"schema\":1,\"clients\":[{\"id\":\"c1\",\"pages\":[{\"id\":\"p1\",\"asset\":{\"path\":\"" + photo + "\"}}]}]}";
        page.call("save", new JSONObject().put("json", state));
        assertTrue(page.call("cloudStatus", null).getBoolean("configured"));
        JSONObject synced = page.call("cloudSync", new JSONObject().put("snapshot", "{\"legacy\":{},\"survey\":" + state + "}"));
        // The sync reply lists the files it uploaded by their relative paths.
        assertEquals(photo, synced.getJSONArray("files").getJSONObject(0).getString("path"));
        File file = new File(SurveyAccounts.root(page.activity), photo);
        assertTrue(file.delete());
        page.call("restoreCloud", null);
        // The restore downloads the deleted photo again, with all 4 bytes.
        assertEquals(4, file.length());
        // A file directly in root's assets folder is listed as "assets/..." and restores too.
        File direct = new File(SurveyAccounts.root(page.activity), "assets/b.jpg");
        direct.getParentFile().mkdirs();
        Files.write(direct.toPath(), new byte[] {5, 6});
        page.call("cloudSync", new JSONObject().put("snapshot", "{\"legacy\":{},\"survey\":" + state + "}"));
        assertTrue(direct.delete());
        page.call("restoreCloud", null);
        assertEquals(2, direct.length());

        // Syncing leaves the same two scheduled jobs seen after a save.
        JobScheduler scheduler = (JobScheduler) page.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(2, scheduler.getAllPendingJobs().size());
        long before = page.call("cloudStatus", null).getLong("syncedAt");
        // A short wait makes sure the job's sync time can be later than the recorded one, which is
        // in milliseconds.
        Thread.sleep(5);
        SurveySyncJob job = Robolectric.setupService(SurveySyncJob.class);
        // The job is started by hand; it finishes on its own thread, so the loop polls for up to
        // 2000 × 10 ms, about 20 seconds.
        job.onStartJob(new JobParameters(null, null, 15501, null, null, null, 0, false, false, false, null, null, null));
        for (int wait = 0; wait < 2000 && !shadowOf(job).getIsJobFinished(); wait++) Thread.sleep(10);
        // A successful run asks for no reschedule and moves the recorded sync time forward.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(page.call("cloudStatus", null).getLong("syncedAt") > before);
    }

    @Test
    public void aStaleRevisionIsRefused() throws Exception {
        page.register("ann");
        String snapshot = "{\"legacy\":{},\"survey\":{\"schema\":1,\"clients\":[]}}";
        page.call("cloudSync", new JSONObject().put("snapshot", snapshot));
        // A stale stored revision makes the next sync fail with the message about changes from
        // other devices.
        page.activity.getSharedPreferences(SurveyAccounts.cloudPrefs(page.activity), Context.MODE_PRIVATE).edit().putString("revision", "\"old\"").commit();
        assertTrue(page.fail("cloudSync", new JSONObject().put("snapshot", snapshot)).contains("其他设备"));
    }

    @Test
    public void cloudAiTranscribesSummarizesAndRecognizesForCredit() throws Exception {
        String user = page.register("ann");
        // Five credits are granted so that each charge below can be counted.
        cloud.grant(user, 5);
        File note = new File(SurveyAccounts.root(page.activity), "voice/assets/" + java.util.UUID.randomUUID() + ".wav");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), wav(2));
        assertTrue(page.call("voiceNote", new JSONObject().put("path", "voice/assets/" + note.getName())).getString("transcript").startsWith("录音 2.0 秒"));

        String recording = put("c1", "r.wav", wav(1));
        JSONObject analyzed = page.call("analyzeCloudAudio", new JSONObject().put("path", recording).put("customer", "王").put("room", "客厅"));
        assertTrue(analyzed.getBoolean("complete"));
        // The summary is prefixed with the customer and room given in the call.
        assertTrue(analyzed.getString("summary").startsWith("王 · 客厅：录音 1.0 秒"));
        // The voice note and the analysis together leave 4 of the 5 credits.
        assertEquals(4, cloud.credits(user));
        assertTrue(page.call("summarizeCloud", new JSONObject().put("path", recording).put("transcript", "量了三面墙")).getString("summary").contains("量了三面墙"));

        // The plan operation is registered first; recognizePlan then names it by its id.
        page.call("memberRequest", new JSONObject().put("route", "/v2/operations").put("body", new JSONObject().put("id", "plan-1").put("kind", "plan")));
        JSONObject plan = page.call("recognizePlan", new JSONObject().put("operation", "plan-1").put("body", new JSONObject().put("image", Base64.encodeToString(new byte[10], Base64.NO_WRAP))));
        assertEquals(10, plan.getInt("imageBytes"));
        // After the summary and the plan recognition, 2 credits remain.
        assertEquals(2, cloud.credits(user));

        JSONObject local = page.call("analyzeAudio", new JSONObject().put("path", recording).put("endpoint", "https://localhost:18443/analyze").put("room", "厨房"));
        assertEquals("transcribe_summarize", local.getString("mode"));
        assertEquals("厨房", local.getString("room"));
    }

    @Test
    public void aChangedRecordingIsRefusedBeforeAnyCharge() throws Exception {
        String user = page.register("ann");
        cloud.grant(user, 3);
        String recording = put("c1", "r.wav", wav(1));
        JSONObject info = page.call("audioInfo", new JSONObject().put("path", recording));
        // Appending 64000 bytes (two more seconds at 16-bit, 16 kHz mono) changes both the hash
        // and the length confirmed earlier.
        try (FileOutputStream out = new FileOutputStream(new File(SurveyAccounts.root(page.activity), recording), true)) { out.write(new byte[64000]); }
        assertTrue(page.fail("analyzeCloudAudio", new JSONObject().put("path", recording).put("confirmedSha256", info.getString("sha256"))
                .put("confirmedSeconds", info.getLong("seconds"))).contains("已变化"));
        // The refusal comes before any charge, so all 3 credits remain.
        assertEquals(3, cloud.credits(user));
    }

    @Test
    public void exportPdfChargesSavesUploadsAndSharesAndRefundsAFailedStep() throws Exception {
        String user = page.register("ann");
        // With no credits the export fails before anything is saved.
        assertTrue(page.fail("exportPdf", new JSONObject().put("client", "c1").put("data", Base64.encodeToString("%PDF-1.4".getBytes(), 0))).contains("积分不足"));
        cloud.grant(user, 2);
        JSONObject pdf = page.call("exportPdf", new JSONObject().put("client", "c1").put("name", "方案.pdf").put("data", Base64.encodeToString("%PDF-1.4 x".getBytes(), 0)));
        assertTrue(pdf.getJSONObject("asset").getString("path").endsWith("-方案.pdf"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page.activity).getNextStartedActivity().getAction());
        // One of the two credits pays for the saved, uploaded and shared PDF.
        assertEquals(1, cloud.credits(user));
        // A step that fails after the charge gives the credit back.
        page.fail("exportPdf", new JSONObject().put("client", "../c1").put("data", Base64.encodeToString("%PDF-1.4 x".getBytes(), 0)));
        // The invalid client path fails after the charge, and the refund leaves the balance at 1.
        assertEquals(1, cloud.credits(user));
    }

    @Test
    public void updatesAreCheckedBadDownloadsRefusedAndTheApkHandedToTheInstaller() throws Exception {
        byte[] apk = "not really an apk".getBytes();
        StringBuilder sha = new StringBuilder();
        // The expected digest is written as lowercase hex, two digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 255));
        Files.write(new File(cloud.updates, "156.apk").toPath(), apk);
        // The declared size is one byte short, so the first download must fail the size check.
        JSONObject latest = new JSONObject().put("versionCode", 156).put("size", apk.length - 1).put("sha256", sha.toString());
        Files.write(new File(cloud.updates, "latest.json").toPath(), latest.toString().getBytes());
        JSONObject check = page.call("checkUpdate", null);
        assertTrue(check.getBoolean("available"));
        // The installed build reports version 155, so the published 156 counts as an update.
        assertEquals(155, check.getInt("currentCode"));
        assertTrue(page.fail("downloadUpdate", null).contains("大小不符"));
        // With the right size but reversed hex, the download fails the hash check instead.
        Files.write(new File(cloud.updates, "latest.json").toPath(), latest.put("size", apk.length).put("sha256", sha.reverse().toString()).toString().getBytes());
        assertTrue(page.fail("downloadUpdate", null).contains("校验失败"));
        File updates = new File(page.activity.getCacheDir(), "updates");
        // A failed download leaves no partial file behind.
        assertFalse(new File(updates, "update.part.apk").exists());
        assertTrue(page.fail("installUpdate", null).contains("请先下载"));

        // A verified download is simulated by placing the APK where installUpdate looks, and
        // installs are allowed in the package manager.
        Files.write(new File(updates, "update.apk").toPath(), apk);
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.call("installUpdate", null);
        // The installer intent is started from the application context, so it is read from the
        // application's shadow.
        Intent install = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }
}
