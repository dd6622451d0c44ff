/*
 * Gate for links that come from the server or an operator site before the app stores, shows or
 * opens them: only a well-formed absolute https address with a host is kept, and it is kept
 * unchanged. Pure and stateless, so it runs on any thread, JSON parsing included.
 */
package ua.belvozo.client;

import java.net.URI;
import java.net.URISyntaxException;

final class SourceLinks {
    private SourceLinks() {}

    /**
     * Returns url itself, or "" when it is null, does not parse as a URI, is not https or has no
     * host. Example: "https://www.dtek-kem.com.ua/ua/shutdowns" is returned as it is, while
     * "http://example.ua/", "javascript:alert(1)", "null" and "https:///path" give "".
     */
    static String https(String url) {
        if (url == null) return "";
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isEmpty() ? url : "";
        } catch (URISyntaxException e) {
            return "";
        }
    }
}
