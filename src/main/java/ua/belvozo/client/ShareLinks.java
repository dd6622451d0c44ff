/*
 * Validates labelled links for share text and reads them from a JSON array, keeping at most MAX
 * entries with distinct URLs. printed gives a shorter display form of a link address.
 */
package ua.belvozo.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareLinks {
    static final int MAX = 3;

    static final class Link {
        final String label;
        final String url;

        /**
         * Private, so every Link has passed the checks in link().
         */
        private Link(String label, String url) {
            this.label = label;
            this.url = url;
        }
    }

    static Link link(String rawLabel, String rawUrl) {
        String label = rawLabel == null ? "" : rawLabel.trim();
        // Labels must be short and free of invisible or direction-changing characters;
        // the link must be an unchanged HTTPS address with a dotted host.
        if (label.isEmpty() || label.length() > 32 || label.codePoints()
                .anyMatch(ShareLinks::hidden)) {
            return null;
        }
        if (rawUrl == null || rawUrl.length() > 200
                || !SourceLinks.https(rawUrl).equals(rawUrl)) return null;
        boolean addressable;
        try {
            // URI.create throws on bad syntax, and getHost() returns null when there is no host;
            // both surface as runtime exceptions caught below and yield null.
            addressable = URI.create(rawUrl).getHost().contains(".");
        } catch (RuntimeException exception) {
            return null;
        }
        return addressable ? new Link(label, rawUrl) : null;
    }

    static String printed(String url) {
        String shown = url.startsWith("https://") ? url.substring("https://".length()) : url;
        return shown.isEmpty() || shown.indexOf('/') != shown.length() - 1
                ? shown : shown.substring(0, shown.length() - 1);
    }

    private static boolean hidden(int cp) {
        // Control and format characters and line or paragraph separators.
        int type = Character.getType(cp);
        // isISOControl covers the C0 and C1 control ranges.
        return Character.isISOControl(cp) || type == Character.FORMAT
                || type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR;
    }

    /**
     * A null array gives an empty list. Non-object entries and invalid links are skipped, and a
     * repeated URL keeps its first label. The loop stops once MAX links are collected, so later
     * rows are never examined.
     */
    static List<Link> read(JSONArray rows) {
        var links = new ArrayList<Link>();
        var seen = new HashSet<String>();
        for (int i = 0; rows != null && i < rows.length() && links.size() < MAX; i++) {
            JSONObject row = rows.optJSONObject(i);
            Link link = row == null ? null : link(row.optString("label", ""), row.optString("url", ""));
            if (link != null && seen.add(link.url)) links.add(link);
        }
        return Collections.unmodifiableList(links);
    }

    private ShareLinks() {
    }
}
