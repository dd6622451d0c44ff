/*
 * Defines the in-app guidance: which tour steps each page has, which screen each flow must start
 * from, which tour steps the device can show, and which feature announcements a user has not yet
 * seen. A flow name selects a list of steps in steps(). available() filters that list by device
 * capabilities, and resolve() moves a stored cursor to the next step that can be shown. unseen()
 * compares FEATURES with the stored baseline version and the acknowledged ids. safe() checks
 * whether the app is in a state where guidance may appear.
 */
package ua.belvozo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class Education {
    /**
     * One announced feature: its id, the version number it arrived in, the flow page that opening
     * it starts, and string resource ids for its title and body.
     */
    static final class Feature {
        final String id;
        final int version;
        final String flow;
        final int title;
        final int body;

        Feature(String recordId, int introducedIn, String page, int titleId, int bodyId) {
            id = recordId;
            version = introducedIn;
            flow = page;
            title = titleId;
            body = bodyId;
        }
    }

    /**
     * Step list used for the general tour and for any page that steps() does not recognise.
     */
    static final List<String> BASICS = Arrays.asList("add", "days", "graph", "freshness", "push", "widget");

    /**
     * Ordered by version from newest to oldest, and unseen() keeps this order. A feature is
     * compared with the baseline through its version, so any baseline of 72 or above hides every
     * entry here.
     */
    static final List<Feature> FEATURES = Arrays.asList(
            new Feature("map-periods", 72, "map", R.string.map_periods_news_title, R.string.map_periods_news_body),
            new Feature("possible-reasons", 66, "schedule", R.string.possible_reasons_news_title, R.string.possible_reasons_news_body),
            new Feature("poltava-lists", 63, "places", R.string.poltava_lists_news_title, R.string.poltava_lists_news_body),
            new Feature("server-sites", 62, "places", R.string.server_sites_news_title, R.string.server_sites_news_body),
            new Feature("sumy-server", 61, "places", R.string.sumy_server_news_title, R.string.sumy_server_news_body),
            new Feature("ternopil-accounts", 59, "places", R.string.ternopil_accounts_news_title, R.string.ternopil_accounts_news_body),
            new Feature("ternopil-address", 57, "places", R.string.ternopil_address_news_title, R.string.ternopil_address_news_body),
            new Feature("ternopil-server", 56, "places", R.string.ternopil_server_news_title, R.string.ternopil_server_news_body),
            new Feature("ternopil-places", 54, "places", R.string.ternopil_news_title, R.string.ternopil_news_body),
            new Feature("power-status", 53, "power", R.string.power_news_title, R.string.power_news_body),
            new Feature("account-search", 51, "places", R.string.account_search_news_title, R.string.account_search_news_body),
            new Feature("poltava-places", 50, "places", R.string.poltava_places_news_title, R.string.poltava_places_news_body),
            new Feature("chernivtsi-outages", 50, "places", R.string.chernivtsi_outages_news_title, R.string.chernivtsi_outages_news_body),
            new Feature("mykolaiv-places", 47, "places", R.string.mykolaiv_places_news_title, R.string.mykolaiv_places_news_body),
            new Feature("kyiv-places", 47, "places", R.string.kyiv_places_news_title, R.string.kyiv_places_news_body),
            new Feature("zhytomyr-places", 40, "places", R.string.zhytomyr_places_news_title, R.string.zhytomyr_places_news_body),
            new Feature("lock-screen-widget", 38, "lock-widget", R.string.lock_widget_news_title, R.string.lock_widget_news_body),
            new Feature("map-pick", 36, "map-pick", R.string.geo_map_news_title, R.string.geo_map_news_body),
            new Feature("outage-map", 35, "map", R.string.map_news_title, R.string.map_news_body),
            new Feature("geolocation", 34, "geo", R.string.geo_news_title, R.string.geo_news_body),
            new Feature("chernihiv-outages", 32, "address", R.string.address_outages_news_title, R.string.address_outages_news_body),
            new Feature("lviv-places", 31, "places", R.string.lviv_places_news_title, R.string.lviv_places_news_body),
            new Feature("rivne-places", 30, "places", R.string.places_news_title, R.string.places_news_body),
            new Feature("rivne-region", 29, "regions", R.string.rivne_news_title, R.string.rivne_news_body),
            new Feature("address-objects", 24, "address", R.string.by_address, R.string.address_news_body),
            new Feature("rr-history", 21, "events", R.string.rr_history_news_title, R.string.rr_history_news_body),
            new Feature("rr-timeline", 19, "rr-timeline", R.string.rr_graph_news_title, R.string.rr_graph_news_body),
            new Feature("rr-subscriptions", 18, "rr", R.string.rr_news_title, R.string.rr_news_body),
            new Feature("account-data", 17, "privacy", R.string.privacy_news_title, R.string.privacy_news_body),
            new Feature("schedule-history", 16, "events", R.string.history_news_title, R.string.history_news_body),
            new Feature("contextual-tips", 13, "basics", R.string.learn_news_title, R.string.learn_news_body),
            new Feature("home-widget", 11, "widget", R.string.learn_widget_title, R.string.learn_widget_body),
            new Feature("schedule-countdown", 10, "schedule", R.string.learn_graph_title, R.string.learn_graph_body),
            new Feature("background-push", 9, "push", R.string.learn_push_title, R.string.learn_push_body));

    /**
     * Returns the ordered step list for a flow. Both schedule-style pages share the three-step
     * days/graph/freshness tour. Any other unlisted page, including "basics", falls back to
     * BASICS; a null page would throw, because switch on a String needs a value.
     */
    static List<String> steps(String page) {
        switch (page) {
            case "rr": return Collections.singletonList("rr");
            case "address": return Collections.singletonList("address");
            case "regions": return Collections.singletonList("regions");
            case "places": return Collections.singletonList("places");
            case "geo": return Collections.singletonList("geo");
            case "map-pick": return Collections.singletonList("map-pick");
            case "map": return Collections.singletonList("map");
            case "power": return Collections.singletonList("power");
            case "schedule":
            case "rr-timeline": return Arrays.asList("days", "graph", "freshness");
            case "push": return Collections.singletonList("push");
            case "events": return Collections.singletonList("events");
            case "widget": return Collections.singletonList("widget");
            case "lock-widget": return Collections.singletonList("lock-widget");
            case "privacy": return Collections.singletonList("privacy");
            default: return BASICS;
        }
    }

    /**
     * Returns the screen a flow must open on: adding flows use "add", settings-like flows use
     * "profile", and everything else, including the schedule and map flows, uses "home".
     */
    static String route(String page) {
        switch (page) {
            case "rr":
            case "address":
            case "regions":
            case "places":
            case "geo":
            case "map-pick": return "add";
            case "events": return "events";
            case "push": return "push";
            case "widget":
            case "lock-widget":
            case "privacy": return "profile";
            default: return "home";
        }
    }

    /**
     * Keeps the order of steps() and drops any step whose capability flag is false. One widget
     * flag controls both the home-screen and lock-screen widget steps, and steps not named here
     * always pass.
     */
    static List<String> available(String page, boolean days, boolean graph, boolean freshness, boolean push,
            boolean widget) {
        List<String> result = new ArrayList<>();
        for (String step : steps(page)) {
            if (step.equals("days") && !days) continue;
            if (step.equals("graph") && !graph) continue;
            if (step.equals("freshness") && !freshness) continue;
            if (step.equals("push") && !push) continue;
            if ((step.equals("widget") || step.equals("lock-widget")) && !widget) continue;
            result.add(step);
        }
        return result;
    }

    /**
     * Searches from the cursor's position in the page's steps, or from 0 when the cursor is not in
     * the list (indexOf gives -1), and returns the first visible step. For example, with
     * "schedule", cursor "graph" and visible [days, freshness], graph is skipped and "freshness"
     * is returned. Null means no step remains.
     */
    static String resolve(String page, String cursor, List<String> visible) {
        List<String> steps = steps(page);
        for (int index = Math.max(0, steps.indexOf(cursor)); index < steps.size(); index++) {
            if (visible.contains(steps.get(index))) return steps.get(index);
        }
        return null;
    }

    /**
     * A feature is returned only if it is newer than the baseline, present in visible, and not yet
     * acknowledged. With the store's default baseline, the app's version code, nothing in FEATURES
     * qualifies.
     */
    static List<Feature> unseen(int baseline, Set<String> acknowledged, Set<String> visible) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : FEATURES) {
            if (feature.version > baseline && visible.contains(feature.id) && !acknowledged.contains(feature.id)) {
                result.add(feature);
            }
        }
        return result;
    }

    /**
     * True only when the app is resumed, the user is signed in, nothing is busy, no outside
     * navigation is in progress, and the route is one of the five listed screens.
     */
    static boolean safe(boolean resumed, boolean signedIn, boolean busy, boolean externalNavigation, String route) {
        return resumed && signedIn && !busy && !externalNavigation
                && Arrays.asList("home", "profile", "push", "events", "add").contains(route);
    }
}
