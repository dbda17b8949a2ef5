/*
 * Tests the local archive through the bridge, run against a Robolectric page. Each test starts
 * from a freshly loaded data root. The tests check that saving and loading round-trip, that saves
 * merge record by record and purge expired data, and that client files are stored, listed and
 * shared. They also check that identifiers and paths outside the root are refused, and that a
 * backup zip is picked through a content Uri and restored into the archive. Small helpers build
 * minimal client records and schema-1 states so each test sets up only the fields its assertions
 * read.
 */
package com.gardedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.gardedex.stubs.SurveyCloudStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The local archive, client files and the full backup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class ArchiveTest {
    // Milliseconds in one day; the tests date deletions eight days back, which is old enough for
    // the purge they expect.
    private static final long DAY = 86_400_000L;
    private Page page;
    private File root;

    // The restore tests hand zips to the picker through TestMedia, so its provider must be
    // registered under the "media" authority before the page starts.
    @Before public void start() throws Exception {
        Robolectric.setupContentProvider(TestMedia.class, "media");
        page = Page.start();
        // Keeps the data root that load returns, so file assertions can resolve the relative paths
        // that put hands back.
        root = page.load();
    }

    // Sends the bytes Base64-encoded and returns the relative path the archive chose, such as a
    // path under c1/assets/.
    private String put(String client, String name, byte[] data) throws Exception {
        return page.call("put", new JSONObject().put("client", client).put("name", name).put("data", Base64.encodeToString(data, Base64.NO_WRAP))).getString("path");
    }

    // The name encodes id and time, for example "c1@100", so an assertion can tell which copy of a
    // record won a merge; each photo path becomes a page whose id and asset path are both that
    // path.
    private static JSONObject client(String id, long updatedAt, String... photos) throws Exception {
        JSONArray pages = new JSONArray();
        for (String photo : photos) pages.put(new JSONObject().put("id", photo).put("asset", new JSONObject().put("path", photo)));
        return new JSONObject().put("id", id).put("name", id + "@" + updatedAt).put("updatedAt", updatedAt)
                .put("pages", pages).put("recordings", new JSONArray()).put("exports", new JSONArray());
    }

    // Wraps the clients in the schema-1 envelope that save accepts; any other schema is refused,
    // as the merge test shows.
    private static String state(JSONObject... clients) throws Exception {
        return new JSONObject().put("schema", 1).put("clients", new JSONArray(clients)).toString();
    }

    @Test
    public void saveKeepsTheArchiveAndSchedulesTheCloudBackup() throws Exception {
        SurveyCloudStub cloud = SurveyCloudStub.start();
        try {
            page.register("ann");
            String json = state(client("c1", 1));
            page.call("save", new JSONObject().put("json", json));
            assertEquals("c1@1", new JSONObject(page.call("load", null).getString("json")).getJSONArray("clients").getJSONObject(0).getString("name"));
            // The save leaves two jobs pending in the scheduler once a member is registered.
            assertEquals(2, ((JobScheduler) page.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void saveMergesRecordByRecordAndPurgesWhatExpired() throws Exception {
        // Two photos belong to c1, and one belongs to c9, which is about to be deleted.
        String kept = put("c1", "kept.jpg", new byte[] {1}), expired = put("c1", "old.jpg", new byte[] {2}), gone = put("c9", "gone.jpg", new byte[] {3});
        long now = System.currentTimeMillis();
        // c9 was deleted eight days ago, so its file and details should be purged on save.
        JSONObject deletedClient = client("c9", now - 8 * DAY, gone).put("deletedAt", now - 8 * DAY);
        page.call("save", new JSONObject().put("json", state(client("c1", 100, kept, expired), client("c2", 5), deletedClient)));
        JSONObject older = client("c1", 50, kept, expired);
        // This c1 loses at client level, because 50 is older than 100, but its second page is
        // newer (updatedAt now) and deleted eight days ago; the page merge must still apply that
        // deletion.
        older.getJSONArray("pages").getJSONObject(1).put("deletedAt", now - 8 * DAY).put("updatedAt", now);
        page.call("save", new JSONObject().put("json", state(older, client("c3", 7))));

        JSONArray clients = new JSONObject(page.call("load", null).getString("json")).getJSONArray("clients");
        // The result holds c1, c3, c2 and c9: the first save's c2 and c9 survive a second save
        // that omits them.
        assertEquals(4, clients.length());
        JSONObject c1 = clients.getJSONObject(0);
        // The record with the newer time wins, its pages merged one level down.
        assertEquals("c1@100", c1.getString("name"));
        // The assertions expect the newly saved c3 second, after c1, and the deleted c9 last.
        assertEquals("c3", clients.getJSONObject(1).getString("id"));
        // The expired page stays as a record but is renamed to the fixed deleted-photo label, and
        // the expired client gets the matching deleted-client label.
        assertEquals("已删除照片", c1.getJSONArray("pages").getJSONObject(1).getString("name"));
        assertEquals("已删除客户", clients.getJSONObject(3).getString("name"));
        assertTrue(new File(root, kept).isFile());
        // Only the files behind expired records are removed; kept.jpg, still referenced by a live
        // page, stays on disk.
        assertFalse(new File(root, expired).exists());
        assertFalse(new File(root, gone).exists());
        assertTrue(page.fail("save", new JSONObject().put("json", "{\"schema\":2}")).contains("Unknown schema"));
    }

    @Test
    public void clientFilesArePutListedAndShared() throws Exception {
        String path = put("c1", "plan v2.jpg", new byte[] {9, 9});
        // The file name is sanitized, so the space becomes an underscore, and prefixed inside the
        // client's assets folder, ending in "-plan_v2.jpg".
        assertTrue(path.startsWith("c1/assets/") && path.endsWith("-plan_v2.jpg"));
        JSONObject listed = page.call("inventory", new JSONObject().put("client", "c1")).getJSONArray("assets").getJSONObject(0);
        // The inventory reports the 2 stored bytes and derives the MIME type from the .jpg
        // extension.
        assertEquals(2, listed.getInt("size"));
        assertEquals("image/jpeg", listed.getString("mime"));
        page.call("share", new JSONObject().put("path", path).put("mime", "image/jpeg"));
        // Sharing starts a chooser; the real send intent sits inside it as EXTRA_INTENT and
        // carries a content Uri, not a file path.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void pathsAndIdsOutsideTheDataRootAreRefused() throws Exception {
        // A client id must be a single plain segment: parent references and slashes are both
        // rejected with the same message.
        assertEquals("Invalid identifier", page.fail("put", new JSONObject().put("client", "../c1").put("data", "AA==")));
        assertEquals("Invalid identifier", page.fail("inventory", new JSONObject().put("client", "c1/assets")));
        assertEquals("Invalid file path", page.fail("share", new JSONObject().put("path", "../../shared_prefs/setbox-members.xml")));
        // An empty path is refused as well as one that climbs out of the data root.
        assertEquals("Invalid file path", page.fail("audioInfo", new JSONObject().put("path", "")));
    }

    @Test
    public void aBackupZipRestoresIntoTheArchive() throws Exception {
        String photo = put("c1", "a.jpg", new byte[] {1, 2, 3});
        page.call("save", new JSONObject().put("json", state(client("c1", 1, photo))));
        assertTrue(page.call("backup", null).getLong("bytes") > 0);
        // The backup zip is written to the cache directory, and sharing it opens a chooser.
        File zip = page.activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip"))[0];
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page.activity).getNextStartedActivity().getAction());

        // The photo is deleted and the state is replaced by one holding only c2, so the restore
        // must bring back both the file and the c1 record.
        assertTrue(new File(root, photo).delete());
        page.call("save", new JSONObject().put("json", state(client("c2", 1))));
        // restoreBackup waits for the document picker, so the call is posted first and answered
        // with the zip's content Uri before its reply is read.
        String restore = page.post("restoreBackup", null);
        page.answer(Activity.RESULT_OK, new Intent().setData(TestMedia.add(zip)));
        JSONObject restored = Page.reply(restore);
        assertTrue(restored.toString(), restored.getBoolean("success"));
        // The restored state holds two clients, c1 from the backup and c2 already saved, so the
        // restore merges rather than replaces.
        assertEquals(2, new JSONObject(restored.getJSONObject("data").getString("json")).getJSONArray("clients").length());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(root, photo).toPath()));
    }

    private JSONObject restore(String stateJson, String... entries) throws Exception {
        // The file name mixes the entry count and the first entry's length, so the several
        // restores in one test write to different zips.
        File zip = new File(page.activity.getCacheDir(), "test-" + entries.length + entries[0].length() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("state.json"));
            out.write(stateJson.getBytes());
            // Every extra entry holds the three bytes "zip", so an overwritten file would be easy
            // to detect.
            for (String entry : entries) { out.putNextEntry(new ZipEntry(entry)); out.write("zip".getBytes()); }
        }
        String call = page.post("restoreBackup", null);
        page.answer(Activity.RESULT_OK, new Intent().setData(TestMedia.add(zip)));
        return Page.reply(call);
    }

    @Test
    public void restoreRefusesEntriesOutsideStagingAndClientFolderAndKeepsExistingFiles() throws Exception {
        // An entry climbing out of the staging folder fails the whole restore.
        assertTrue(restore(state(), "../escape.jpg").getJSONObject("error").getString("message").contains("备份路径无效"));
        // An entry is refused when it lies in another client's folder, here c2's file listed under
        // client c1.
        assertTrue(restore(state(client("c1", 1, "c2/assets/x.jpg")), "c2/assets/x.jpg").getJSONObject("error").getString("message").contains("客户文件路径无效"));
        String photo = put("c1", "a.jpg", new byte[] {7});
        assertTrue(restore(state(client("c1", 1, photo)), photo).getBoolean("success"));
        // The existing file's bytes survive; the restore does not overwrite it with the zip's
        // content.
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(root, photo).toPath()));
    }
}
