/*
 * Chooses the headline, detail line and state shown for an object from the displayed day snapshot
 * and its countdown timer. A failure, changed queue, missing snapshot or snapshot problem yields
 * an unavailable message, unless today's timer already reports an off or possible outage.
 * Otherwise a day other than today shows its total, and today is described by the timer's kind
 * using local times and durations. All text is Ukrainian, and times are formatted in
 * Schedule.ZONE.
 */
package ua.belvozo.client;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import ua.belvozo.client.Schedule.Reason;
import ua.belvozo.client.Schedule.Snapshot;
import ua.belvozo.client.Schedule.State;
import ua.belvozo.client.Schedule.Timer;
import ua.belvozo.client.Schedule.TimerKind;

final class ObjectSummary {
    final String title;
    final String detail;
    final State state;

    ObjectSummary(String title, String detail, State state) {
        this.title = title;
        this.detail = detail;
        this.state = state;
    }

    /**
     * In the boolean form, offline maps to a network failure, which the other overload reports as
     * a generic no-internet message.
     */
    static ObjectSummary of(
            Snapshot displayed, Timer timer, Instant now, boolean offline, boolean changedQueue) {
        return of(displayed, timer, now,
                offline ? ScheduleRepository.Failure.NETWORK : ScheduleRepository.Failure.NONE,
                changedQueue);
    }

    static ObjectSummary of(Snapshot displayed, Timer timer, Instant now,
            ScheduleRepository.Failure failureValue, boolean changedQueue) {
        boolean offline = failureValue != ScheduleRepository.Failure.NONE;
        // Problems are ranked in order: any failure, then a changed queue reported as an
        // emergency, then a missing snapshot, then the snapshot's own problem.
        Reason problem = offline ? Reason.OFFLINE
                : changedQueue ? Reason.EMERGENCY
                : displayed == null ? Reason.MISSING
                        : displayed.problem(now);
        // A current off or possible timer for today overrides a snapshot problem such as stale or
        // incomplete data, so a known outage is still shown. Failures and a changed queue are
        // never overridden.
        boolean partialCurrent = !offline && !changedQueue && displayed != null
                && displayed.date.equals(now.atZone(Schedule.ZONE).toLocalDate())
                && timer != null
                && (timer.kind == TimerKind.CURRENT_OFF || timer.kind == TimerKind.POSSIBLE_NOW);
        if (problem != Reason.NONE && !partialCurrent) return unavailable(problem, failureValue);
        // Reaching this point means displayed is set, either because there is no problem or
        // through partialCurrent.
        if (!displayed.date.equals(now.atZone(Schedule.ZONE).toLocalDate())) {
            return new ObjectSummary(
                    SchedulePresentation.total(displayed),
                    "За опублікованим графіком",
                    State.UNKNOWN);
        }
        switch (timer.kind) {
            case UNTIL:
                return new ObjectSummary("Світло за графіком",
                        "Відключення " + at(timer.startsAt, now)
                                + " · через " + duration(timer.minutes),
                        State.ON);
            case NO_MORE:
                return new ObjectSummary("Світло за графіком",
                        timer.tomorrowUnavailable
                                ? "До кінця доби без відключень"
                                : "У доступному графіку відключень немає",
                        State.ON);
            case CURRENT_OFF:
                return new ObjectSummary("Відключення за графіком",
                        timer.endsAt == null
                                ? "Час увімкнення ще не підтверджено"
                                : "Увімкнення " + at(timer.endsAt, now)
                                        + " · через " + duration(timer.minutes),
                        State.OFF);
            case POSSIBLE_NOW:
                return new ObjectSummary("Можливе відключення",
                        "Точний стан не визначено графіком", State.POSSIBLE);
            // Remaining timer kinds are described through the timer's own reason.
            default:
                return unavailable(timer.reason, failureValue);
        }
    }

    private static ObjectSummary unavailable(
            Reason problem, ScheduleRepository.Failure failureValue) {
        // Only OFFLINE distinguishes the failure: server, rejected schedule or, for any other
        // failure, no internet. MISSING says the schedule awaits publication, and every other
        // reason says the exact countdown is unavailable.
        switch (problem) {
            case OFFLINE:
                return new ObjectSummary(
                        failureValue == ScheduleRepository.Failure.SERVER
                                ? "Сервер недоступний"
                                : failureValue == ScheduleRepository.Failure.REJECTED
                                        ? "Графік не прочитано"
                                        : "Немає інтернету",
                        "Точний відлік недоступний", State.UNKNOWN);
            case EMERGENCY:
                return new ObjectSummary("Аварійні відключення",
                        "Точний відлік недоступний", State.UNKNOWN);
            case STALE:
                return new ObjectSummary("Дані потребують оновлення",
                        "Точний відлік недоступний", State.UNKNOWN);
            case SOURCE_ERROR:
                return new ObjectSummary("Джерело недоступне",
                        "Точний відлік недоступний", State.UNKNOWN);
            case INCOMPLETE:
                return new ObjectSummary("Неповний графік",
                        "Точний відлік недоступний", State.UNKNOWN);
            case FUTURE_TIMESTAMP:
                return new ObjectSummary("Перевірте час пристрою",
                        "Точний відлік недоступний", State.UNKNOWN);
            case MISSING:
                return new ObjectSummary("Графік ще недоступний",
                        "Очікуємо публікацію оператора", State.UNKNOWN);
            default:
                return new ObjectSummary("Графік ще недоступний",
                        "Точний відлік недоступний", State.UNKNOWN);
        }
    }

    private static String at(Instant instant, Instant now) {
        // An instant on the same local day prints only hours and minutes; any other day also gets
        // day and month.
        String pattern = instant.atZone(Schedule.ZONE).toLocalDate()
                .equals(now.atZone(Schedule.ZONE).toLocalDate())
                ? "о HH:mm" : "dd.MM о HH:mm";
        return DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("uk"))
                .withZone(Schedule.ZONE)
                .format(instant);
    }

    private static String duration(long minutes) {
        // A zero countdown reads as less than one minute rather than as a zero duration.
        if (minutes == 0) return "менш ніж 1 хв";
        return SchedulePresentation.duration(minutes);
    }
}
