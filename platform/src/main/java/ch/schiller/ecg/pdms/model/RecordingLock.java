/*
 * Value object for a lock that one user holds on one station from a given time. Equality, hash and
 * clone all cover the same three fields.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * A lock on a recording: only the user who holds it, on the station that holds it, may change the recording.
 */
public class RecordingLock implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String user;
    private String deviceId;
    private ZonedDateTime lockTime;

    public RecordingLock(String user, String deviceId, ZonedDateTime lockTime) {
        this.user = user;
        this.deviceId = deviceId;
        this.lockTime = lockTime;
    }

    public String getUser() {
        return user;
    }

    /** The id of the station that holds the lock. */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Builds a new object through the constructor instead of calling super.clone, so no
     * CloneNotSupportedException can arise; the immutable ZonedDateTime is shared between both
     * objects.
     */
    @Override
    public RecordingLock clone() {
        return new RecordingLock(user, deviceId, lockTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecordingLock)) {
            return false;
        }
        RecordingLock other = (RecordingLock) obj;
        // lockTime takes part, so if the same user on the same station locks again later, the new
        // lock does not equal the old one.
        return Objects.equals(user, other.user) && Objects.equals(deviceId, other.deviceId)
                && Objects.equals(lockTime, other.lockTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, deviceId, lockTime);
    }
}
