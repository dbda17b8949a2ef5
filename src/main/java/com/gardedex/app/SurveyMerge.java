/*
 * Merges a local and a remote survey state into one JSON state, choosing the newer version of each
 * record by its latest timestamp. state() unions the purged asset lists and merges the clients,
 * whose nested arrays are merged one level deeper. STATE_LOCK guards the read, merge and write of
 * state.json.
 */
package com.gardedex.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SurveyMerge {
    static final Object STATE_LOCK = new Object();
    static String key(JSONObject value) {
        // Falls back from id to path to room. Records with none of these share the key "", so they
        // collapse into one.
        return value.optString("id", value.optString("path", value.optString("room", "")));
    }

    static long at(JSONObject value) {
        // Missing timestamps count as 0.
        return Math.max(value.optLong("updatedAt"), Math.max(value.optLong("deletedAt"),
                Math.max(value.optLong("created"), value.optLong("started"))));
    }

    /**
     * Local records are added first, and a later duplicate key replaces an earlier one. On a key
     * match the record with the strictly newer at() wins, so ties keep the local one. Fields
     * present only in the older record are dropped. The map keeps local order, with new remote
     * keys appended.
     */
    static JSONArray records(JSONArray local, JSONArray remote, boolean nested) throws Exception {
        Map<String, JSONObject> table = new LinkedHashMap<>();
        if (local != null) {
            for (int i = 0; i < local.length(); i++) {
                JSONObject item = local.getJSONObject(i);
                table.put(key(item), item);
            }
        }
        if (remote != null) {
            for (int i = 0; i < remote.length(); i++) {
                JSONObject incoming = remote.getJSONObject(i);
                JSONObject existing = table.get(key(incoming));
                if (existing == null) table.put(key(incoming), incoming);
                else {
                    JSONObject merged = new JSONObject(at(incoming) > at(existing)
                            ? incoming.toString() : existing.toString());
                    JSONObject newest = at(incoming) > at(existing) ? incoming : existing;
                    Iterator<String> keys = newest.keys();
                    while (keys.hasNext()) {
                        String name = keys.next();
                        merged.put(name, newest.get(name));
                    }
                    // Client child arrays are merged by key one level down. When the newer record
                    // has purgedAt, they are emptied instead.
                    if (nested) {
                        for (String name : new String[] {"pages", "spaces", "recordings", "exports",
                                "archivedAssets", "floorplans"}) {
                            merged.put(name, newest.has("purgedAt") ? new JSONArray()
                                    : records(existing.optJSONArray(name), incoming.optJSONArray(name), false));
                        }
                    }
                    table.put(key(incoming), merged);
                }
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject value : table.values()) result.put(value);
        return result;
    }

    static JSONObject state(JSONObject local, JSONObject remote) throws Exception {
        // Starts from a copy of local, so any field other than purgedAssets and clients keeps its
        // local value. purgedAssets is de-duplicated, with local entries first.
        JSONObject result = new JSONObject(local.toString());
        Set<String> purged = new LinkedHashSet<>();
        for (JSONObject source : new JSONObject[] {local, remote}) {
            JSONArray array = source.optJSONArray("purgedAssets");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) purged.add(array.getString(i));
            }
        }
        result.put("purgedAssets", new JSONArray(purged));
        result.put("clients", records(local.optJSONArray("clients"),
                remote.optJSONArray("clients"), true));
        return result;
    }
}
