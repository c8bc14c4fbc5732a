/*
 * Represents the user as the operating system account, with institute and department read from the
 * device info.
 */
package ch.schiller.security.simple;

import ch.schiller.deviceinfo.IDeviceInfo;

import java.util.Objects;

/**
 * The signed-in user of a station without user management: the operating system user who runs the program, at the
 * station's institute and department.
 */
public class SystemUserSubject implements ISecuritySubject {

    private final String principal;
    private final IDeviceInfo deviceInfo;

    public SystemUserSubject(IDeviceInfo deviceInfo) {
        // Takes the login name from the JVM's user.name property.
        this(System.getProperty("user.name"), deviceInfo);
    }

    public SystemUserSubject(String principal, IDeviceInfo deviceInfo) {
        this.principal = principal;
        this.deviceInfo = Objects.requireNonNull(deviceInfo);
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public String getName() {
        // The display name is the login name itself.
        return principal;
    }

    @Override
    public String getInstitute() {
        // Read from the device info on each call, so a change there shows at once.
        return deviceInfo.getInstitute();
    }

    @Override
    public String getDepartment() {
        return deviceInfo.getDepartment();
    }
}
