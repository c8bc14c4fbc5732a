package ch.schiller.recording.iectest.common.report.model;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.reporting.IReportDataModel;

import java.time.ZonedDateTime;

/**
 * What a norm test report prints besides the results: the device under test, the measurement's version,
 * a comment and when the report was made. A norm test belongs to no patient: its recording is empty.
 */
public abstract class AbstractReportModel implements IReportDataModel {

    private final Recording recording = new Recording();
    private ZonedDateTime testDataTime;
    private String testName;
    private String platform;
    private String etmVersion;
    private String comment;
    private String deviceModel;
    private String deviceVersion;
    private String deviceSerialNo;

    /** The statistics of the measurement over all recordings of the test, or null. */
    public abstract NormTestGlobalDeviation getGlobalStatistic(ISignal signal);

    @Override
    public Recording getRecording() {
        return recording;
    }

    @Override
    public ELeadConfiguration getLeadConfiguration() {
        return ELeadConfiguration.Standard12;
    }

    @Override
    public boolean isSimulationMode() {
        return false;
    }

    public ZonedDateTime getTestDataTime() {
        return testDataTime;
    }

    public void setTestDataTime(ZonedDateTime testDataTime) {
        this.testDataTime = testDataTime;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    /** The station the test ran on: model, hardware, software and serial number. */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getETMVersion() {
        return etmVersion;
    }

    public void setETMVersion(String etmVersion) {
        this.etmVersion = etmVersion;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public void setDeviceSerialNo(String deviceSerialNo) {
        this.deviceSerialNo = deviceSerialNo;
    }
}
