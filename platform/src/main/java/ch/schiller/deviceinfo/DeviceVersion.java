/*
 * Pairs a version's text with a number that orders versions: of derives the number from the text,
 * while the constructor takes it as given.
 */
package ch.schiller.deviceinfo;

import java.util.Objects;

/** The software version of the station: its name (for example 1.4.2) and a number that grows with each version. */
public final class DeviceVersion {
    private final String versionName;
    private final long versionId;

    public DeviceVersion(String versionName, long versionId) {
        // A null name throws NullPointerException here, but the id is stored without any check.
        this.versionName = Objects.requireNonNull(versionName);
        this.versionId = versionId;
    }

    /**
     * The version of a dotted name: each of up to three parts (major, minor, patch) gets three decimal places, so
     * 1.4.2 has the id 1004002. Parts that are not numbers count as 0.
     */
    public static DeviceVersion of(String versionName) {
        // Splits at dots, hyphens, plus signs and spaces, so 1.4.2-beta gives 1, 4, 2 and beta,
        // and the id 1004002. Only the first three parts count, and a missing part counts as 0, so
        // 2.10 gives 2010000.
        String[] parts = versionName.split("[.\\-+ ]");
        long id = 0;
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                try {
                    // Capping at 999 keeps each part within its three digits, so the id never
                    // exceeds 999999999. An empty part, as in 1..2, throws and ends up as 0 like
                    // any other text.
                    part = Math.min(999, Long.parseLong(parts[i]));
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            id = id * 1000 + part;
        }
        return new DeviceVersion(versionName, id);
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionId() {
        return versionId;
    }

    @Override
    public String toString() {
        return versionName + " (" + versionId + ")";
    }
}
