/*
 * Pairs each clock format a user can choose with one pattern without seconds and one with them.
 * Format1 is a 24-hour clock; Format2 is a 12-hour clock with an AM/PM marker, given by the
 * pattern letters hh and a.
 */
package ch.schiller.ecg.pdms.model;

/** The time formats a user can choose; the pattern without seconds and the one with them. */
public enum ETimeFormat {
    Format1("HH:mm", "HH:mm:ss"),
    Format2("hh:mm a", "hh:mm:ss a");

    private final String pattern;
    private final String patternWithSeconds;

    ETimeFormat(String pattern, String patternWithSeconds) {
        this.pattern = pattern;
        this.patternWithSeconds = patternWithSeconds;
    }

    public String getPattern() {
        return pattern;
    }

    public String getPatternWithSeconds() {
        return patternWithSeconds;
    }
}
