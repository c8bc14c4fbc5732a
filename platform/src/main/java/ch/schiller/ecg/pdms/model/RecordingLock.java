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

    public RecordingLock() {
    }

    public RecordingLock(String user, String deviceId, ZonedDateTime lockTime) {
        this.user = user;
        this.deviceId = deviceId;
        this.lockTime = lockTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** The id of the station that holds the lock. */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public ZonedDateTime getLockTime() {
        return lockTime;
    }

    public void setLockTime(ZonedDateTime lockTime) {
        this.lockTime = lockTime;
    }

    /** True if the given user on the given station holds this lock. */
    public boolean isHeldBy(String theUser, String theDeviceId) {
        return Objects.equals(user, theUser) && Objects.equals(deviceId, theDeviceId);
    }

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
        return Objects.equals(user, other.user) && Objects.equals(deviceId, other.deviceId)
                && Objects.equals(lockTime, other.lockTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, deviceId, lockTime);
    }
}
