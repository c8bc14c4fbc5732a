/*
 * Value object that identifies one device. The type and the unique id decide equality, so two
 * instances for the same device match in sets and maps even when their display names differ.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.util.Objects;

/** Names one connected device: its type, the name shown to the user and an id unique per instance. */
public final class DeviceIdentification {

    private final String deviceType;
    private final String displayName;
    private final String uniqueId;

    public DeviceIdentification(String deviceType, String displayName, String uniqueId) {
        this.deviceType = deviceType;
        this.displayName = displayName;
        this.uniqueId = uniqueId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The display name is ignored here. Null fields compare equal to null through Objects.equals,
     * and hashCode hashes the same two fields, so equals and hashCode stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceIdentification && Objects.equals(uniqueId, ((DeviceIdentification) o).uniqueId)
                && Objects.equals(deviceType, ((DeviceIdentification) o).deviceType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceType, uniqueId);
    }

    @Override
    public String toString() {
        return displayName + " (" + uniqueId + ")";
    }
}
