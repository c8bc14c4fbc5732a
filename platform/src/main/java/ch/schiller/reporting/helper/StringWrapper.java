/*
 * Turns a text into printable lines: it splits at any line break, wraps each line longer than the
 * limit at a space or hard-cuts it, and drops trailing empty lines.
 */
package ch.schiller.reporting.helper;

import java.util.ArrayList;
import java.util.List;

/** Breaks a text into printable lines. */
public final class StringWrapper {

    private StringWrapper() {
    }

    /**
     * Splits the text at its line breaks and wraps every line longer than the wrap length at the last
     * space before it; a word longer than a line is cut. A null text gives no lines.
     */
    public static List<String> splitAndWrapLongLines(String text, int wrapLength) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        // At least 1, so each hard cut shortens the rest; with 0 the loop would never end.
        int length = Math.max(1, wrapLength);
        for (String line : text.split("\\r?\\n|\\r", -1)) {
            String rest = line.stripTrailing();
            while (rest.length() > length) {
                // The search includes index length, so "abc def" at 3 gives "abc" then "def"; -1
                // or 0 means no usable space.
                int cut = rest.lastIndexOf(' ', length);
                if (cut <= 0) {
                    lines.add(rest.substring(0, length));
                    rest = rest.substring(length);
                } else {
                    lines.add(rest.substring(0, cut).stripTrailing());
                    rest = rest.substring(cut + 1);
                }
                rest = rest.stripLeading();
            }
            lines.add(rest);
        }
        // trailing empty lines print nothing
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }
}
