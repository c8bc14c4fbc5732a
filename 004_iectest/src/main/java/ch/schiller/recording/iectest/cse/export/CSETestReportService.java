/*
 * Builds one PDF report of CSE test results on a JavaFX background task and returns the export
 * directory. The caller sets the export directory property, the results and an optional comment
 * before starting the service. createTask copies these values into a new task, so setter calls
 * made while a task runs do not change that task. The task builds an AnalogCSEReportModel from the
 * results, the current time and the looked-up device information. It renders the overview and
 * full-disclosure pages into one PDF/A-1a file named after the device model and serial number,
 * then flushes the disk cache.
 */
package ch.schiller.recording.iectest.cse.export;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMNative;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.report.CSEReportContext;
import ch.schiller.recording.iectest.cse.report.ReportCSEResultsFullDisclosure;
import ch.schiller.recording.iectest.cse.report.ReportCSEResultsOverview;
import ch.schiller.recording.iectest.cse.report.model.AnalogCSEReportModel;
import ch.schiller.reporting.EPdfConformance;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportBuilder;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.combined.CombinedReport;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CSETestReportService extends Service<Path> {

    private final ObjectProperty<Path> exportPathProperty = new SimpleObjectProperty<>();
    /**
     * Starts as an empty list so the service can start before setResults is called. setResults
     * replaces it with a copy of the caller's list.
     */
    private List<CSETestResults> results = Collections.emptyList();
    private String comment;

    public ObjectProperty<Path> exportPathProperty() {
        return this.exportPathProperty;
    }

    public List<CSETestResults> getResults() {
        return this.results;
    }

    public void setResults(final List<CSETestResults> results) {
        // Copies the list, so later changes to the caller's list do not reach the report. A null
        // argument makes the ArrayList constructor throw NullPointerException.
        this.results = new ArrayList<>(results);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    protected Task<Path> createTask() {
        // Reads the property and fields each time the service starts. The export path must be set
        // by then, because call() resolves the PDF file name against it.
        return new CSETestReportTask(this.exportPathProperty.get(), this.results, this.comment);
    }

    private static final class CSETestReportTask extends Task<Path> {

        private static final Logger LOG = LoggerFactory.getLogger(CSETestReportTask.class);

        private final Path exportPath;
        private final List<CSETestResults> results;
        private final String comment;

        public CSETestReportTask(final Path exportPath, final List<CSETestResults> results, String comment) {
            this.exportPath = exportPath;
            this.results = new ArrayList<>(results);
            this.comment = comment;
            // Sets the title here in the constructor, which runs when createTask is called, so the
            // title is in place before call() starts.
            this.updateTitle(I18N.translate(CSETestReportTask.class, "CSETestReportTask.Title"));
        }

        @Override
        protected Path call() throws Exception {
            CSETestReportTask.LOG.info("Export CSE report to {}", this.exportPath);
            try {
                // The model must be built first, because the file name below needs its device
                // model and serial number.
                final AnalogCSEReportModel reportModel = fillReportDTO();

                // For example, model "ModelX" with serial "123" gives "CSE_Report_ModelX_123.pdf"
                // inside the export directory.
                final Path filePath =
                    this.exportPath.resolve(String.format("CSE_Report_%s_%s.pdf", reportModel.getDeviceModel(), reportModel.getDeviceSerialNo()));

                this.updateMessage(I18N.translate(CSETestReportTask.class, "CSETestReportTask.Message", filePath.getFileName().toString()));

                // Pages are rendered in list order: the overview first, then the full disclosure.
                final CombinedReport report = new CombinedReport("CSE", Arrays.<IReportFormat>asList(
                    new ReportCSEResultsOverview(),
                    new ReportCSEResultsFullDisclosure()));
                ReportBuilder.createReport(report)
                    .contextFactory(() -> new CSEReportContext())
                    .conformance(EPdfConformance.PDF_A1A)
                    .data(new ReportData(reportModel, new ReportConfig(new GenericReportConfig()), Collections.emptySet()))
                    .pdf(filePath)
                    .store();

                // Flushes the written PDF to storage before the task reports success.
                PlatformUtils.flushDiskCache();

                CSETestReportTask.LOG.info("Export CSE report finished");

                // Returns the export directory rather than the PDF file path, so the service value
                // is the directory.
                return this.exportPath;
            } catch (final Exception ex) {
                // Logs the error and rethrows it, so the Task ends in the FAILED state with this
                // exception.
                CSETestReportTask.LOG.error("Error while exporting CSE report", ex);
                throw ex;
            }
        }

        /**
         * Uses the mandatory ServiceLookup.lookup for the platform string but lookupOptional for
         * the device fields. When no IDeviceInfo is registered, the device model, version and
         * serial stay unset on the model.
         */
        private AnalogCSEReportModel fillReportDTO() {
            final AnalogCSEReportModel overview = new AnalogCSEReportModel(this.results);

            overview.setTestDataTime(ZonedDateTime.now());
            overview.setTestName("CTE test");
            overview.setPlatform(getDeviceInfo());
            overview.setETMVersion(ETMNative.getVersionStringStatic());
            overview.setComment(this.comment);

            final Optional<IDeviceInfo> deviceInfo = ServiceLookup.lookupOptional(IDeviceInfo.class);

            deviceInfo.ifPresent(info -> {
                overview.setDeviceModel(info.getDeviceModel());

                // Null hardware fields become "n/a". For example, version "2.1", a null device id
                // and revision "B" give "2.1 (HW n/a.B)".
                final String hardwareDeviceId = info.getHardwareDeviceId() == null ? "n/a" : info.getHardwareDeviceId();
                final String hardwareRevision = info.getHardwareRevision() == null ? "n/a" : info.getHardwareRevision();
                overview.setDeviceVersion(String.format("%s (HW %s.%s)", info.getVersion().getVersionName(), hardwareDeviceId, hardwareRevision));

                final ISerialNumber serialNumber = info.getSerialNumber();
                // A missing serial number is written as "N/A", in capitals, unlike the hardware
                // fields above.
                overview.setDeviceSerialNo(serialNumber != null ? serialNumber.getAsString() : "N/A");
            });

            return overview;
        }

        private String getDeviceInfo() {
            final IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
            final String model = deviceInfo.getDeviceModel();
            final String hwRev = deviceInfo.getHardwareRevision();
            final String versionName = deviceInfo.getVersion().getVersionName();
            final long versionId = deviceInfo.getVersion().getVersionId();
            final ISerialNumber serial = deviceInfo.getSerialNumber();

            // Here nulls are not replaced, and the serial number is formatted through its
            // toString. For example: "ModelX (HW: B, SW: 2.1 @ 42), S/N: <serial>".
            return String.format("%s (HW: %s, SW: %s @ %d), S/N: %s", model, hwRev, versionName, versionId, serial);
        }


    }
}
