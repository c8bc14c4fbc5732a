/*
 * Carries calibration report data in one of two forms: a single entry with its flow samples, or a
 * set of history entries. Both public constructors go through the private one, which fills a fresh
 * Recording with device id, model, version name and serial number. Fields of the unused form stay
 * null.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.reporting.IReportDataModel;

import java.util.Collections;
import java.util.Set;

/**
 * Report data model for calibration reports.
 *
 */
public final class CalibrationReportDataModel implements IReportDataModel {

	private final Recording recording = new Recording();
	private CalibrationHistoryElement element;
	private ISampleList flowData;
	private Set<CalibrationHistoryElement> elements;

	public CalibrationReportDataModel(final CalibrationHistoryElement element, final ISampleList flowData, final IDeviceInfo deviceInfo) {
		this(deviceInfo);
		this.element = element;
		this.flowData = flowData;
	}

	public CalibrationReportDataModel(final Set<CalibrationHistoryElement> elements, final IDeviceInfo deviceInfo) {
		this(deviceInfo);
		// Wraps rather than copies, so later changes to the caller's set show through this
		// read-only view.
		this.elements = Collections.unmodifiableSet(elements);
	}

	private CalibrationReportDataModel(final IDeviceInfo deviceInfo) {
		this.recording.setDeviceId(deviceInfo.getDeviceId());
		this.recording.setDeviceModel(deviceInfo.getDeviceModel());
		// Version and serial number are optional, and when absent the recording field is set to
		// null instead of dereferencing them.
		this.recording.setDeviceVersion(deviceInfo.getVersion()==null ? null : deviceInfo.getVersion().getVersionName());
		this.recording.setDeviceSerialNr(deviceInfo.getSerialNumber()==null ? null : deviceInfo.getSerialNumber().getAsString());
	}

	public CalibrationHistoryElement getElement() {
		return this.element;
	}

	public ISampleList getFlowData() {
		return this.flowData;
	}

	public Set<CalibrationHistoryElement> getElements(){
		return this.elements;
	}

	/**
	 * Returns the same Recording instance on every call.
	 */
	@Override
	public Recording getRecording() {
		return this.recording;
	}

	@Override
	public ELeadConfiguration getLeadConfiguration() {
		return ELeadConfiguration.UNDEFINED;
	}

	@Override
	public boolean isSimulationMode() {
		return false;
	}

}
