/*
 * Lists the GDT field labels, each pairing the four-character label a field carries with a maximum
 * content length. fromId resolves a label read from input, and getMaxLength gives the limit
 * recorded for that field.
 */
package ch.schiller.recording.gdt.model;

public enum EGDTFieldLabel {
    PAT_ID("3000", 10),
    PAT_LASTNAME("3101", 28),
    PAT_FIRSTNAME("3102", 28),
    PAT_BIRTHDATE("3103", 8),
    PAT_GENDER("3110", 1),
    /**
     * Integer.MAX_VALUE is the largest int, so no String length can exceed it and such fields
     * carry no effective cap.
     */
    PAT_HEIGHT("3622", Integer.MAX_VALUE),
    PAT_WEIGHT("3623", Integer.MAX_VALUE),
    PAT_ETHNIC("3629", Integer.MAX_VALUE),
    STORAGE_DATE("6200", 8),
    STORAGE_TIME("6201", 6),
    INTERPRETATION("6220", 60),
    COMMENT("6227", 60),
    RESULTS_TABLE("6228", 60),
    ARCHIVE_FILE("6302", 60),
    ARCHIVE_FILE_FORMAT("6303", 60),
    ARCHIVE_FILE_CONTENT_INFO("6304", 60),
    ARCHIVE_FILE_REF("6305", 60),
    SET_ID("8000", 4),
    SET_LENGTH("8100", 5),
    ORDER_ID("8310", Integer.MAX_VALUE),
    RECEIVER_ID("8315", 8),
    SENDER_ID("8316", 8),
    EXAM_TYPE("8402", 6),
    TESTPARAM_ID("8410", 20),
    TESTPARAM_NAME("8411", 60),
    TESTPARAM_VALUE("8420", Integer.MAX_VALUE),
    TESTPARAM_UNIT("8421", 60),
    ACQUISITION_DATE("8432", 8),
    ACQUISITION_TIME("8439", 6),
    TESTRELATED_INFO("8470", 60),
    TESTPARAM_RESULT_TEXT("8480", 60),
    SIGNATURE("8990", 60),
    GDT_VERSION("9218", 5),
    VISIT_ID("4100", Integer.MAX_VALUE),
    FILE_PATH("9996", Integer.MAX_VALUE),
    FILE_NAME("9997", Integer.MAX_VALUE),
    DEVICE_ID("9998", Integer.MAX_VALUE),
    /**
     * UNDEFINED is also the fallback of fromId, so a field labelled "9999" and an unrecognized
     * label resolve to the same constant.
     */
    UNDEFINED("9999", Integer.MAX_VALUE);

    private final String id;
    private final int maxLength;

    EGDTFieldLabel(String id, int maxLength) {
        this.id = id;
        this.maxLength = maxLength;
    }

    public String getId() {
        return id;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Exact string match against every constant; an unknown, null or padded ID such as " 3000"
     * falls back to UNDEFINED instead of throwing, so callers must compare with UNDEFINED to
     * detect an unrecognized label.
     */
    public static EGDTFieldLabel fromId(String id) {
        for (EGDTFieldLabel fieldLabel : EGDTFieldLabel.values()) {
            if (fieldLabel.getId().equals(id)) {
                return fieldLabel;
            }
        }
        return EGDTFieldLabel.UNDEFINED;
    }
}
