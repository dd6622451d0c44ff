/*
 * Builds a read-only view of one account from three JSON documents: the tracking collection, the
 * operator catalogue and the current feed of schedules, outages, planned work, power and site
 * data. The constructor first validates the trackings. It then cuts each feed section down to the
 * rows owned by those trackings and writes the trimmed sections back into the feed object, so
 * scheduleJson keeps only accepted rows. After that it parses the operator catalogue and the
 * schedule days, whose validation looks operators up. Queries try RR projections, site
 * projections, phone-lookup schedules and plain queue days in that order. forWidget derives a copy
 * that shares all parsed state, and offline state sits in volatile fields that markOffline can
 * change later.
 */
package ua.belvozo.client;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.belvozo.client.PrototypeStore.Tracking;
import ua.belvozo.client.Schedule.Availability;
import ua.belvozo.client.Schedule.PossibleReason;
import ua.belvozo.client.Schedule.QueueKey;
import ua.belvozo.client.Schedule.Slot;
import ua.belvozo.client.Schedule.Snapshot;
import ua.belvozo.client.Schedule.StartAssumption;
import ua.belvozo.client.Schedule.State;
import ua.belvozo.client.Schedule.Timer;

/**
 * Serves ScheduleRepository queries from data parsed once. Apart from the volatile offline fields
 * and the widget cache, every field is assigned only in a constructor.
 */
final class AccountSnapshot implements ScheduleRepository {
         /**
          * Added by forWidget only to days that were still fresh when the snapshot was received.
          */
         static final Duration WIDGET_SYNC_ALLOWANCE = Duration.ofMinutes(30);
         /**
          * Cause of the offline state, read through failure(), which reports NONE while connected
          * and NETWORK while this is still NONE.
          */
         private volatile Failure failure = Failure.NONE;
         /**
          * Collection version; the constructor rejects negative values, and empty() uses zero.
          */
         final long version;
         final List<Tracking> trackings;
         final List<Operator> operators;
         /**
          * Account-level catalogue flags, each false when its key is absent.
          */
         final boolean demo, rrEnabled, addressEnabled, placesEnabled;
         final List<ShareLinks.Link> shareLinks;
         final Map<String, List<PlannedWork>> planned;
         final PlannedWork.Status plannedStatus;
         /** Planned-work status per operator; {@link #plannedStatus} is the feed-wide summary. */
         private final Map<String, PlannedWork.Status> plannedSources;
         final CurrentOutage.Status outagesStatus;
         /** Outage source status per operator; {@link #outagesStatus} is the feed-wide summary. */
         private final Map<String, CurrentOutage.Status> outageSources;
         /** Check time of each tracking's phone outage notice. */
         private final Map<String, Instant> phoneOutagesChecked;
         /** Outage status per place tracking. */
         final Map<String, CurrentOutage.AddressStatus> placeOutageStatus;
         /** Current outages per tracking id; project them with {@link #objectOutages}. */
         final Map<String, List<CurrentOutage>> outages;
         /** Outage check status per address tracking. */
         final Map<String, CurrentOutage.AddressStatus> addressOutageStatus;
         /** Status of the address outage source. */
         final CurrentOutage.Status addressOutageSource;
         /** Power status per tracking. */
         final Map<String, PowerStatus> power;
         /**
          * Address-history entries of address trackings, taken from the first 100 feed entries;
          * this same array is written back into the feed.
          */
         final JSONArray addressHistory;
         /** Local RR projections, empty for accounts without RR objects. */
         final Map<String, RrSchedule> rrSchedules;
         /** Site schedules per site tracking. */
         final Map<String, SiteSchedule> sites;
         /** Phone-lookup schedule per operator. */
         final Map<String, DtekSchedule> phoneSchedules;
         /**
          * Plain queue days parsed from the feed's items in feed order; empty when the feed has no
          * items key.
          */
         private final List<Snapshot> schedules;
         /**
          * Set from transport_error and later by markOffline; volatile so a change made on one
          * thread is seen by readers on others.
          */
         private volatile boolean disconnected;
         final ScheduleHistory history;
         /**
          * Receipt time from received_at, or null when that key is missing, empty or unparseable;
          * with null, forWidget leaves days unchanged.
          */
         final Instant receivedAt;
         /**
          * Text of the current feed, captured after every section was trimmed to this account's
          * trackings.
          */
         final String scheduleJson;
         /**
          * Cache for forWidget, null until first computed. Widget copies set it straight to their
          * own days, so the allowance is never added twice.
          */
         private volatile List<Snapshot> widgetSchedules;

         /**
          * Parses with an empty current feed, giving no schedule days, outages or site data and an
          * online state.
          */
         AccountSnapshot(JSONObject collection, JSONObject catalog) throws JSONException { this(collection, catalog, new JSONObject()); }

         /**
          * Steps run in a fixed order. The constructor rewrites sections of current in place with
          * filtered copies, and any JSONException that is not caught locally rejects the whole
          * snapshot.
          */
         AccountSnapshot(JSONObject collection, JSONObject catalog, JSONObject current) throws JSONException {
                 version = collection.getLong("collection_version");
                 // Zero is allowed; only negative versions fail.
                 if (version < 0) throw new JSONException("Invalid version");
                 List<Tracking> parsedTrackings = new ArrayList<>();
                 // Ids seen so far, used to reject a collection that repeats a tracking id.
                 Set<String> ids = new HashSet<>();
                 JSONArray rows = collection.getJSONArray("items");
                 for (int index = 0; index < rows.length(); index++) {
                         JSONObject row = rows.getJSONObject(index);
                         String id = row.getString("id");
                         boolean rr = "rr".equals(row.getString("type")), site = "site".equals(row.getString("type"));
                         // A row fails if its id repeats, server_version is below 1, the type is
                         // not rr, site or queue, or an rr or site row's queue_id is not its type,
                         // a colon and its id. For example, site row x7 needs queue_id site:x7
                         // plus a site object. One bad row rejects the whole collection.
                         if (!ids.add(id) || row.getLong("server_version") < 1 ||
                                 (!rr && !site && !"queue".equals(row.getString("type"))) ||
                                 (rr && !row.getString("queue_id").equals("rr:" + id)) ||
                                 (site && (!row.getString("queue_id").equals("site:" + id) ||
                                  row.optJSONObject("site") == null)))
                                 throw new JSONException("Invalid tracking");
                         parsedTrackings.add(new Tracking(id, row.getString("name"),
                                 new QueueKey(row.getString("operator_id"), row.getString("queue_id")),
                                 row.getLong("server_version"), row.getInt("position"),
                                 row.getBoolean("notifications_enabled"), row.optBoolean("auto_name"),
                                 row.optString("rr_suffix", "")));
                         // The tracking just added; its optional address fields default to empty
                         // strings or zero.
                         Tracking tracking = parsedTrackings.get(parsedTrackings.size() - 1);
                         tracking.addressId = row.optString("address_id", "");
                         tracking.addressLabel = row.optString("address_label", "");
                         tracking.addressStatus = row.optString("address_status", "");
                         tracking.resolvedQueue = row.optString("resolved_queue", "");
                         tracking.addressEdition = row.optLong("address_edition");
                         // Address trackings store the area as addressArea and others as area;
                         // both become empty above 800 characters.
                         if (tracking.isAddress()) tracking.addressArea = bounded(row.optString("address_area", ""));
                         else tracking.area = bounded(row.optString("area", ""));
                         // site() validates the site details and throws on an invalid site, which
                         // rejects the collection.
                         if (site) site(tracking, row.getJSONObject("site"));
                         /* A submitted place applies only to plain queue trackings. */
                         JSONObject submittedPlace = row.optJSONObject("place");
                         if (submittedPlace != null && !rr && !site && !tracking.isAddress()) {
                                 tracking.placeLabel = bounded(submittedPlace.optString("label", ""));
                                 tracking.placeSource = submittedPlace.optString("queue_source", "");
                                 tracking.placeSettlementId = submittedPlace.optString("settlement_id", "");
                                 tracking.placeSettlement = submittedPlace.optString("settlement", "");
                                 tracking.placeStreet = submittedPlace.optString("street", "");
                                 tracking.placeHouse = submittedPlace.optString("house", "");
                                 JSONObject info = submittedPlace.optJSONObject("emergency");
                                 if (info != null) {
                                         // Copies exactly the keys in PrototypeStore.EMERGENCY in
                                         // that order; a missing key or a JSON null becomes an
                                         // empty string.
                                         LinkedHashMap<String, String> copy = new LinkedHashMap<>();
                                         for (String key : PrototypeStore.EMERGENCY)
                                                 copy.put(key, info.isNull(key) ? "" : bounded(info.optString(key, "")));
                                         tracking.placeEmergency = Collections.unmodifiableMap(copy);
                                 }
                         }
                 }
                 trackings = Collections.unmodifiableList(parsedTrackings);
                 demo = catalog.optBoolean("demo", false);
                 rrEnabled = catalog.optBoolean("rr_enabled", false);
                 addressEnabled = catalog.optBoolean("address_enabled", false);
                 placesEnabled = catalog.optBoolean("places_enabled", false);
                 shareLinks = ShareLinks.read(catalog.optJSONArray("share_links"));
                 /*
                  * Trackings with a submitted place, plus site trackings of operators
                  * that offer a supported site lookup.
                  */
                 Set<String> plannedTargets = new HashSet<>();
                 for (Tracking tracking : trackings) if (tracking.hasPlace()) plannedTargets.add(tracking.id);
                 // Operators whose catalogue entry flags site support and names a lookup kind
                 // listed in SiteLookup.Server.KINDS.
                 Set<String> explicitPlaceOperators = new HashSet<>();
                 JSONArray capabilityRows = catalog.optJSONArray("operators");
                 // A missing operators array or a non-object entry is simply skipped here, while
                 // the strict catalogue parse further down throws on either.
                 for (int index = 0; capabilityRows != null && index < capabilityRows.length(); index++) {
                         JSONObject capability = capabilityRows.optJSONObject(index);
                         JSONObject lookup = capability == null ? null : capability.optJSONObject("site_lookup");
                         if (capability != null && capability.optBoolean("site_supported", false) &&
                                         lookup != null && SiteLookup.Server.KINDS.contains(lookup.optString("kind", "")))
                                 explicitPlaceOperators.add(capability.optString("id"));
                 }
                 for (Tracking tracking : trackings) {
                         if (tracking.isSite() && explicitPlaceOperators.contains(tracking.key.operatorId))
                                 plannedTargets.add(tracking.id);
                 }
                 JSONObject plannedFeed = current.optJSONObject("planned");
                 // The planned feed is parsed and its statuses built before its items are trimmed
                 // below.
                 planned = Collections.unmodifiableMap(PlannedWork.read(plannedFeed, plannedTargets));
                 plannedStatus = new PlannedWork.Status(plannedFeed);
                 plannedSources = Collections.unmodifiableMap(PlannedWork.Status.byOperator(plannedFeed));
                 // Replaces items in the caller's feed object, so scheduleJson later holds only
                 // rows whose tracking_id is a target; status fields are left alone.
                 if (plannedFeed != null) { /* Keep only the items of targeted trackings. */
                         JSONArray kept = new JSONArray(); JSONArray plannedRows = plannedFeed.optJSONArray("items");
                         for (int index = 0; plannedRows != null && index < plannedRows.length(); index++) { JSONObject row = plannedRows.optJSONObject(index);
                                 if (row != null && plannedTargets.contains(row.optString("tracking_id"))) kept.put(row); }
                         plannedFeed.put("items", kept);
                 }
                 JSONObject outageFeed = current.optJSONObject("outages");
                 // The parsed map is copied so that phone notices and address outages can add or
                 // replace lists.
                 Map<String, List<CurrentOutage>> outageMap = new HashMap<>(
                         CurrentOutage.read(outageFeed, plannedTargets));
                 outagesStatus = new CurrentOutage.Status(outageFeed);
                 // Per-operator sources are copied so that phone notices can override an
                 // operator's entry.
                 Map<String, CurrentOutage.Status> sources =
                         new HashMap<>(CurrentOutage.Status.byOperator(outageFeed));
                 Map<String, CurrentOutage.AddressStatus> placeStatuses =
                         new HashMap<>(CurrentOutage.AddressStatus.read(outageFeed, plannedTargets));
                 // The outage feed is trimmed only after all three reads above have used it.
                 keepOwn(outageFeed, "items", plannedTargets);
                 keepOwn(outageFeed, "addresses", plannedTargets);
                 // Check time per tracking from its first accepted phone notice; a null value
                 // still marks the tracking as handled.
                 Map<String, Instant> perObjectChecks = new HashMap<>();
                 JSONArray phoneRows = current.optJSONArray("phone_outages"), keptPhoneRows = new JSONArray();
                 /* Newest check time and its notice per operator. */
                 Map<String, Instant> latestPhoneAt = new HashMap<>();
                 Map<String, JSONObject> latestPhoneStatus = new HashMap<>();
                 // Reads at most 100 notices. A notice that throws is dropped on its own, and the
                 // loop continues without rejecting the snapshot.
                 for (int index = 0; phoneRows != null && index < Math.min(phoneRows.length(), 100); index++) {
                         try {
                                 JSONObject notice = phoneRows.getJSONObject(index);
                                 String trackingId = notice.getString("tracking_id"); Tracking tracking = null;
                                 // The notice must name a tracking that has a place; ids are
                                 // unique, so at most one tracking matches.
                                 for (Tracking candidate : trackings) if (candidate.hasPlace() &&
                                                 candidate.id.equals(trackingId)) tracking = candidate;
                                 /* Notices for unknown targets or another place are ignored. */
                                 if (tracking == null || !notice.optString("place").equals(CvOutages.place(tracking)))
                                         continue;
                                 // Only the first accepted notice per tracking is used; later ones
                                 // are neither applied nor kept in the feed.
                                 if (perObjectChecks.containsKey(trackingId)) continue;
                                 // A missing or null checked_at leaves the check time null, which
                                 // forces the pending status below.
                                 Instant checkedAt = notice.isNull("checked_at") || !notice.has("checked_at")
                                         ? null : Instants.parse(notice.getString("checked_at"));
                                 List<CurrentOutage> reported = new ArrayList<>();
                                 for (String listName : new String[] {"emergency", "planned"}) {
                                         JSONArray listRows = notice.optJSONArray(listName);
                                         // At most 200 items per list are read, and only items
                                         // whose own tracking_id matches the notice's are kept.
                                         for (int item = 0; listRows != null && item < listRows.length() &&
                                                 item < 200; item++) {
                                                 CurrentOutage outage = new CurrentOutage(listRows.getJSONObject(item));
                                                 if (outage.trackingId.equals(trackingId)) reported.add(outage);
                                         }
                                 }
                                 /* Sorted by start; equal starts keep emergency before planned. */
                                 reported.sort(Comparator.comparing(item -> item.startsAt));
                                 // A non-empty notice list replaces the outages the feed gave for
                                 // that tracking; an empty list leaves them in place.
                                 if (!reported.isEmpty()) outageMap.put(trackingId, reported);
                                 String status = notice.optString("state", "pending");
                                 // Fresh means checked no longer ago than CvOutages.STALE.
                                 boolean fresh = checkedAt != null && Duration.between(checkedAt,
                                         Instant.now()).compareTo(CvOutages.STALE) <= 0;
                                 // Without a check time the status is pending. State ok with a
                                 // fresh check stays ok. Any other state with a check time becomes
                                 // stale, and so does ok when its check is no longer fresh.
                                 status = checkedAt == null ? "pending" : "ok".equals(status) && fresh ? "ok" : "stale";
                                 placeStatuses.put(trackingId,
                                         new CurrentOutage.AddressStatus(status, checkedAt));
                                 perObjectChecks.put(trackingId, checkedAt);
                                 String operatorId = tracking.key.operatorId;
                                 // Keeps the notice with the newest check time per operator. A
                                 // notice without a time is stored only while the operator has
                                 // none yet, and the next timed notice replaces it.
                                 if (checkedAt != null && (!latestPhoneAt.containsKey(operatorId) ||
                                         checkedAt.isAfter(latestPhoneAt.get(operatorId)))) {
                                         latestPhoneAt.put(operatorId, checkedAt);
                                         latestPhoneStatus.put(operatorId, notice);
                                 } else if (!latestPhoneStatus.containsKey(operatorId))
                                         latestPhoneStatus.put(operatorId, notice);
                                 keptPhoneRows.put(notice);
                         } catch (JSONException | DateTimeException | IllegalArgumentException ignored) {}
                 }
                 // The feed's notice list is replaced only when it was present, keeping just the
                 // accepted notices.
                 if (phoneRows != null) current.put("phone_outages", keptPhoneRows);
                 // Builds each operator's source status from its chosen notice, overriding the
                 // outage feed's entry; checked_at becomes JSON null when no notice for that
                 // operator had a time.
                 for (var entry : latestPhoneStatus.entrySet()) {
                         Instant when = latestPhoneAt.get(entry.getKey());
                         sources.put(entry.getKey(), CurrentOutage.Status.source(new JSONObject()
                                 .put("state", entry.getValue().optString("state", "pending"))
                                 .put("checked_at", when == null ? JSONObject.NULL : when.toString())
                                 .put("source_url", entry.getValue().optString("source_url", ""))));
                 }
                 phoneOutagesChecked = Collections.unmodifiableMap(perObjectChecks);
                 outageSources = Collections.unmodifiableMap(sources);
                 placeOutageStatus = Collections.unmodifiableMap(placeStatuses);
                 /* Address outages and their statuses are kept per address tracking. */
                 Set<String> addressTargets = new HashSet<>();
                 for (Tracking tracking : trackings) if (tracking.isAddress()) addressTargets.add(tracking.id);
                 JSONObject addressOutageFeed = current.optJSONObject("address_outages");
                 // Address outages are merged after the phone step, so they replace any earlier
                 // list stored under the same tracking id.
                 outageMap.putAll(CurrentOutage.read(addressOutageFeed, addressTargets));
                 outages = Collections.unmodifiableMap(outageMap);
                 addressOutageStatus = Collections.unmodifiableMap(
                         CurrentOutage.AddressStatus.read(addressOutageFeed, addressTargets));
                 // Built from the section's source object, or from null when the address outage
                 // section is absent.
                 addressOutageSource = CurrentOutage.Status.source(
                         addressOutageFeed == null ? null
                                 : addressOutageFeed.optJSONObject("source"));
                 keepOwn(addressOutageFeed, "items", addressTargets);
                 keepOwn(addressOutageFeed, "addresses", addressTargets);
                 Set<String> objectTargets = new HashSet<>();
                 // Power status is read for every tracking regardless of type.
                 for (Tracking tracking : trackings) objectTargets.add(tracking.id);
                 JSONObject powerFeed = current.optJSONObject("power");
                 power = Collections.unmodifiableMap(PowerStatus.read(powerFeed, objectTargets));
                 keepOwn(powerFeed, "items", objectTargets);
                 /* At most 100 history entries, only those of address trackings. */
                 addressHistory = new JSONArray();
                 JSONArray sourceHistory = current.optJSONArray("address_history");
                 // A non-object entry among the first 100 makes getJSONObject throw, which rejects
                 // the snapshot.
                 if (sourceHistory != null) for (int index = 0;
                                 index < Math.min(100, sourceHistory.length()); index++) {
                         JSONObject entry = sourceHistory.getJSONObject(index);
                         if (trackings.stream().anyMatch(row -> row.isAddress() &&
                                         row.id.equals(entry.optString("tracking_id")))) addressHistory.put(entry);
                 }
                 // Written back even when the feed had no history, so scheduleJson always carries
                 // an address_history array.
                 current.put("address_history", addressHistory);
                 /* One RR schedule per RR tracking; a duplicate rejects the feed. */
                 Map<String, RrSchedule> parsedRr = new HashMap<>();
                 JSONArray sourceRr = current.optJSONArray("rr"), keptRr = new JSONArray();
                 if (sourceRr != null) for (int index = 0; index < sourceRr.length(); index++) {
                         JSONObject item = sourceRr.getJSONObject(index); String id = item.getString("tracking_id");
                         // Entries for unknown or non-RR trackings are dropped silently, but an
                         // error while parsing an entry for an RR tracking rejects the snapshot.
                         if (trackings.stream().noneMatch(row -> row.isRr() && row.id.equals(id))) continue;
                         if (parsedRr.put(id, new RrSchedule(item)) != null) throw new JSONException("Duplicate RR schedule");
                         // Only entries for RR trackings are written back to the feed.
                         keptRr.put(item);
                 }
                 if (sourceRr != null) current.put("rr", keptRr);
                 rrSchedules = Collections.unmodifiableMap(parsedRr);
                 /*
                  * Site schedules from the feed; operators with a site lookup then get
                  * theirs derived from the tracking and its outages. Ill-formed records
                  * are skipped.
                  */
                 Map<String, SiteSchedule> parsedSites = new HashMap<>();
                 JSONArray sourceSites = current.optJSONArray("site"), keptSites = new JSONArray();
                 // Reads at most 100 entries; the first entry per site tracking that parses wins.
                 for (int index = 0; sourceSites != null && index < Math.min(sourceSites.length(), 100); index++) {
                         try { JSONObject item = sourceSites.getJSONObject(index); String id = item.getString("tracking_id");
                                 if (trackings.stream().noneMatch(row -> row.isSite() && row.id.equals(id)) ||
                                                 parsedSites.containsKey(id)) continue;
                                 parsedSites.put(id, new SiteSchedule(item)); keptSites.put(item);
                         } catch (JSONException ignored) {}
                 }
                 if (sourceSites != null) current.put("site", keptSites);
                 // For site trackings of operators with a supported lookup, the derived schedule
                 // replaces any feed entry. If deriving fails, the tracking's entry is removed
                 // entirely rather than keeping the feed one.
                 for (Tracking tracking : trackings) if (tracking.isSite() &&
                                 explicitPlaceOperators.contains(tracking.key.operatorId)) {
                         try { parsedSites.put(tracking.id, SiteSchedule.fromServer(tracking,
                                         outages.getOrDefault(tracking.id, Collections.emptyList()),
                                         placeOutageStatus.get(tracking.id))); }
                         catch (JSONException | DateTimeException | IllegalArgumentException ignored) {
                                 parsedSites.remove(tracking.id); }
                 }
                 sites = Collections.unmodifiableMap(parsedSites);
                 /* The first valid schedule per operator, at most 20 entries read. */
                 Map<String, DtekSchedule> parsedDtek = new HashMap<>();
                 JSONArray sourceDtek = current.optJSONArray("site_schedule"), keptDtek = new JSONArray();
                 for (int index = 0; sourceDtek != null && index < Math.min(sourceDtek.length(), 20); index++) {
                         try {
                                 JSONObject item = sourceDtek.getJSONObject(index);
                                 String operator = item.getString("operator_id");
                                 if (parsedDtek.containsKey(operator)) continue;
                                 parsedDtek.put(operator, new DtekSchedule(item));
                                 keptDtek.put(item);
                         } catch (JSONException ignored) {}
                 }
                 if (sourceDtek != null) current.put("site_schedule", keptDtek);
                 phoneSchedules = Collections.unmodifiableMap(parsedDtek);
                 // Only catalogue schema version 1 is accepted; a wrong version throws here, so
                 // nothing parsed above is returned.
                 if (catalog.getInt("schema_version") != 1) throw new JSONException("Unsupported catalog");
                 List<Operator> parsedOperators = new ArrayList<>();
                 JSONArray catalogRows = catalog.getJSONArray("operators");
                 for (int index = 0; index < catalogRows.length(); index++) {
                         JSONObject row = catalogRows.getJSONObject(index);
                         List<String> queues = new ArrayList<>();
                         JSONArray queueRows = row.getJSONArray("queues");
                         for (int queue = 0; queue < queueRows.length(); queue++)
                                 queues.add(queueRows.getString(queue));
                         /* Source and schedule links are kept only for official-document operators. */
                         boolean official = "official_document".equals(row.optString("schedule_mode"));
                         Operator parsed = new Operator(row.getString("id"), row.getString("region"),
                                 row.getString("name"), queues, official ? row.optString("source_url") : "",
                                 official ? row.optString("schedule_url") : "",
                                 row.optBoolean("structured_intervals", false));
                         // The defaults differ per flag: address, rr and planned support default
                         // to true, the others to false.
                         parsed.addressSupported = row.optBoolean("address_supported", true);
                         parsed.rrSupported = row.optBoolean("rr_supported", true);
                         parsed.placeSupported = row.optBoolean("place_supported", false);
                         parsed.outagesSupported = row.optBoolean("outages_supported", false);
                         parsed.plannedSupported = row.optBoolean("planned_supported", true);
                         parsed.addressOutagesSupported = row.optBoolean("address_outages_supported", false);
                         JSONArray sourceAreas = row.optJSONArray("areas");
                         List<String> areas = new ArrayList<>();
                         // At most the first 12 areas are read; blank areas and those over 40
                         // characters after trimming are dropped.
                         for (int areaIndex = 0; sourceAreas != null && areaIndex < sourceAreas.length() &&
                                         areaIndex < 12; areaIndex++) {
                                 String item = sourceAreas.optString(areaIndex, "").trim();
                                 if (!item.isEmpty() && item.length() <= 40) areas.add(item);
                         }
                         parsed.areas = Collections.unmodifiableList(areas);
                         parsed.placeLookup = row.optString("place_lookup", "");
                         // Set only when the key is present, so otherwise the Operator's own
                         // default stands.
                         if (row.has("places_available"))
                                 parsed.placesAvailable = row.optBoolean("places_available", false);
                         JSONObject site = row.optJSONObject("site_lookup");
                         // Site fields are filled only when site support is flagged and a
                         // site_lookup object exists; account lookup also needs the accounts flag
                         // and poeSite().
                         if (row.optBoolean("site_supported", false) && site != null) {
                             parsed.siteSupported = true;
                             parsed.siteKind = site.optString("kind", "");
                             parsed.siteBase = site.optString("base_url", "");
                             parsed.sitePage = SourceLinks.https(site.optString("page_url", ""));
                             parsed.siteSchedule = site.optString("schedule", "");
                             parsed.siteCekOperator = site.optString("cek_operator_id", "");
                             parsed.siteAccounts = site.optBoolean("accounts", false) && parsed.poeSite();
                         }
                         // Place accounts need both the flag and one of the two place_lookup
                         // values listed.
                         parsed.placeAccounts = row.optBoolean("place_accounts", false) &&
                                         ("poweron".equals(parsed.placeLookup) || "lists".equals(parsed.placeLookup));
                         JSONArray digits = row.optJSONArray("place_account_digits");
                         // Digit bounds apply only as a pair with 1 <= low <= high <= 20, and a
                         // missing entry reads as 10. For example, [6, 10] is taken, while [10, 6]
                         // or [0, 8] leaves the Operator's defaults.
                         if (digits != null && digits.length() == 2) {
                                 int low = digits.optInt(0, 10), high = digits.optInt(1, 10);
                                 if (low >= 1 && low <= high && high <= 20) {
                                         parsed.placeAccountMin = low;
                                         parsed.placeAccountMax = high;
                                 }
                         }
                         JSONObject phone = row.optJSONObject("phone_outages");
                         // Only this one kind string is recognised, and it switches outage support
                         // on whatever outages_supported said.
                         if (phone != null && "cv-planovi-avarijni-v1".equals(phone.optString("kind", ""))) {
                                 parsed.phoneOutagesKind = "cv-planovi-avarijni-v1";
                                 parsed.phoneOutagesUrl = phone.optString("url", "");
                                 parsed.phoneOutagesPage = SourceLinks.https(phone.optString("page_url", ""));
                                 parsed.outagesSupported = true;
                         }
                         parsed.sourceHelp = bounded(row.optString("source_help", ""));
                         parsed.scopeNote = bounded(row.optString("scope_note", ""));
                         parsedOperators.add(parsed);
                 }
                 // Operators must be assigned before the schedule items below, because their check
                 // calls operator().
                 operators = Collections.unmodifiableList(parsedOperators);
                 schedules = new ArrayList<>();
                 // The offline state comes from the feed, and the failure cause is read only when
                 // the feed reports offline.
                 disconnected = current.optBoolean("transport_error", false);
                 if (disconnected) failure = failure(current.optString("feed_failure", ""));
                 // Schedule days are parsed only when the feed has an items key; otherwise the
                 // list stays empty.
                 if (current.has("items")) {
                         if (current.getInt("schema_version") != 1 ||
                                 !"Europe/Kyiv".equals(current.getString("timezone")))
                                 throw new JSONException("Unsupported schedules");

                         // Operator/queue/day keys, used to reject a repeated day for the same
                         // queue.
                         Set<String> scheduledDays = new HashSet<>();
                         JSONArray sourceItems = current.getJSONArray("items");
                         // More than 1500 items rejects the feed before any item is parsed.
                         if (sourceItems.length() > 1500) throw new JSONException("Too many schedules");
                         /* Shared catalogue of possible reasons, referenced by index from each day. */
                         JSONArray outageReasons = current.optJSONArray("possible_reasons");
                         // Unlike the other sections, any bad item here rejects the snapshot.
                         // Unknown enum names and bad dates throw IllegalArgumentException or
                         // DateTimeException, and these are rewrapped as JSONException.
                         try { for (int index = 0; index < sourceItems.length(); index++) {
                                 JSONObject item = sourceItems.getJSONObject(index);
                                 QueueKey key = new QueueKey(item.getString("operator_id"), item.getString("queue_id"));
                                 LocalDate day = LocalDate.parse(item.getString("date"));
                                 // The queue id must also appear in its operator's catalogue queue
                                 // list.
                                 if (!scheduledDays.add(key.operatorId + "/" + key.queueId + "/" + day) ||
                                         !operator(key.operatorId).queues.contains(key.queueId)) throw new JSONException("Unknown or duplicate schedule");
                                 List<Slot> slots = new ArrayList<>();
                                 JSONArray sourceIntervals = item.getJSONArray("intervals");
                                 for (int interval = 0; interval < sourceIntervals.length(); interval++) {
                                         JSONObject sourceInterval = sourceIntervals.getJSONObject(interval);
                                         // Upper-casing with Locale.ROOT keeps the enum lookup
                                         // independent of the device locale.
                                         slots.add(new Slot(sourceInterval.getInt("from"), sourceInterval.getInt("to"),
                                                 State.valueOf(sourceInterval.getString("state").toUpperCase(Locale.ROOT))));
                                 }
                                 Availability availability = Availability.valueOf(item.getString("availability").toUpperCase(Locale.ROOT));
                                 // isNull is true for a missing key as well as a JSON null, so
                                 // either gives a null observation time.
                                 Instant observedAt = item.isNull("observed_at") ? null : Instants.parse(item.getString("observed_at"));
                                 String revision = item.getString("revision");
                                 String sourceUrl = SourceLinks.https(item.optString("source_url", ""));
                                 // Start assumptions and reasons are checked against this day's
                                 // slots, so they are built after the slots.
                                 List<StartAssumption> starts = startAssumptions(item, day, slots);
                                 Duration freshness = Schedule.FRESHNESS;
                                 List<PossibleReason> reasons = possibleReasons(item, outageReasons, slots);
                                 // Feed days always get the default Schedule.FRESHNESS here; only
                                 // forWidget may widen it later.
                                 Snapshot parsed = new Snapshot(key, day, availability, observedAt, revision, slots,
                                         sourceUrl, starts, false, freshness, reasons);
                                 // A day marked published must be complete, or the whole feed is
                                 // rejected.
                                 if (parsed.availability == Availability.PUBLISHED && !parsed.complete()) throw new JSONException("Incomplete published day");
                                 schedules.add(parsed);
                         } } catch (IllegalArgumentException | DateTimeException invalid) { throw new JSONException("Invalid schedule"); }
                 }
                 history = ScheduleHistory.read(current, trackings);
                 Instant parsedReceivedAt = null;
                 // An empty or unparseable received_at leaves receivedAt null instead of failing
                 // the snapshot.
                 try { if (!current.optString("received_at", "").isEmpty())
                         parsedReceivedAt = Instants.parse(current.getString("received_at")); }
                 catch (DateTimeException ignored) {}
                 receivedAt = parsedReceivedAt;
                 // Captured last, after every section was rewritten, so it reflects the filtered
                 // feed.
                 scheduleJson = current.toString();
         }

         /** Copy sharing all parsed state with {@code source}, using the given schedule days. */
         private AccountSnapshot(AccountSnapshot source, List<Snapshot> schedules) {
                 trackings = source.trackings;
                 operators = source.operators;
                 version = source.version;
                 demo = source.demo;
                 rrEnabled = source.rrEnabled;
                 addressEnabled = source.addressEnabled;
                 placesEnabled = source.placesEnabled;
                 shareLinks = source.shareLinks;
                 planned = source.planned;
                 plannedStatus = source.plannedStatus;
                 plannedSources = source.plannedSources;
                 outages = source.outages;
                 outagesStatus = source.outagesStatus;
                 outageSources = source.outageSources;
                 placeOutageStatus = source.placeOutageStatus;
                 phoneOutagesChecked = source.phoneOutagesChecked;
                 addressOutageStatus = source.addressOutageStatus;
                 addressOutageSource = source.addressOutageSource;
                 addressHistory = source.addressHistory;
                 power = source.power;
                 rrSchedules = source.rrSchedules;
                 sites = source.sites;
                 phoneSchedules = source.phoneSchedules;
                 scheduleJson = source.scheduleJson;
                 history = source.history;
                 receivedAt = source.receivedAt;
                 // Widget copies use the given list as both their days and their widget cache, so
                 // forWidget on a copy returns the same days without adding the allowance again.
                 this.schedules = schedules;
                 widgetSchedules = schedules;
                 // Offline state is copied at this moment; a later markOffline on either object
                 // does not reach the other.
                 disconnected = source.disconnected;
                 failure = source.failure;
         }

         /**
          * Snapshot for widgets: days still fresh at receipt time get
          * {@link #WIDGET_SYNC_ALLOWANCE} of extra freshness. Computed once.
          */
         AccountSnapshot forWidget() {
                 // Reads the volatile cache once. Two threads computing at the same time each
                 // build an equal list from the same inputs.
                 List<Snapshot> widgetSnapshots = widgetSchedules;
                 if (widgetSnapshots == null) {
                         // Without a receipt time the days are left as-is.
                         if (receivedAt == null) widgetSnapshots = schedules;
                         else {
                                 List<Snapshot> adjusted = new ArrayList<>(schedules.size());
                                 for (Snapshot snapshot : schedules) {
                                         // A day is still fresh at receipt when observedAt plus
                                         // freshness is not before receivedAt. Example: observed
                                         // at 10:00 with two hours of freshness and received at
                                         // 11:30, the day gets two hours thirty minutes; received
                                         // at 12:30, it is left as it was. Days without an
                                         // observed time are never widened.
                                         if (snapshot.observedAt != null && !snapshot.observedAt
                                                 .plus(snapshot.freshness).isBefore(receivedAt))
                                                 snapshot = snapshot.withFreshness(snapshot.freshness
                                                         .plus(WIDGET_SYNC_ALLOWANCE));
                                         adjusted.add(snapshot);
                                 }
                                 widgetSnapshots = Collections.unmodifiableList(adjusted);
                         }
                         widgetSchedules = widgetSnapshots;
                 }
                 // Every call returns a new copy that shares all parsed state with this one.
                 return new AccountSnapshot(this, widgetSnapshots);
         }

         /**
          * A value over 800 characters, measured before trimming, becomes an empty string rather
          * than a shortened one; shorter values are trimmed.
          */
         private static String bounded(String value) {
                 return value.length() > 800 ? "" : value.trim();
         }

         /**
          * Fills a site tracking's fields from the site object and validates them by kind,
          * throwing JSONException when any rule is broken.
          */
         private static void site(Tracking tracking, JSONObject value) throws JSONException {
                 tracking.siteLabel = bounded(value.optString("label", ""));
                 tracking.siteCity = bounded(value.optString("city", ""));
                 tracking.siteStreet = bounded(value.optString("street", ""));
                 tracking.siteHouse = bounded(value.optString("house", ""));
                 /* An absent JSON id reads as zero. */
                 tracking.siteCityId = value.optLong("city_id");
                 tracking.siteStreetId = value.optLong("street_id");
                 tracking.siteHouseId = value.optLong("house_id");
                 // A JSON null gpv becomes empty, and the account and account suffix below are
                 // treated the same way.
                 tracking.siteGpv = value.isNull("gpv") ? "" : value.optString("gpv", "");
                 tracking.siteQueueSource = value.optString("queue_source", "");
                 // A missing kind defaults to soe.
                 tracking.siteKind = value.optString("kind", "soe");
                 boolean dtek = "dtek".equals(tracking.siteKind);
                 boolean cek = "poe".equals(tracking.siteKind) || "toe".equals(tracking.siteKind);
                 // Account mode applies only to kind poe.
                 tracking.siteByAccount = "poe".equals(tracking.siteKind) &&
                                 "account".equals(value.optString("mode", ""));
                 tracking.siteAccount = value.isNull("account") ? "" : value.optString("account", "");
                 tracking.siteAccountSuffix = value.isNull("account_suffix") ? "" :
                                 value.optString("account_suffix", "");
                 // Account mode needs a city name, no city, street or house ids, an account of 4
                 // to 10 digits and a suffix of 1 to 4 digits. For example, account 12345 with
                 // suffix 1 passes.
                 if (tracking.siteByAccount && (tracking.siteCity.isEmpty() ||
                                 tracking.siteCityId != 0 || tracking.siteStreetId != 0 || tracking.siteHouseId != 0 ||
                                 !tracking.siteAccount.matches("[0-9]{4,10}") ||
                                 !tracking.siteAccountSuffix.matches("[0-9]{1,4}"))) throw new JSONException("Invalid site");
                 // Kind must be dtek, poe, toe or soe. dtek needs city, street and house text. poe
                 // and toe outside account mode need positive city and street ids, a zero house id
                 // and house text. soe needs positive house and street ids. Every kind needs a
                 // label, and a gpv, if given, must be a digit 1 to 6, a dot, then 1 or 2, such as
                 // 3.1.
                 if ((!dtek && !cek && !"soe".equals(tracking.siteKind)) ||
                                 (dtek && (tracking.siteCity.isEmpty() ||
                                 tracking.siteStreet.isEmpty() || tracking.siteHouse.isEmpty())) ||
                                 (cek && !tracking.siteByAccount && (tracking.siteCityId <= 0 || tracking.siteStreetId <= 0 ||
                                 tracking.siteHouseId != 0 || tracking.siteHouse.isEmpty())) ||
                                 (!dtek && !cek && (tracking.siteHouseId <= 0 ||
                                 tracking.siteStreetId <= 0)) ||
                                 tracking.siteLabel.isEmpty() || (!tracking.siteGpv.isEmpty() &&
                                 !tracking.siteGpv.matches("[1-6]\\.[12]"))) throw new JSONException("Invalid site");
                 JSONArray sourceQueues = value.optJSONArray("queues");
                 List<String> queues = new ArrayList<>();
                 // At most 7 queue entries are read; JSON nulls stay as null entries so each entry
                 // keeps its position.
                 for (int index = 0; sourceQueues != null && index < sourceQueues.length() && index < 7; index++)
                         queues.add(sourceQueues.isNull(index) ? null : sourceQueues.getString(index));
                 tracking.siteQueues = Collections.unmodifiableList(queues);
         }

         /**
          * Replaces feed[field] with only its object rows whose tracking_id is in targets; a null
          * feed or missing array leaves everything unchanged.
          */
         private static void keepOwn(JSONObject feed, String field, Set<String> targets)
                         throws JSONException {
                 JSONArray rows = feed == null ? null : feed.optJSONArray(field);
                 if (rows == null) return;
                 JSONArray kept = new JSONArray();
                 for (int index = 0; index < rows.length(); index++) {
                         JSONObject row = rows.optJSONObject(index);
                         if (row != null && targets.contains(row.optString("tracking_id"))) kept.put(row);
                 }
                 feed.put(field, kept);
         }

         /**
          * Keeps only start assumptions of the one known rule that match this day and its slots;
          * entries that fail a check or throw are skipped one by one.
          */
         private static List<StartAssumption> startAssumptions(JSONObject item, LocalDate day,
                         List<Slot> slots) {
                 List<StartAssumption> parsed = new ArrayList<>();
                 JSONArray source = item.optJSONArray("start_assumptions");
                 if (source == null) return parsed;
                 for (int index = 0; index < source.length(); index++) {
                         try {
                                 JSONObject raw = source.getJSONObject(index);
                                 if (!"additional_until_from_publication_v1".equals(raw.optString("rule"))) continue;
                                 int from = raw.getInt("from"), to = raw.getInt("to");
                                 Instant publishedAt = Instants.parse(raw.getString("published_at"));
                                 ZonedDateTime published = publishedAt.atZone(Schedule.ZONE);
                                 String url = SourceLinks.https(raw.getString("source_url"));
                                 // The link must be non-empty after SourceLinks.https. The
                                 // publication must fall on this day in Schedule.ZONE, with its
                                 // minute of the day equal to from, and some OFF slot must start
                                 // at from and reach at least to. Example: published at 14:30
                                 // local time needs from 870; with to 930, an OFF slot from 870 to
                                 // 960 qualifies.
                                 if (!url.isEmpty() && published.toLocalDate().equals(day) &&
                                                 published.getHour() * 60 + published.getMinute() == from &&
                                                 !slots.stream().noneMatch(slot -> slot.state == State.OFF &&
                                                                 slot.from == from && slot.to >= to))
                                         parsed.add(new StartAssumption(from, to, publishedAt, url));
                         } catch (JSONException | IllegalArgumentException | DateTimeException ignored) {}
                 }
                 return parsed;
         }

         /**
          * Reads reasons given as [from, to, index] arrays, where index picks an entry of the
          * shared catalogue, and keeps only those that overlap a POSSIBLE slot.
          */
         private static List<PossibleReason> possibleReasons(JSONObject item, JSONArray catalogue,
                         List<Slot> slots) {
                 List<PossibleReason> parsed = new ArrayList<>();
                 JSONArray intervals = item.optJSONArray("reasons");
                 // Without per-day reasons or without the catalogue, no reason is kept.
                 if (intervals == null || catalogue == null) return parsed;
                 for (int index = 0; index < intervals.length() && index < 200; index++) {
                         try {
                                 JSONArray rawInterval = intervals.getJSONArray(index);
                                 // An index outside the catalogue throws, and only that entry is
                                 // skipped.
                                 JSONObject reason = catalogue.getJSONObject(rawInterval.getInt(2));
                                 int from = rawInterval.getInt(0), to = rawInterval.getInt(1);
                                 // The overlap test is strict at both ends: with a POSSIBLE slot
                                 // from 600 to 720, a reason from 700 to 800 is kept and one from
                                 // 720 to 800 is skipped.
                                 if (slots.stream().noneMatch(slot -> slot.state == State.POSSIBLE &&
                                                 slot.from < to && from < slot.to)) continue;
                                 List<String> areas = new ArrayList<>();
                                 JSONArray sourceAreas = reason.optJSONArray("areas");
                                 // At most 10 areas per reason, each passed through bounded.
                                 for (int area = 0; sourceAreas != null && area < sourceAreas.length() &&
                                                 area < 10; area++)
                                         areas.add(bounded(sourceAreas.getString(area)));
                                 String text = reason.getString("text");
                                 // Texts over 300 characters, counted before trimming, are
                                 // skipped.
                                 if (text.length() > 300) continue;
                                 // A malformed published_at throws and drops this reason only; a
                                 // missing one gives null.
                                 parsed.add(new PossibleReason(from, to, reason.optString("kind", "operator"),
                                                 text.trim(), SourceLinks.https(reason.optString("url", "")),
                                                 reason.has("published_at") ?
                                                         Instants.parse(reason.getString("published_at")) : null,
                                                 areas));
                         } catch (JSONException | IllegalArgumentException | DateTimeException ignored) {}
                 }
                 return parsed;
         }

         /**
          * Smallest input the constructor accepts: version zero, no trackings, and a schema 1
          * catalogue without operators. A JSONException here is turned into IllegalStateException.
          */
         static AccountSnapshot empty() {
                 try { return new AccountSnapshot(new JSONObject("{\"collection_version\":0,\"items\":[]}"),
                                 new JSONObject("{\"schema_version\":1,\"operators\":[]}")); }
                 catch (JSONException illegal) { throw new IllegalStateException(illegal); }
         }
         /**
          * This snapshot never reports the emergency state.
          */
         @Override public boolean emergency() { return false; }
         @Override public List<Operator> operators() { return operators; }
         /**
          * Sources are tried in order: RR projection, site projection, the operator's phone-lookup
          * schedule, then plain feed days. "Today" is taken in Schedule.ZONE.
          */
         @Override public List<Snapshot> snapshots(QueueKey key) {
                 RrSchedule rr = rrFor(key);
                 if (rr != null) return rr.projection.snapshots(key, LocalDate.now(Schedule.ZONE));
                 OutageEvents site = siteFor(key, Instant.now());
                 if (site != null) return site.snapshots(key, LocalDate.now(Schedule.ZONE));
                 Operator source = operator(key.operatorId);
                 // Phone-schedule operators never fall through to feed days; a missing schedule
                 // gives an empty list.
                 if (source.phoneSchedule()) {
                         DtekSchedule schedule = phoneSchedules.get(key.operatorId);
                         return schedule == null ? Collections.emptyList() :
                                 schedule.snapshots(key, Instant.now(), source.sitePage);
                 }
                 List<Snapshot> found = new ArrayList<>();
                 // Builds a new unmodifiable list on every call.
                 for (Snapshot snapshot : schedules) if (snapshot.key.equals(key)) found.add(snapshot);
                 return Collections.unmodifiableList(found);
         }

         /** Projection for a site tracking's queue, or null for any other key. */
         OutageEvents siteFor(QueueKey key, Instant now) {
                 // Only queue ids starting with site: can belong to a site tracking.
                 if (!key.queueId.startsWith("site:")) return null;
                 for (Tracking tracking : trackings) {
                         if (tracking.isSite() && tracking.key.equals(key)) {
                                 SiteSchedule schedule = sites.get(tracking.id);
                                 String gpv = SiteSchedule.gpv(tracking, schedule);
                                 // With no gpv, the projection gets no days. For kind toe on an
                                 // operator with addressSchedule(), the site schedule's hourly
                                 // days are used, or none when there is no site schedule.
                                 // Otherwise the days are whatever snapshots returns for the
                                 // operator and gpv queue.
                                 return SiteSchedule.projection(schedule, gpv,
                                                 gpv == null ? Collections.emptyList() :
                                                         "toe".equals(tracking.siteKind) &&
                                                                 operator(tracking.key.operatorId).addressSchedule() ?
                                                                 schedule == null ? Collections.emptyList() :
                                                                         schedule.hourly(new QueueKey(tracking.key.operatorId, gpv),
                                                                                 gpv, now, operator(tracking.key.operatorId).sitePage) :
                                                                 snapshots(new QueueKey(tracking.key.operatorId, gpv)), now);
                         }
                 }
                 return null;
         }

         /**
          * Returns the schedule of the RR tracking with this key, or null when no RR tracking
          * matches or it has no parsed schedule.
          */
         private RrSchedule rrFor(QueueKey key) {
                 for (Tracking tracking : trackings)
                         if (tracking.isRr() && tracking.key.equals(key)) return rrSchedules.get(tracking.id);
                 return null;
         }

         /**
          * RR and site keys count down on their projections with this snapshot's offline and
          * emergency flags; other keys use the interface default.
          */
         @Override public Timer countdown(QueueKey key, Instant now) {
                 RrSchedule rr = rrFor(key);
                 if (rr != null) return rr.projection.countdown(now, offline(), emergency());
                 OutageEvents site = siteFor(key, now);
                 if (site != null) return site.countdown(now, offline(), emergency());
                 return ScheduleRepository.super.countdown(key, now);
         }
         /** One operator's outage source status; unknown operators get an empty source. */
         CurrentOutage.Status outageStatus(String operatorId) {
                 // An operator without an entry gets a status built from null.
                 CurrentOutage.Status status = outageSources.get(operatorId);
                 return status != null ? status : CurrentOutage.Status.source(null);
         }
         /**
          * One operator's planned-work status. Without per-operator sources only
          * rivneoblenergo falls back to the feed-wide summary.
          */
         PlannedWork.Status plannedStatus(String operatorId) {
                 // The feed-wide summary is used only when the feed has no per-operator sources
                 // and the id is one fixed operator; any other operator without an entry gets
                 // none().
                 PlannedWork.Status source = plannedSources.get(operatorId);
                 if (source != null) return source;
                 return plannedSources.isEmpty() && "rivneoblenergo".equals(operatorId) ? plannedStatus :
                         PlannedWork.Status.none();
         }
         /** Outages that apply to this tracking at {@code now}. */
         ObjectOutages objectOutages(Tracking row, Instant now) {
                 // RR and site trackings never carry outages.
                 if (row.isRr() || row.isSite()) return ObjectOutages.NONE;
                 /* Address and phone-checked trackings use their own check times. */
                 Instant checked = row.isAddress() ? (addressOutageStatus.get(row.id) == null ? null :
                                 addressOutageStatus.get(row.id).checkedAt) :
                         phoneOutagesChecked.containsKey(row.id) ? phoneOutagesChecked.get(row.id) :
                         outageStatus(row.key.operatorId).checkedAt;
                 // Collects the tracking's outages with their check time, and its planned works
                 // with the operator's planned-work check time.
                 return ObjectOutages.collect(outages.getOrDefault(row.id, Collections.emptyList()),
                         checked, planned.getOrDefault(row.id, Collections.emptyList()),
                         plannedStatus(row.key.operatorId).checkedAt, now);
         }
         @Override public List<Snapshot> snapshots(Tracking row, Instant now) {
                 // Outages are projected onto the tracking's area-filtered queue days.
                 return objectOutages(row, now).snapshots(row.key, queueDays(row), now);
         }
         @Override public Timer countdown(Tracking row, Instant now) {
                 ObjectOutages outage = objectOutages(row, now);
                 List<Snapshot> base = queueDays(row);
                 // With no outages, the key-based countdown is reused only when base is the very
                 // list object that snapshots returns. The plain-queue branch builds a new list on
                 // each call, so those days are always counted directly from base.
                 if (outage.isEmpty())
                         return base == snapshots(row.key) ? countdown(row.key, now)
                                 : Schedule.countdown(row.key, base, now, offline(), emergency());
                 // With outages, the countdown receives both the base days and their outage
                 // projection.
                 return outage.countdown(row.key, base, outage.snapshots(row.key, base, now), now,
                         offline(), emergency());
         }
         /** The queue's days limited to the tracking's area. */
         List<Snapshot> queueDays(Tracking row) {
                 return Schedule.inArea(snapshots(row.key), row.raion());
         }
         @Override public boolean offline() { return disconnected; }
         /**
          * Reports NONE while connected, and NETWORK when offline with no recorded cause.
          */
         @Override public Failure failure() {
                 if (!disconnected) return Failure.NONE;
                 return failure == Failure.NONE ? Failure.NETWORK : failure;
         }
         /**
          * Keeps the previous cause, so failure() gives NETWORK unless a cause was recorded.
          */
         void markOffline() { disconnected = true; }
         void markOffline(Failure cause) { disconnected = true; failure = cause; }
         /**
          * Matches a constant name ignoring case, but never NONE; an empty or unknown name,
          * including none itself, gives NETWORK.
          */
         static Failure failure(String name) {
                 for (Failure cause : Failure.values())
                         if (cause != Failure.NONE && cause.name().equalsIgnoreCase(name)) return cause;
                 return Failure.NETWORK;
         }
}
