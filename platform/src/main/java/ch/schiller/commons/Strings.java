/*
 * Offers static string checks and transforms that accept null where noted. The XML unescaper walks
 * the text once and passes numeric references to a code point helper.
 */
package ch.schiller.commons;

/** Null-safe string helpers. */
public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** The leftmost {@code length} characters, or the whole string when it is shorter. */
    public static String left(String s, int length) {
        // A null string stays null. For example, left("abcdef", 3) gives "abc" and left("ab", 3)
        // gives "ab".
        return s == null || s.length() <= length ? s : s.substring(0, length);
    }

    /** Pads {@code s} on the left with {@code padChar} up to {@code length}; a longer string stays. */
    public static String padLeft(String s, int length, char padChar) {
        StringBuilder builder = new StringBuilder();
        // Appends one pad character for each position the string falls short of length, and none
        // when it is already long enough; padLeft("7", 3, '0') gives "007".
        for (int i = s.length(); i < length; i++) {
            builder.append(padChar);
        }
        return builder.append(s).toString();
    }

    /** Replaces the five XML entities and numeric character references by their characters. */
    public static String unescapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end > i) {
                String entity = s.substring(i + 1, end);
                String text = switch (entity) {
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "amp" -> "&";
                    case "quot" -> "\"";
                    case "apos" -> "'";
                    // Hex references start with #x and decimal ones with #. Any other unknown name
                    // yields null and is then copied as plain text.
                    default -> entity.startsWith("#x") ? codePoint(entity.substring(2), 16)
                            : entity.startsWith("#") ? codePoint(entity.substring(1), 10) : null;
                };
                // On success the whole entity is replaced and scanning resumes after the
                // semicolon. Otherwise only the ampersand is copied and scanning moves on by one
                // character, so "a &lt; b &bogus;" becomes "a < b &bogus;".
                if (text != null) {
                    out.append(text);
                    i = end + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Returns null when the digits don't parse or the number is no valid code point;
     * NumberFormatException is itself an IllegalArgumentException, so both cases land in the
     * catch.
     */
    private static String codePoint(String digits, int radix) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
