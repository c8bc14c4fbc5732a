package ch.schiller.ecg.data;

/** Derives display names from signal names. */
final class SignalNames {

    private static final String[] PREFIXES = {"SPIRO_", "ERGO_", "EXER_", "SAECG_", "ETM_", "CCAA_"};

    private SignalNames() {
    }

    /** Drops a group prefix, for example SPIRO_FEV1_0 gives FEV1_0 and HR stays HR. */
    static String shortName(String name) {
        for (String prefix : PREFIXES) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                return name.substring(prefix.length());
            }
        }
        return name;
    }
}
