/*
 * Turns schedule data into Ukrainian text for display and for a plain text message to share.
 * Durations, clock times and state labels are small helpers. share combines them into a dated
 * header, warnings, the non-ON intervals, any assumed start times, the check time, a source line
 * and optional links. share refuses days that shareable rejects.
 */
package ua.belvozo.client;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class SchedulePresentation {
    static final String RIVNE_PAGE = "https://www.roe.vsei.ua/disconnections";

    private SchedulePresentation() {
    }

    /**
     * For example, 45 gives minutes only, 120 gives "2 год", and 90 gives "1 год 30 хв".
     */
    static String duration(long minutes) {
        if (minutes < 60) return minutes + " хв";
        long rest = minutes % 60;
        return rest == 0 ? (minutes / 60) + " год"
                : (minutes / 60) + " год " + rest + " хв";
    }

    /**
     * Measured between the instants the slot gives for that date, rather than as to minus from.
     */
    static long minutes(Schedule.Slot slot, LocalDate date) {
        return Duration.between(slot.begin(date), slot.end(date)).toMinutes();
    }

    /**
     * Locale.ROOT keeps ASCII digits. The day end, 1440, prints as 24:00.
     */
    static String time(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static String state(Schedule.State state) {
        switch (state) {
            case OFF:
                return "Відключення";
            case POSSIBLE:
                return "Можливе відключення";
            case ON:
                return "Світло";
        }
        // Any state not named in the switch gets the generic "not specified" label.
        return "Стан не вказано";
    }

    static String interval(Schedule.Slot slot, LocalDate date) {
        return time(slot.from) + "–" + time(slot.to) + " · "
                + duration(minutes(slot, date)) + " · " + state(slot.state);
    }

    /**
     * Sums OFF and POSSIBLE minutes separately. The POSSIBLE part is added only when it is above
     * zero.
     */
    static String total(Schedule.Snapshot day) {
        long off = 0, possible = 0;
        for (Schedule.Slot slot : day.slots) {
            if (slot.state == Schedule.State.OFF) off += minutes(slot, day.date);
            if (slot.state == Schedule.State.POSSIBLE) possible += minutes(slot, day.date);
        }
        return "За добу: " + duration(off) + " відключень"
                + (possible > 0 ? " · ще " + duration(possible) + " можливих" : "");
    }

    /**
     * Sharing needs a published, continuous day with a known observation time. share uses
     * observedAt without a null check.
     */
    static boolean shareable(Schedule.Snapshot day) {
        return day != null && day.availability == Schedule.Availability.PUBLISHED
                && day.continuous() && day.observedAt != null;
    }

    static String share(Schedule.Snapshot day, String smartName, Instant now,
                        boolean offline, boolean emergency, boolean preview) {
        return share(day, smartName, now, offline, emergency, preview, Collections.emptyList());
    }

    /**
     * Throws IllegalArgumentException for days that shareable rejects, so callers should test
     * shareable first.
     */
    static String share(Schedule.Snapshot day, String smartName, Instant now,
                        boolean offline, boolean emergency, boolean preview,
                        List<ShareLinks.Link> links) {
        if (!shareable(day)) throw new IllegalArgumentException("No complete schedule to share");
        // Account-based days get an account label. Queue ids of one or two digits followed by .1
        // or .2, such as "3.1" or "12.2", show as a queue number. Anything else gets a generic
        // label.
        String queue = day.listedEvents
                ? "За рахунком"
                : day.key.queueId.matches("[1-9]\\d?\\.[12]")
                        ? "Черга " + day.key.queueId
                        : "Графік";
        if (smartName != null && !smartName.trim().isEmpty()) {
            queue += " · " + smartName.trim();
        }
        StringBuilder text = new StringBuilder("Є-Енергія\n")
                .append(preview ? "ДЕМОНСТРАЦІЙНИЙ ПРИКЛАД\n" : "")
                .append(day.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                .append(" · ").append(queue).append("\nЧас за Києвом\n");
        // The emergency notice takes precedence over the stale-data notice, so only one of them
        // appears.
        if (emergency) {
            text.append("Аварійні відключення: графік може не діяти\n");
        } else if (offline || day.problem(now) != Schedule.Reason.NONE) {
            text.append("Збережені дані — потрібне оновлення\n");
        }
        text.append(total(day)).append("\n\n");
        for (Schedule.Slot slot : day.slots) {
            // Only outage and possible-outage slots are listed. The next line tells the reader
            // that all other time has power according to the schedule.
            if (slot.state != Schedule.State.ON) text.append(interval(slot, day.date)).append('\n');
        }
        text.append("\nПоза цими інтервалами — світло за графіком.\n");
        for (Schedule.StartAssumption assumed : day.startAssumptions) {
            text.append(time(assumed.from)).append('–').append(time(assumed.to))
                    .append(": початок прийнято від часу публікації уточнення");
            // The source link is shown only when it matches the one allowed channel post pattern.
            // Other links are left out of the message.
            if (assumed.sourceUrl.matches("https://t\\.me/chernigivoblenergo/[0-9]+")) {
                text.append(" · ").append(assumed.sourceUrl);
            }
            text.append('\n');
        }
        text.append("Перевірено ")
                .append(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(Schedule.ZONE)
                        .format(day.observedAt));
        // The attribution depends on the day's source. An unlisted day whose link matches neither
        // pattern gets no source line.
        if (!day.listedEvents && day.sourceUrl.matches("https://t\\.me/chernigivoblenergo/[0-9]+")) {
            text.append("\nЧернігівобленерго: ").append(day.sourceUrl);
        } else if (!day.listedEvents && day.sourceUrl.equals(RIVNE_PAGE)) {
            text.append("\nРівнеобленерго: ").append(day.sourceUrl);
        } else if (day.listedEvents) {
            text.append("\nДжерело: бот оператора");
        }
        text.append("\nГрафік може змінитися; фактична наявність світла не вимірюється.");
        // The closing block and its links are added only when links are given. The short overload
        // always passes none.
        if (!links.isEmpty()) {
            text.append("\n\nЄ-Енергія — графіки відключень та сповіщення");
            for (ShareLinks.Link link : links) {
                text.append('\n').append(link.label).append(": ").append(link.url);
            }
        }
        return text.toString();
    }
}
