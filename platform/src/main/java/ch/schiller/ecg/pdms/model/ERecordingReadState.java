/*
 * Maps the read states to the byte a recording keeps in its markAsRead field, 0 for unread and 1
 * for read, so a new recording's default 0 reads as UNREAD.
 */
package ch.schiller.ecg.pdms.model;

/** Whether a recording was read (reviewed) since it was stored. */
public enum ERecordingReadState {
    UNREAD((byte) 0), READ((byte) 1);

    private final byte value;

    ERecordingReadState(byte value) {
        this.value = value;
    }

    /** The value stored in {@link Recording#getMarkAsRead()}. */
    public byte getByte() {
        return value;
    }
}
