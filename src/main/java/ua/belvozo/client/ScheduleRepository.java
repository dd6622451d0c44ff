/*
 * Supplies schedule snapshots, connectivity and emergency flags, and the operator list. Default
 * methods build countdown timers by passing snapshots and the current flags into
 * Schedule.countdown, map the offline state to a failure kind, and resolve an operator by id. An
 * implementation only has to provide snapshots(key), offline(), emergency() and operators();
 * everything else is derived from those four. Operator keeps fixed identity and link fields next
 * to mutable capability flags, which its predicate methods combine to choose the site, outage and
 * place-lookup paths.
 */
package ua.belvozo.client;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public interface ScheduleRepository {
    /**
     * The default failure() only yields NONE or NETWORK; SERVER and REJECTED can only come from an
     * implementation that overrides it.
     */
    enum Failure { NONE, NETWORK, SERVER, REJECTED }

    List<Schedule.Snapshot> snapshots(Schedule.QueueKey key);

    /**
     * The default ignores now and forwards row.key, so an override is needed for time-dependent
     * results.
     */
    default List<Schedule.Snapshot> snapshots(PrototypeStore.Tracking row, Instant now) {
        return snapshots(row.key);
    }

    boolean offline();

    boolean emergency();

    /**
     * Each call fetches snapshots again and reads offline() and emergency() at that moment, so the
     * timer reflects the current state rather than a cached one.
     */
    default Schedule.Timer countdown(Schedule.QueueKey key, Instant now) {
        return Schedule.countdown(key, snapshots(key), now, offline(), emergency());
    }

    default Schedule.Timer countdown(PrototypeStore.Tracking row, Instant now) {
        return countdown(row.key, now);
    }

    default Failure failure() {
        return offline() ? Failure.NETWORK : Failure.NONE;
    }

    List<Operator> operators();

    /**
     * Linear search that takes the first operator whose id matches. An unknown id gets a
     * placeholder with the id as its name, an empty region and no queues, so its toString gives "
     * · " followed by the id. orElse builds that placeholder on every call, even when a match is
     * found.
     */
    default Operator operator(String id) {
        return operators().stream()
                .filter(operator -> operator.id.equals(id))
                .findFirst()
                .orElse(new Operator(id, "", id, Collections.emptyList()));
    }

    final class Operator {
        public final String id;
        public final String region;
        public final String name;
        public final List<String> queues;
        public final String sourceUrl;
        public final String scheduleUrl;
        public final boolean structured;
        /**
         * The capability fields below are mutable and set after construction; their initial values
         * are the defaults every operator starts with.
         */
        public boolean addressSupported = true;
        public boolean rrSupported = true;
        public boolean placeSupported = false;
        public boolean outagesSupported = false;
        public boolean plannedSupported = true;
        public boolean addressOutagesSupported = false;
        /**
         * Boxed Boolean, so null is a third state next to true and false.
         */
        public Boolean placesAvailable = null;
        public boolean siteSupported = false;
        public String siteKind = "";
        public String siteBase = "";
        public String sitePage = "";
        public boolean siteAccounts = false;
        public boolean placeAccounts = false;
        /**
         * Both bounds start at 10.
         */
        public int placeAccountMin = 10;
        public int placeAccountMax = 10;
        public String siteSchedule = "";
        public String siteCekOperator = "";
        public String phoneOutagesKind = "";
        public String phoneOutagesUrl = "";
        public String phoneOutagesPage = "";
        public String sourceHelp = "";
        public String scopeNote = "";
        public List<String> areas = Collections.emptyList();
        // Empty falls back to the outage and planned-support flags.
        public String placeLookup = "";

        public boolean phoneOutages() {
            return "cv-planovi-avarijni-v1".equals(phoneOutagesKind);
        }

        public boolean phoneSchedule() {
            return siteSupported && "dtek-discon-v1".equals(siteKind) && "phone".equals(siteSchedule);
        }

        public boolean dtekSite() {
            return siteSupported && ("dtek-discon-v1".equals(siteKind)
                    || "dtek-server-v1".equals(siteKind));
        }

        public boolean poeSite() {
            return siteSupported && ("poe-disconn-v1".equals(siteKind)
                    || "poe-server-v1".equals(siteKind));
        }

        public boolean cvOutages() {
            // && binds tighter than ||, so this is phoneOutages() OR (this specific id AND
            // outagesSupported).
            return phoneOutages() || "chernivtsioblenergo".equals(id) && outagesSupported;
        }

        public boolean addressSchedule() {
            return siteSupported && "toe-poweron-v1".equals(siteKind)
                    && "address".equals(siteSchedule);
        }

        public boolean yasnoLookup() {
            return placeLookup.equals("yasno");
        }

        public boolean poweronLookup() {
            // With placeLookup empty and the default flags (outages false), this returns false;
            // setting outagesSupported to true makes it true.
            return placeLookup.isEmpty() ? outagesSupported : placeLookup.equals("poweron");
        }

        public boolean listLookup() {
            // With placeLookup empty and defaults (outages false, planned true), this gives false,
            // and so does poweronLookup, so an operator with no explicit placeLookup can match
            // none of the four lookup kinds.
            return placeLookup.isEmpty() ? (!outagesSupported && !plannedSupported) : placeLookup.equals("lists");
        }

        public boolean operatorLookup() {
            return placeLookup.equals("operator");
        }

        /**
         * The shorter constructors chain down with empty source and schedule links and structured
         * set to false.
         */
        public Operator(String id, String region, String name, List<String> queues) {
            this(id, region, name, queues, "", "");
        }

        public Operator(String id, String region, String name, List<String> queues,
                        String sourceUrl, String scheduleUrl) {
            this(id, region, name, queues, sourceUrl, scheduleUrl, false);
        }

        public Operator(String id, String region, String name, List<String> queues,
                        String sourceUrl, String scheduleUrl, boolean structured) {
            this.id = id;
            this.region = region;
            this.name = name;
            // Stores a read-only view of the given list.
            this.queues = Collections.unmodifiableList(queues);
            // hasDocument tests these stored values, that is, after they have passed through
            // SourceLinks.https.
            this.sourceUrl = SourceLinks.https(sourceUrl);
            this.scheduleUrl = SourceLinks.https(scheduleUrl);
            this.structured = structured;
        }

        public boolean hasDocument() {
            return !sourceUrl.isEmpty() && !scheduleUrl.isEmpty();
        }

        @Override public String toString() {
            return region + " · " + name;
        }
    }
}
