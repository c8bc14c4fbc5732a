/*
 * Reads the device settings once, when the object is built, and fills blank fields with defaults
 * taken from the machine or from constants. All queries are answered from that copy in memory.
 */
package ch.schiller.deviceinfo;

import ch.schiller.services.settings.ISettingsService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;

/**
 * The station's device info, read from the device setting. A missing setting is written with values taken from the
 * machine (the device id from the host name), so that it can be edited; a value missing from it is filled the same
 * way. The version is the program's version as its jar names it.
 */
public class DeviceInfo implements IDeviceInfo {

    private static final String DEFAULT_MODEL = "Workstation";
    private static final String DEFAULT_APPLICATION_ID = "WORKSTATION";
    private static final String DEFAULT_HARDWARE_ID = "PC";
    private static final String DEFAULT_HARDWARE_REVISION = "1";

    private final DeviceSettings settings;
    private final DeviceVersion version;

    public DeviceInfo(ISettingsService settingsService) {
        // A setting is saved only when it is missing entirely. A stored setting with blank fields
        // is filled in memory but not written back, so those defaults are worked out again on
        // every start.
        DeviceSettings stored = settingsService.load(DeviceSettings.NAME, DeviceSettings.class).orElse(null);
        DeviceSettings filled = fillDefaults(stored == null ? new DeviceSettings() : stored);
        if (stored == null) {
            settingsService.save(DeviceSettings.NAME, filled);
        }
        this.settings = filled;
        String implementationVersion = DeviceInfo.class.getPackage().getImplementationVersion();
        // When the package carries no implementation version, 1.0.0 is used.
        this.version = DeviceVersion.of(implementationVersion == null ? "1.0.0" : implementationVersion);
    }

    private static DeviceSettings fillDefaults(DeviceSettings s) {
        // The device id is filled first because the serial number below is derived from it.
        if (isBlank(s.getDeviceId())) {
            s.setDeviceId(hostName().toUpperCase(Locale.ROOT));
        }
        if (isBlank(s.getSerialNumber())) {
            // Produces eight zero-padded digits from the id's hash modulo 100,000,000, so the same
            // device id always gives the same serial number; a hash of 1234 gives 00001234.
            s.setSerialNumber(String.format("%08d", Math.abs(Objects.hashCode(s.getDeviceId())) % 100_000_000));
        }
        if (isBlank(s.getDeviceModel())) {
            s.setDeviceModel(DEFAULT_MODEL);
        }
        if (isBlank(s.getApplicationId())) {
            s.setApplicationId(DEFAULT_APPLICATION_ID);
        }
        if (isBlank(s.getHardwareDeviceId())) {
            s.setHardwareDeviceId(DEFAULT_HARDWARE_ID);
        }
        if (isBlank(s.getHardwareRevision())) {
            s.setHardwareRevision(DEFAULT_HARDWARE_REVISION);
        }
        return s;
    }

    private static String hostName() {
        try {
            String name = InetAddress.getLocalHost().getHostName();
            // Falls back to STATION when the host has no name or the name cannot be resolved; the
            // caller then upper-cases the result.
            return isBlank(name) ? "STATION" : name;
        } catch (UnknownHostException e) {
            return "STATION";
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    @Override
    public String getDeviceId() {
        return settings.getDeviceId();
    }

    @Override
    public ISerialNumber getSerialNumber() {
        // Each call wraps the current serial in a new object whose text form and toString both
        // return it. That object overrides no equals, so two results compare by identity.
        String serial = settings.getSerialNumber();
        return new ISerialNumber() {
            @Override
            public String getAsString() {
                return serial;
            }

            @Override
            public String toString() {
                return serial;
            }
        };
    }

    @Override
    public String getDeviceModel() {
        return settings.getDeviceModel();
    }

    @Override
    public DeviceVersion getVersion() {
        return version;
    }

    @Override
    public String getApplicationId() {
        return settings.getApplicationId();
    }

    @Override
    public String getHardwareDeviceId() {
        return settings.getHardwareDeviceId();
    }

    @Override
    public String getHardwareRevision() {
        return settings.getHardwareRevision();
    }

    @Override
    public String getInstitute() {
        // Institute and department get no default and may be null or blank.
        return settings.getInstitute();
    }

    @Override
    public String getDepartment() {
        return settings.getDepartment();
    }
}
