/*
 * Ages out deleted client, page and photo entries in a JSON state tree, then deletes asset files
 * no live entry still references. purge first gathers every "/assets/" path reachable from
 * unpurged objects, then scrubs expired clients, previous photos of expired pages, matching
 * archived assets and expired page and space photos. A second walk finds the paths still
 * referenced. Paths from the first walk or the stored purgedAssets journal, minus the ones still
 * referenced, are written back as the journal and deleted from disk under root. The state is
 * changed in place.
 */
package com.gardedex.app;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purges client, page and photo entries deleted at least RETENTION ago, then deletes asset files
 * that no remaining entry references.
 */
final class SurveyRetention {
    /**
     * Seven days: 7 × 86,400,000 ms = 604,800,000 ms.
     */
    static final long RETENTION = 7L * 86_400_000L;
    /**
     * Recursively walks objects and arrays. Any object with purgedAt > 0 is skipped along with
     * everything under it, and a "path" value is collected only if it contains "/assets/".
     */
    static void paths(Object value, Set<String> out) throws Exception {
        if (value instanceof JSONObject) { JSONObject object = (JSONObject) value; if (object.optLong("purgedAt") > 0) return; String path = object.optString("path", ""); if (path.contains("/assets/")) out.add(path); Iterator<String> keys = object.keys(); while (keys.hasNext()) paths(object.opt(keys.next()), out); }
        else if (value instanceof JSONArray) { JSONArray array = (JSONArray) value; for (int index = 0; index < array.length(); index++) paths(array.opt(index), out); }
    }
    static void purge(File root, JSONObject state) throws Exception {
        long now = System.currentTimeMillis();
        Set<String> purgedPaths = new HashSet<>(), remainingPaths = new HashSet<>();
        // This is the snapshot taken before any edits, so it includes paths that the steps below
        // will unlink.
        paths(state, purgedPaths);
        JSONArray clients = state.optJSONArray("clients");
        // With no clients array, nothing is changed, journaled or deleted.
        if (clients == null) return;
        for (int clientIndex = 0; clientIndex < clients.length(); clientIndex++) {
            JSONObject client = clients.getJSONObject(clientIndex);
            // An expired client has deletedAt > 0, is at least 604,800,000 ms old and is not yet
            // purged; for example, one deleted exactly seven days ago qualifies. Its lists are
            // emptied and its fields are overwritten, and purgedAt then hides it from later walks
            // and later runs.
            if (client.optLong("deletedAt") > 0 && now - client.optLong("deletedAt") >= RETENTION && !client.has("purgedAt")) {
                for (String empty : new String[] {"pages","spaces","recordings","exports","archivedAssets","floorplans","previousPhotos"}) client.put(empty, new JSONArray());
                client.put("name", "已删除客户").put("phone", "").put("address", "").put("notes", "").put("purgedAt", now).put("updatedAt", now);
                continue;
            }
            // Pages are chosen by age alone, with no purgedAt check, so previous photos of pages
            // purged in earlier runs still match.
            Set<String> deletedPages = new HashSet<>(), purgedPrevious = new HashSet<>();
            JSONArray pages = client.optJSONArray("pages");
            if (pages != null) for (int index = 0; index < pages.length(); index++) { JSONObject page = pages.getJSONObject(index); if (page.optLong("deletedAt") > 0 && now - page.optLong("deletedAt") >= RETENTION) deletedPages.add(page.optString("id")); }
            JSONArray previous = client.optJSONArray("previousPhotos"), nextPrevious = new JSONArray();
            // Previous photos of expired pages are dropped. Their asset paths are gathered so that
            // the matching archived assets below can be marked.
            if (previous != null) for (int index = 0; index < previous.length(); index++) { JSONObject item = previous.getJSONObject(index); if (deletedPages.contains(item.optString("pageId"))) paths(item, purgedPrevious); else nextPrevious.put(item); }
            client.put("previousPhotos", nextPrevious);
            JSONArray archived = client.optJSONArray("archivedAssets");
            // Marking an archived asset purged hides its path from the second walk, so its file
            // becomes eligible for deletion.
            if (archived != null) for (int index = 0; index < archived.length(); index++) { JSONObject asset = archived.getJSONObject(index); if (purgedPrevious.contains(asset.optString("path")) && !asset.has("purgedAt")) asset.put("deletedAt", now).put("purgedAt", now).put("updatedAt", now); }
            for (String key : new String[] {"pages", "spaces"}) {
                JSONArray array = client.optJSONArray(key); if (array == null) continue;
                for (int index = 0; index < array.length(); index++) {
                    JSONObject photo = array.getJSONObject(index);
                    // Removing "asset" unlinks the photo's file; purgedAt keeps later runs from
                    // handling it again.
                    if (photo.optLong("deletedAt") > 0 && now - photo.optLong("deletedAt") >= RETENTION && !photo.has("purgedAt")) { photo.remove("asset"); photo.put("annotations", new JSONArray()).put("notes", "").put("name", "已删除照片").put("purgedAt", now).put("updatedAt", now); }
                }
            }
        }
        paths(state, remainingPaths); JSONArray journal = state.optJSONArray("purgedAssets");
        // Journal entries from earlier runs are added back, so files that were not deleted then
        // get another attempt.
        if (journal != null) for (int index = 0; index < journal.length(); index++) purgedPaths.add(journal.getString(index));
        // A path still referenced by any live entry is kept even if a purged entry also used it.
        purgedPaths.removeAll(remainingPaths); state.put("purgedAssets", new JSONArray(purgedPaths));
        // Only regular files whose canonical path lies strictly under root's canonical path are
        // deleted. A missing file is skipped, and a failed delete throws after the journal has
        // already been updated in state.
        for (String relative : purgedPaths) { File file = new File(root, relative).getCanonicalFile(); if (file.getPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile() && !file.delete()) throw new IOException("过期文件清理失败"); }
    }
}
