/*
 * Holds the station's identity as the XML setting named device. The FIELD access type makes JAXB
 * bind the private fields directly, so each element takes its field's name and no setter is needed
 * for reading. Every value is a plain string behind a getter. Institute and department have no
 * setter, so only the XML fills them.
 */
package ch.schiller.deviceinfo;

import ch.schiller.services.settings.IXMLSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The setting that describes the station (setting name {@link #NAME}). */
@XmlRootElement(name = "device")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceSettings implements IXMLSetting {

    /** The name of the setting. */
    public static final String NAME = "device";

    /**
     * Every field stays null until JAXB or a setter fills it, and nothing here checks the values.
     */
    private String deviceId;
    private String serialNumber;
    private String deviceModel;
    private String applicationId;
    private String hardwareDeviceId;
    private String hardwareRevision;
    /**
     * Set only from the XML, as this class offers no setter for it or for department.
     */
    private String institute;
    private String department;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getHardwareDeviceId() {
        return hardwareDeviceId;
    }

    public void setHardwareDeviceId(String hardwareDeviceId) {
        this.hardwareDeviceId = hardwareDeviceId;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getInstitute() {
        return institute;
    }

    public String getDepartment() {
        return department;
    }
}
