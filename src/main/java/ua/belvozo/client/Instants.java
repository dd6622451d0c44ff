/*
 * Converts ISO-8601 offset timestamp text to an Instant; malformed text makes OffsetDateTime.parse
 * throw DateTimeParseException.
 */
package ua.belvozo.client;

import java.time.Instant;
import java.time.OffsetDateTime;

/**
 * One place for reading the server's timestamps. {@link #parse} accepts any zone
 * offset, not only {@code Z}.
 */
final class Instants {

    private Instants() {
    }

    static Instant parse(final CharSequence text) {
        return OffsetDateTime.parse(text).toInstant();
    }
}
