/*
 * Provides static helpers for dates during import. The marker date 0001-01-01 tells an import to
 * remove a stored date, and mergeDate resolves an imported date against the current one using it.
 */
package ch.schiller.utils;

import java.time.LocalDate;

/** Helpers for values of the domain model. */
public final class DomainModelHelpers {

    /**
     * A date that means "delete this date": an import that sets it asks for the stored date to be removed. Compare
     * with {@link #isDeleteDate(LocalDate)}; no real date of the domain lies this early.
     */
    public static final LocalDate DELETE_DATE = LocalDate.of(1, 1, 1);

    private DomainModelHelpers() {
    }

    /** True if the date is the marker {@link #DELETE_DATE}. */
    public static boolean isDeleteDate(LocalDate date) {
        // Null-safe, because equals is called on the constant; null gives false.
        return DELETE_DATE.equals(date);
    }

    /**
     * The value an import leaves: the current value if the imported one is null, null if the imported one is the
     * delete marker, else the imported one.
     */
    public static LocalDate mergeDate(LocalDate current, LocalDate imported) {
        // Null means no value was imported, so the current one stays. For example, current
        // 2020-05-01 with imported null keeps 2020-05-01, imported DELETE_DATE gives null, and
        // imported 2021-01-01 gives 2021-01-01.
        if (imported == null) {
            return current;
        }
        return isDeleteDate(imported) ? null : imported;
    }
}
