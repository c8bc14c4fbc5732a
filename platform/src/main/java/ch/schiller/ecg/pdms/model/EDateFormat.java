/*
 * Maps each selectable date format to its pattern, which orders day, month and four-digit year
 * with differing separators.
 */
package ch.schiller.ecg.pdms.model;

/** The date formats a user can choose. */
public enum EDateFormat {
    /**
     * "dd.MM.yyyy" shows the ninth of March as 09.03 followed by the year.
     */
    Format1("dd.MM.yyyy"),
    Format2("dd/MM/yyyy"),
    Format3("MM/dd/yyyy"),
    Format4("yyyy-MM-dd"),
    Format5("dd-MM-yyyy");

    private final String pattern;

    EDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
