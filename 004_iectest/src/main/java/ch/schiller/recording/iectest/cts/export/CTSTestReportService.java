/*
 * Produces one PDF report covering a list of CTSTestResults. The task builds a ReportAnalogCTSTest
 * from the results and stamps it with the export time, a fixed test name, a platform description,
 * the ETM version and the optional comment. When a device info service is registered, it also adds
 * the device model, version and serial number. The file name is built from the device model and
 * serial number, the generator writes the PDF into the export directory, and the disk cache is
 * flushed. Errors are logged and rethrown so the task fails.
 */
package ch.schiller.recording.iectest.cts.export;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMNative;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.report.CTSTestReportGenerator;
import ch.schiller.recording.iectest.cts.report.model.ReportAnalogCTSTest;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service exporting a list of recorded {@link CTSTestResults} to a PDF report
 * within a directory.
 */
public final class CTSTestReportService extends Service<Path> {

	private final ObjectProperty<Path> exportPathProperty = new SimpleObjectProperty<>();
	/**
	 * Both this field and the comment are plain fields read when the task is created, so set them
	 * before starting; the comment may stay null.
	 */
	private List<CTSTestResults> results = Collections.emptyList();
	private String comment;

	/**
	 * Provides a property for the target directory.
	 *
	 * @return The target directory.
	 */
	public ObjectProperty<Path> exportPathProperty() {
		return exportPathProperty;
	}

	/**
	 * @return The tests to be exported.
	 */
	public List<CTSTestResults> getResults() {
		// Returns the stored copy itself, so changes made through it reach the next task that is
		// created.
		return results;
	}

	/**
	 * Sets the results to be exported.
	 * @param results The results.
	 */
	public void setResults(List<CTSTestResults> results) {
		this.results = new ArrayList<>(results);
	}

	/**
	 * Sets a custom comment.
	 * @param comment The comment to set.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	protected Task<Path> createTask() {
		return new CTSTestReportTask(exportPathProperty.get(), results, comment);
	}

	private static final class CTSTestReportTask extends Task<Path> {
		private static final Logger LOG = LoggerFactory.getLogger(CTSTestReportTask.class);
		private final Path exportPath;
		private final List<CTSTestResults> results;
		private final String comment;

		public CTSTestReportTask(Path exportPath, List<CTSTestResults> results, String comment) {
			this.exportPath = exportPath;
			this.results = new ArrayList<>(results);
			this.comment = comment;
			updateTitle(I18N.translate(CTSTestReportTask.class, "CTSTestReportTask.Title"));
		}

		@Override
		protected Path call() throws Exception {
			LOG.info("Export CTS report to {}", exportPath);
			try {
				ReportAnalogCTSTest reportModel = fillReportDTO();
				// The name takes the form CTS_Report_<model>_<serial>.pdf, so a second export for
				// the same device resolves to the same file name.
				Path filePath = exportPath.resolve(String.format("CTS_Report_%s_%s.pdf", reportModel.getDeviceModel(), reportModel.getDeviceSerialNo()));
				updateMessage(I18N.translate(CTSTestReportTask.class, "CTSTestReportTask.Message", filePath.getFileName().toString()));
				CTSTestReportGenerator generator = new CTSTestReportGenerator();
				generator.generateReport(reportModel, filePath);
				// flush changes
				PlatformUtils.flushDiskCache();
				LOG.info("Export CTS report finished");
				return exportPath;
			} catch (Exception ex) {
				// Rethrowing after logging leaves the task in the failed state, with the exception
				// available from it.
				LOG.error("Error while exporting CTS report", ex);
				throw ex;
			}
		}

		private ReportAnalogCTSTest fillReportDTO() {
			ReportAnalogCTSTest overview = new ReportAnalogCTSTest(results);
			// The report time is the moment of export, not the recording time of the tests.
			overview.setTestDataTime(ZonedDateTime.now());
			overview.setTestName("Manual CTS test");
			overview.setPlatform(getDeviceInfo());
			overview.setETMVersion(ETMNative.getVersionStringStatic());
			overview.setComment(comment);
			// This lookup is optional, so without a registered IDeviceInfo the model, version and
			// serial number are not set on the report.
			Optional<IDeviceInfo> deviceInfo = ServiceLookup.lookupOptional(IDeviceInfo.class);
			deviceInfo.ifPresent(info -> {
				overview.setDeviceModel(info.getDeviceModel());
				// A missing hardware id or revision shows as n/a in the version text, and a
				// missing serial number as N/A.
				String hardwareDeviceId = info.getHardwareDeviceId() == null ? "n/a" : info.getHardwareDeviceId();
				String hardwareRevision = info.getHardwareRevision() == null ? "n/a" : info.getHardwareRevision();
				overview.setDeviceVersion(String.format("%s (HW %s.%s)", info.getVersion().getVersionName(),
						hardwareDeviceId, hardwareRevision));
				ISerialNumber serialNumber = info.getSerialNumber();
				overview.setDeviceSerialNo(serialNumber != null ? serialNumber.getAsString() : "N/A");
			});

			return overview;
		}

		private String getDeviceInfo() {
			// Unlike the optional lookup above, this uses the plain lookup, and a null hardware
			// revision or serial number is formatted by %s as the text null.
			IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
			String model = deviceInfo.getDeviceModel();
			String hwRev = deviceInfo.getHardwareRevision();
			String versionName = deviceInfo.getVersion().getVersionName();
			long versionId = deviceInfo.getVersion().getVersionId();
			ISerialNumber serial = deviceInfo.getSerialNumber();
			return String.format("%s (HW: %s, SW: %s @ %d), S/N: %s", model, hwRev, versionName, versionId, serial);
		}

	}
}
