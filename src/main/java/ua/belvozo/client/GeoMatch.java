/*
 * Turns Ukrainian address fragments (settlement, street, house number, admin area) into lowercase
 * comparison keys and picks the power operator whose region matches a geocoded admin area. core
 * does the shared folding, and settlementCore, streetCore and houseCore strip type tokens or check
 * the format on top of it. unique accepts a key only when exactly one item carries it. operator
 * walks the operators in list order against the static alias tables, which the static initializer
 * fills once and nothing changes later.
 */
package ua.belvozo.client;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text-matching helpers for settlements, streets, house numbers and operator regions.
 */
final class GeoMatch {

    /**
     * Alternation of street type tokens, shared by {@link #STREET_PREFIX} and {@link #STREET_SUFFIX}.
     */
    private static final String STREET_TYPES =
            "вулиця|вул\\.?|провулок|пров\\.?|проспект|просп\\.?|пр-т|пр\\.|"
                    + "бульвар|бульв\\.?|бул\\.?|б-р|площа|пл\\.|майдан|"
                    + "узвіз|проїзд|тупик|туп\\.?|алея|набережна|наб\\.?|шосе|"
                    + "квартал|кв-л|мікрорайон|мкр\\.?";

    /**
     * Lowercasing uses the Ukrainian locale so that case folding does not depend on the device's
     * default locale.
     */
    private static final Locale UK = Locale.forLanguageTag("uk-UA");

    /** Settlement type token at the start of a name: "місто ", "смт ", "м. ", "с ", "село ", "хутір ". */
    private static final Pattern SETTLEMENT_TYPE = Pattern.compile(
            "^(?:місто|м\\.|м(?=\\s)|селище міського типу|смт\\.?|селище|с-ще|"
                    + "село|с\\.|с(?=\\s)|хутір|х\\.|сел\\.)\\s*");

    /** Street type token at the start of a name: "вулиця ", "вул. ", "провулок ", "пр. ", "пл. ", "бульвар ", … */
    private static final Pattern STREET_PREFIX = Pattern.compile(
            "^(?:" + STREET_TYPES + ")(?:\\s+|(?<=\\.)\\s*)");

    /** Street type token at the end of a name: "Шевченка вул.", "Шевченка вулиця", …. */
    private static final Pattern STREET_SUFFIX = Pattern.compile(
            "\\s+(?:" + STREET_TYPES + ")$");

    /** House number token: "11", "16/33", "85/1", "3а". */
    private static final Pattern HOUSE = Pattern.compile(
            "\\d{1,4}\\p{L}?(?:/\\d{1,4}\\p{L}?)?");

    /**
     * Operator id → region stems it covers besides its own region name. Matching is by
     * {@code startsWith}, so shorter stems cover every inflection.
     */
    private static final Map<String, List<String>> REGION_ALIASES = new HashMap<>();

    /**
     * Operator id → city names (lowercase core, no "місто" prefix). Only used when the operator's
     * region is a city.
     */
    private static final Map<String, List<String>> CITY_ALIASES = new HashMap<>();

    /** Ukrainian oblast adjective → English and Russian stems of the oblast name (lowercase core). */
    private static final Map<String, List<String>> OBLAST_ALIASES = new HashMap<>();

    static {
        // Stems are compared with startsWith against core(adminArea), so they must already be
        // lowercase and folded.
        REGION_ALIASES.put("chernihivoblenergo", Arrays.asList("chernihiv", "chernigov", "черниговск"));
        REGION_ALIASES.put("rivneoblenergo", Arrays.asList("rivne", "rovno", "ровенск"));
        REGION_ALIASES.put("lvivoblenergo", Arrays.asList("lviv", "lvov", "львовск"));
        REGION_ALIASES.put("sumyoblenergo", Arrays.asList("sumy", "sumsk", "сумск"));
        REGION_ALIASES.put("kharkivoblenergo", Arrays.asList("kharkiv", "kharkov", "харьковск"));
        REGION_ALIASES.put("zhytomyroblenergo", Arrays.asList("zhytomyr", "zhitomir", "житомирск"));
        // City aliases are compared with contains, i.e. against the whole folded area, so "kyiv
        // city" matches only that exact string.
        CITY_ALIASES.put("dtekkem", Arrays.asList("kyiv", "kiev", "kyiv city", "киев", "город киев"));

        // Keyed by the first word of an operator's region.
        oblast("вінницька", "vinnyts", "vinnits", "винницк");
        oblast("волинська", "volyn", "волынск");
        oblast("дніпропетровська", "dnipropetrovsk", "dnepropetrovsk", "днепропетровск");
        oblast("донецька", "donetsk", "донецк");
        oblast("житомирська", "zhytomyr", "zhitomir", "житомирск");
        oblast("закарпатська", "zakarpat", "transcarpath", "закарпатск");
        oblast("запорізька", "zaporiz", "zaporozh", "запорожск");
        oblast("івано-франківська", "ivano-frankivsk", "ivano-frankovsk", "ивано-франковск");
        oblast("київська", "kyiv oblast", "kiev oblast", "kyivska", "киевская");
        oblast("кіровоградська", "kirovohrad", "kirovograd", "kropyvnyts", "кировоградск");
        oblast("луганська", "luhansk", "lugansk", "луганск");
        oblast("львівська", "lviv", "lvov", "львовск");
        oblast("миколаївська", "mykolai", "mykolay", "nikolaev", "николаевск");
        oblast("одеська", "odes", "одесск");
        oblast("полтавська", "poltav", "полтавск");
        oblast("рівненська", "rivne", "rovno", "ровенск");
        oblast("сумська", "sumy", "sumsk", "сумск");
        oblast("тернопільська", "ternopil", "ternopol", "тернопольск");
        oblast("харківська", "kharkiv", "kharkov", "харьковск");
        oblast("херсонська", "kherson", "херсонск");
        oblast("хмельницька", "khmelnyts", "khmelnits", "хмельницк");
        oblast("черкаська", "cherkas", "черкасск");
        oblast("чернівецька", "chernivts", "chernovts", "черновицк");
        oblast("чернігівська", "chernihiv", "chernigov", "черниговск");
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private GeoMatch() {
    }

    /** Lowercased, NFKC-folded, whitespace-collapsed, apostrophes unified to ASCII `'`. */
    static String core(String s) {
        // Null folds to "", so callers such as operator treat it like an empty string.
        if (s == null) return "";
        // NFKC runs first so compatibility forms fold before the apostrophe swaps, making
        // "Мар’їнка" and "Мар'їнка" equal. NBSP becomes a space before trim, because trim only
        // strips characters up to U+0020.
        return Normalizer.normalize(s, Normalizer.Form.NFKC)
                .replace('’', '\'').replace('ʼ', '\'').replace('`', '\'').replace('‘', '\'').replace('\u00A0', ' ')
                .trim()
                .replaceAll("\\s+", " ").toLowerCase(UK);
    }

    /**
     * Settlement name without its type token and parenthetical qualifier: "місто Бориспіль",
     * "м. Дніпро", "м Мар'їнка (Красноармійськ)" → "бориспіль" / "дніпро" / "мар'їнка".
     */
    static String settlementCore(String s) {
        // The greedy group runs from the first "(" to a ")" at the very end, so "м Мар'їнка
        // (Красноармійськ)" becomes "м мар'їнка". The "м" plus the lookahead for a space is then
        // removed, giving "мар'їнка".
        String c = core(s).replaceAll("\\s*\\(.*\\)$", "");
        return SETTLEMENT_TYPE.matcher(c).replaceFirst("").trim();
    }

    /** Street name without its type token: "вул. Катерининська" → "катерининська". */
    static String streetCore(String s) {
        // The raw input goes to streetName first, so type tokens are found before folding, and
        // core then lowercases the result.
        return core(streetName(s));
    }

    /** Street name without its type token, case kept: "Бульвар Івана Мазепи" → "Івана Мазепи". */
    static String streetName(String s) {
        // Offsets found in lower are applied to v, which assumes lowercasing keeps the length.
        String v = s == null ? "" : s.trim().replaceAll("\\s+", " ");
        String lower = v.toLowerCase(UK);
        Matcher prefix = STREET_PREFIX.matcher(lower);
        // Without the end check, input made only of a type token, e.g. "вул.", would become empty,
        // so it is kept as is.
        if (prefix.find() && prefix.end() < v.length()) {
            v = v.substring(prefix.end());
            lower = lower.substring(prefix.end());
        }
        // lower was cut in step with v, so the suffix offset is valid for v, e.g. "Шевченка вул."
        // → "Шевченка".
        Matcher suffix = STREET_SUFFIX.matcher(lower);
        if (suffix.find() && suffix.start() > 0) {
            v = v.substring(0, suffix.start());
        }
        return v.trim();
    }

    /**
     * Canonical house token, or null. Normalizes "11", "16 / 33" → "16/33", "3 а" → "3а", rejects anything that
     * is not a pure house number.
     */
    static String houseCore(String s) {
        // Spaces around "/" are dropped, as are spaces or hyphens between a digit and a letter:
        // "16 / 33" → "16/33", "3 - а" → "3а". "12-14" keeps its hyphen because a digit follows
        // it, so the full match fails and null is returned.
        String v = core(s).replaceAll("\\s*/\\s*", "/").replaceAll("(?<=\\d)[\\s-]+(?=\\p{L})", "");
        return HOUSE.matcher(v).matches() ? v : null;
    }

    /** Longest whitespace/dot/hyphen-delimited word of length ≥ 4 that differs from the input, or "". */
    static String longestWord(String core) {
        String best = "";
        // Splits on whitespace, dots and hyphens. With strict ">", the first of several equally
        // long words wins.
        for (String w : core.split("[\\s.\\-]+")) {
            if (w.length() > best.length()) best = w;
        }
        // "івано-франківськ" gives "франківськ". A one-word input equals core and gives "", as do
        // inputs whose words are all shorter than 4.
        return (best.length() >= 4 && !best.equals(core)) ? best : "";
    }

    /**
     * Index of the single item whose key equals {@code needle}, or -1 if there is none or more than one
     * (an ambiguous key must never produce a match).
     */
    static <T> int unique(List<T> items, Function<T, String> key, String needle) {
        // An empty needle never matches, even items whose key is "".
        if (needle == null || needle.isEmpty()) return -1;
        int found = -1;
        for (int i = 0; i < items.size(); i++) {
            if (needle.equals(key.apply(items.get(i)))) {
                // A second hit returns -1 at once, e.g. when two streets fold to the same core.
                if (found >= 0) return -1;
                found = i;
            }
        }
        return found;
    }

    /**
     * Called only from the static initializer, and a repeated region key replaces the earlier
     * aliases.
     */
    private static void oblast(String region, String... aliases) {
        OBLAST_ALIASES.put(region, Arrays.asList(aliases));
    }

    /**
     * Operator whose region matches the geocoded admin area: by city (settlement-type prefix), the
     * operator's own region name, regional aliases, then oblast-name fallback. Null when nothing matches.
     */
    static ScheduleRepository.Operator operator(String adminArea, List<ScheduleRepository.Operator> operators) {
        String area = core(adminArea);
        // An empty or null area returns null without scanning the operators.
        if (area.isEmpty()) return null;
        for (ScheduleRepository.Operator op : operators) {
            String region = core(op.region);
            // A region starting with a settlement type, e.g. "місто Київ", marks a city operator.
            // It matches only by settlement name or exact city alias, and continue skips the
            // prefix and alias checks below.
            if (SETTLEMENT_TYPE.matcher(region).lookingAt()) {
                // "Київ" and "м. Київ" both reduce to "київ" and match.
                if (settlementCore(area).equals(settlementCore(region))
                        || CITY_ALIASES.getOrDefault(op.id, Collections.emptyList()).contains(area)) {
                    return op;
                }
                continue;
            }
            // "харківська область" gives "харківська", which is used as the prefix test and as the
            // OBLAST_ALIASES key.
            String word = region.split(" ")[0];
            // An empty region gives word "", and startsWith("") is always true. The isEmpty guard
            // stops such an operator from matching every area.
            if (area.equals(region) || (!word.isEmpty() && area.startsWith(word))) {
                return op;
            }
            for (String alias : REGION_ALIASES.getOrDefault(op.id, Collections.emptyList())) {
                if (area.startsWith(alias)) return op;
            }
            // Oblast-name fallback keyed by the first word of the operator's region.
            for (String alias : OBLAST_ALIASES.getOrDefault(word, Collections.emptyList())) {
                // E.g. region "харківська область" and area "kharkiv oblast" match through the
                // stem "kharkiv".
                if (area.startsWith(alias)) return op;
            }
        }
        // The first operator to pass any check wins, so list order decides between operators whose
        // loose prefix tests overlap.
        return null;
    }
}
