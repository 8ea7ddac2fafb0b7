// Stand-in for the Firebase Realtime Database SDK (not served): the in-memory tree behind every
// reference, loaded at first use from /firebase/database.json on the class path, and its value
// listeners. Nodes are never changed in place (a write copies the maps along its path), so a
// snapshot keeps the data of its moment. Events are posted to the main looper. Each running
// application has its own tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Reads load the seed only once and then walk the path through nested maps. A write rebuilds the
 * maps along its path with with() and drops any map it leaves empty. changed() then compares each
 * registered listener's current value with the last one it received, and posts a new snapshot when
 * they differ. A single-value listen gets one snapshot and is never registered.
 */
final class Repo {

    private static Repo current;
    private static Object currentApp;

    /** Firebase key order: keys that are 32-bit integers first (numerically), then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a), ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Object root;
    private boolean loaded;
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private Repo() {
    }

    /** The tree of the running application: a new application (a fresh install) starts from the seed file. */
    static synchronized Repo get() {
        Object app = FirebaseApp.getInstance().getApplicationContext();
        if (current == null || currentApp != app) {
            current = new Repo();
            currentApp = app;
        }
        return current;
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            segments.add(segment);
        }
        return segments;
    }

    // ---------------------------------------------------------------- reading

    synchronized Object get(List<String> path) {
        load();
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        InputStream in = Repo.class.getResourceAsStream("/firebase/database.json");
        if (in == null) return;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = fromJson(new JsonParser().parse(reader));
        } catch (java.io.IOException e) {
            throw new DatabaseException("Could not read /firebase/database.json: " + e);
        }
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                Object child = fromJson(json.getAsJsonArray().get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean();
        if (json.getAsJsonPrimitive().isString()) return json.getAsString();
        return normalizeNumber(new BigDecimal(json.getAsString()).doubleValue());
    }

    /** Whole numbers are kept as Long and the others as Double, as the server hands them back. */
    static Object normalizeNumber(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 9.0e18) return (long) value;
        return value;
    }

    // ---------------------------------------------------------------- writing

    /** Writes a tree value (already normalized; null deletes) and raises the value events it causes. */
    synchronized void set(List<String> path, Object value) {
        load();
        root = with(root, path, 0, value);
        changed();
    }

    /** Writes several tree values relative to one path at once (updateChildren). */
    synchronized void update(List<String> base, Map<List<String>, Object> values) {
        load();
        // Unlike the SDK, which rejects an update whose paths overlap (one an ancestor of
        // another), this applies the entries one after another in the map's iteration order, so a
        // later entry overwrites an earlier one.
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(entry.getKey());
            root = with(root, path, 0, entry.getValue());
        }
        changed();
    }

    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(index);
        Object child = with(copy.get(key), path, index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** A unique key that sorts after every key pushed before it: 8 characters of time, 12 random. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastPushRandom[i] = random.nextInt(64);
        }
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    // ---------------------------------------------------------------- listening

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener);
        registration.last = get(query.path);
        if (!once) registrations.add(registration);
        deliver(registration, registration.last);
    }

    synchronized void unlisten(ValueEventListener listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    private void changed() {
        for (Registration registration : new ArrayList<>(registrations)) {
            Object now = get(registration.query.path);
            if (!Objects.equals(now, registration.last)) {
                registration.last = now;
                deliver(registration, now);
            }
        }
    }

    /**
     * Only onDataChange is ever called. With no security rules here, onCancelled never fires,
     * whereas the SDK calls it when the rules deny a read.
     */
    private void deliver(final Registration registration, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.getRef(), node, registration.query.orderByChild);
        post(() -> registration.listener.onDataChange(snapshot));
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    // ---------------------------------------------------------------- ordering

    /** Children of a node: in key order, or by the value of a grand-child (then key) for orderByChild. */
    static List<Map.Entry<String, Object>> children(Object node, final List<String> orderBy) {
        if (!(node instanceof Map)) return Collections.emptyList();
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = compareValues(at(a.getValue(), orderBy), at(b.getValue(), orderBy));
                    return byValue != 0 ? byValue : KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        return entries;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Firebase value order: missing, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    static List<String> join(List<String> base, List<String> more) {
        List<String> path = new ArrayList<>(base);
        path.addAll(more);
        return path;
    }
}
