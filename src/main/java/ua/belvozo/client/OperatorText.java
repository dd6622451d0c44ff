/*
 * Cleans up an operator's cause text for display and returns it, or an empty string when any check
 * fails.
 */
package ua.belvozo.client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps operator text only when it has no e-mail, long number or capitalized word past the start. */
final class OperatorText {
    private static final Pattern WORD =
            Pattern.compile("[\\p{L}'’ʼ-]+");
    private static final Pattern NUMBER = Pattern.compile("\\d{5,}");
    private static final Set<String> ABBREVIATIONS = new HashSet<>(Arrays.asList(
            "ГПВ", "ГАВ", "СГАВ", "АЧР", "ГОП", "ГВСП", "ДТЕК",
            "НЕК", "ПЛ", "КЛ", "ТП", "РП", "ЛЕП", "ОСР"));

    private OperatorText() {}

    static String category(String value) {
        // Null becomes empty, and whitespace runs collapse to one space before the 120-character
        // limit is checked.
        String text = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (text.isEmpty() || text.length() > 120 || text.contains("@")
                || NUMBER.matcher(text).find()) return "";
        Matcher words = WORD.matcher(text);
        while (words.find()) {
            String word = words.group();
            if (!Character.isUpperCase(word.codePointAt(0))) continue;
            if (ABBREVIATIONS.contains(word)) continue;
            String before = text.substring(0, words.start()).trim();
            // A capital is allowed on the first word, right after an opening parenthesis, or on a
            // listed abbreviation. For example, "ремонт ПЛ" is kept and "ремонт Опори" is
            // rejected.
            if (!before.isEmpty() && !before.endsWith("(")) return "";
        }
        return text;
    }
}
