/*
 * Keeps the user's trackings in private SharedPreferences as a JSON array string, alongside a seed
 * instant, a guide step and a demo mode. Every write commits synchronously and throws if the
 * commit fails. save checks the name and checks the queue against a DemoRepository built from the
 * stored seed and mode, then replaces or appends the row and rewrites the whole array. Only id,
 * name, operator and queue are written and read back; the other Tracking fields keep their
 * defaults on objects returned by trackings().
 */
package ua.belvozo.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Purely local tracking storage. */
public final class PrototypeStore {
    /**
     * The kind of tracking comes from the queue id prefix: "rr:", "site:", or neither for a plain
     * queue. A non-empty addressId separately marks it as address-based.
     */
    public static final class Tracking {
        public final String id, name;
        public final Schedule.QueueKey key;
        /** Empty when the tracking is not address-based. */
        String addressId = "", addressLabel = "", addressStatus = "", resolvedQueue = "";
        String addressArea = "";
        public final String rrSuffix;
        public final boolean notificationsEnabled;
        public final boolean autoName;
        public final long serverVersion;
        public final int position;
        String area = "";
        String placeLabel = "", placeSource = "", placeSettlementId = "";
        String placeSettlement = "", placeStreet = "", placeHouse = "";
        Map<String, String> placeEmergency = Collections.emptyMap();

        public boolean isRr() { return key.queueId.startsWith("rr:"); }

        public boolean isSite() { return key.queueId.startsWith("site:"); }

        public boolean listsEvents() { return isRr() || isSite(); }

        String siteKind = "", siteLabel = "", siteCity = "", siteStreet = "", siteHouse = "";
        String siteGpv = "";
        List<String> siteQueues = Collections.emptyList();
        String siteAccount = "", siteAccountSuffix = "", siteQueueSource = "";
        long siteCityId, siteStreetId, siteHouseId;
        long addressEdition;

        Tracking(String id, String name, Schedule.QueueKey key, long serverVersion, int position,
                 boolean notificationsEnabled) {
            this(id, name, key, serverVersion, position, notificationsEnabled, false, "");
        }

        Tracking(String id, String name, Schedule.QueueKey key, long serverVersion, int position,
                 boolean notificationsEnabled, boolean autoName, String rrSuffix) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.serverVersion = serverVersion;
            this.position = position;
            this.notificationsEnabled = notificationsEnabled;
            this.autoName = autoName;
            this.rrSuffix = rrSuffix;
        }

        /** Text shown in the "source" row. */
        String sourceLabel(android.content.Context context) {
            // An address-based tracking whose status is anything other than "ok" shows the review
            // text, whatever its kind.
            if (isAddress() && !"ok".equals(addressStatus)) {
                return context.getString(R.string.address_needs_review);
            }
            if (isSite()) {
                // For site trackings the queue label takes precedence. The account label is used
                // only when siteByAccount is set and a suffix exists; otherwise the generic site
                // label is shown.
                if (!siteGpv.isEmpty()) return context.getString(R.string.site_label_queue, siteGpv);
                if (siteByAccount && !siteAccountSuffix.isEmpty()) {
                    return context.getString(R.string.site_label_account, siteAccountSuffix);
                }
                return context.getString(R.string.site_label);
            }
            // rr trackings show their rrSuffix, and plain queue trackings show the raw queue id.
            return context.getString(isRr() ? R.string.rr_label : R.string.queue_label,
                    isRr() ? rrSuffix : key.queueId);
        }

        Tracking(String id, String name, Schedule.QueueKey key) {
            // Defaults are version 0, position 0, notifications on, not auto-named and an empty
            // suffix; this is the form trackings() builds.
            this(id, name, key, 0, 0, true, false, "");
        }

        boolean siteByAccount;

        /** Area of an address-based tracking, otherwise the stored area. */
        String raion() { return isAddress() ? addressArea : area; }

        boolean isAddress() { return !addressId.isEmpty(); }

        boolean hasPlace() { return !placeLabel.isEmpty(); }
    }

    static final java.util.List<String> EMERGENCY = java.util.Arrays.asList("gav", "sgav", "achr", "gvsp");

    private final SharedPreferences prefs;

    public PrototypeStore(Context context) {
        // Everything lives in this one preferences file, so renaming it would leave existing data
        // unread.
        prefs = context.getSharedPreferences("prototype-v1", Context.MODE_PRIVATE);
    }

    private void persist(SharedPreferences.Editor editor) {
        // commit() writes synchronously and returns false on failure. Throwing here turns a lost
        // write into a visible error.
        if (!editor.commit()) throw new IllegalStateException("Local storage unavailable");
    }

    public Instant seed() {
        // The first call stores the current time, so the 0 fallback is never returned afterwards.
        if (!prefs.contains("seed")) resetExamples();
        return Instant.ofEpochMilli(prefs.getLong("seed", 0));
    }

    public void resetExamples() {
        // Replacing the seed changes the DemoRepository that save() validates queues against.
        persist(prefs.edit().putLong("seed", System.currentTimeMillis()));
    }


    public int guideStep() { return prefs.getInt("guideStep", 0); }

    public void guideStep(int step) { persist(prefs.edit().putInt("guideStep", step)); }

    public DemoRepository.Mode mode() {
        // An unknown stored mode name falls back to NORMAL instead of failing.
        try { return DemoRepository.Mode.valueOf(prefs.getString("mode", DemoRepository.Mode.NORMAL.name())); }
        catch (IllegalArgumentException e) { return DemoRepository.Mode.NORMAL; }
    }

    public void mode(DemoRepository.Mode mode) { persist(prefs.edit().putString("mode", mode.name())); }

    public java.util.List<Tracking> trackings() {
        java.util.List<Tracking> result = new java.util.ArrayList<>();
        try {
            // A missing key gives an empty list. Corrupt JSON, or a row without a required key,
            // throws IllegalStateException rather than dropping that row.
            JSONArray source = new JSONArray(prefs.getString("trackings", "[]"));
            for (int i = 0; i < source.length(); i++) {
                JSONObject row = source.getJSONObject(i);
                result.add(new Tracking(row.getString("id"), row.getString("name"),
                        new Schedule.QueueKey(row.getString("operator"), row.getString("queue"))));
            }
            return result;
        } catch (JSONException e) { throw new IllegalStateException("Invalid local projection", e); }
    }

    public Tracking save(String id, String name, Schedule.QueueKey key) {
        // The name is trimmed and must be 1 to 60 characters; for example, "  Home  " is stored as
        // "Home", and a blank name is rejected.
        if (name == null || name.trim().isEmpty() || name.trim().length() > 60) {
            throw new IllegalArgumentException("Invalid name");
        }
        DemoRepository repository = new DemoRepository(seed(), mode());
        // The queue must exist in the demo data for the current seed and mode.
        if (!repository.contains(key)) throw new IllegalArgumentException("Unknown queue");
        java.util.List<Tracking> rows = trackings();
        // A non-null id must already exist, and save then edits that row. A null id creates a new
        // tracking with a random UUID.
        if (id != null && rows.stream().noneMatch(tracking -> tracking.id.equals(id))) {
            throw new IllegalArgumentException("Unknown tracking");
        }
        Tracking tracking = new Tracking(id == null ? UUID.randomUUID().toString() : id,
                name.trim(), key);
        // Remove-then-append moves an edited tracking to the end of the list.
        rows.removeIf(existing -> existing.id.equals(tracking.id));
        rows.add(tracking);
        write(rows);
        return tracking;
    }

    public void remove(String id) {
        java.util.List<Tracking> rows = trackings();
        // An unknown id leaves the list unchanged, but it is still rewritten.
        rows.removeIf(tracking -> tracking.id.equals(id));
        write(rows);
    }

    private void write(java.util.List<Tracking> rows) {
        JSONArray output = new JSONArray();
        try {
            for (Tracking tracking : rows) {
                output.put(new JSONObject()
                        .put("id", tracking.id)
                        .put("name", tracking.name)
                        .put("operator", tracking.key.operatorId)
                        .put("queue", tracking.key.queueId));
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        // The whole array is rewritten on every save or remove.
        persist(prefs.edit().putString("trackings", output.toString()));
    }
}
