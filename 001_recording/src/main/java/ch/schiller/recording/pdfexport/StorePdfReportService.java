/*
 * A reusable JavaFX Service that writes one recording to a PDF file each time it is started. When
 * no report model is supplied, the task loads the recording and builds a model through the given
 * function, using the display filter that matches the recording type. It then prints with the
 * looked-up PDF generator, persists the Exported state, and stores an audit message when that
 * service exists. The task returns the data model's recording as the service value. Store
 * location, recording and print model must be set before start or restart. Report config and
 * filters are read only when the task runs.
 */
package ch.schiller.recording.pdfexport;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Objects;
import java.util.function.BiFunction;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.annotation.Nullable;

public class StorePdfReportService extends Service<Recording> {

    private final ObjectProperty<Path> storeLocation = new SimpleObjectProperty<>();
    private final ObjectProperty<IReportDataModel> printModel = new SimpleObjectProperty<>();
    private final ObjectProperty<Recording> recording = new SimpleObjectProperty<>();
    private final ObjectProperty<ReportConfig> reportConfig = new SimpleObjectProperty<>();
    private final BiFunction<RecordingData, EApplicableFilter, IReportDataModel> reportModelFilterFunction;
    private final ObjectProperty<EApplicableFilter> ecgDisplayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);
    private final ObjectProperty<EApplicableFilter> exerciseDisplayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);

    public StorePdfReportService(BiFunction<RecordingData, EApplicableFilter, IReportDataModel> reportModelFilterFunction) {
        this.reportModelFilterFunction = reportModelFilterFunction;
    }

    public ObjectProperty<Path> storeLocationProperty() {
        return storeLocation;
    }

    public ObjectProperty<IReportDataModel> printModelProperty() {
        return printModel;
    }

    public ObjectProperty<Recording> recordingProperty() {
        return recording;
    }

    /** The configuration (with the format) to print with; null prints the recording type's default. */
    public ObjectProperty<ReportConfig> reportConfigProperty() {
        return reportConfig;
    }

    public ObjectProperty<EApplicableFilter> ecgDisplayFilterProperty() {
        return ecgDisplayFilter;
    }

    public ObjectProperty<EApplicableFilter> exerciseDisplayFilterProperty() {
        return exerciseDisplayFilter;
    }

    @Override
    protected Task<Recording> createTask() {
        // The three values are captured here, so later changes to these properties do not affect a
        // task already created. reportConfig and both filters are read later, inside call(), on
        // the worker thread.
        return new StorePdfTask(storeLocation.get(), recording.get(), printModel.get());
    }

    private final class StorePdfTask extends Task<Recording> {

        private final Path storeLocation;
        private final Recording recording;
        private IReportDataModel reportDataModel;

        /**
         * Both requireNonNull checks run inside createTask. A start without a location or
         * recording therefore fails there, before any task exists.
         */
        public StorePdfTask(final Path storeLocation, final Recording recording, final @Nullable IReportDataModel reportDataModel) {
            this.storeLocation = Objects.requireNonNull(storeLocation, "PDF export location cannot be null");
            this.recording = Objects.requireNonNull(recording, "PDF export recording cannot be null");
            this.reportDataModel = reportDataModel;
        }

        @Override
        protected Recording call() throws Exception {
            IReportDataModel dataModel = reportDataModel;
            // Clearing the field drops the task's own reference to the model; the local variable
            // still holds it for this run.
            reportDataModel = null;
            if (dataModel == null) {
                // Weak validation, restricted to this recording's own type. For a RestingRhythm
                // recording, the filter handed to the model function is the ECG filter.
                final RecordingLoader loader = new RecordingLoader(EValidationStrength.Weak, EnumSet.of(recording.getRecordingType()), recording);
                final RecordingData data = loader.load();
                dataModel = reportModelFilterFunction.apply(data, getDisplayFilter(recording.getRecordingType()));
            }

            final IPdfGenerator pdfPrinter = ServiceLookup.lookup(IPdfGenerator.class);
            // When reportConfig is null, null is passed on to the generator.
            pdfPrinter.create(storeLocation, recording, dataModel, reportConfig.get());
            // The state is set on the data model's recording. For a supplied print model that
            // object may differ from the task's recording, and it is the same object returned
            // below.
            setPdfExportedState(dataModel.getRecording(), ERecordingPdfExportState.Exported);

            // When no audit service is registered, this step is skipped silently rather than
            // failing the export.
            ServiceLookup.lookupOptional(IAuditMessageService.class).ifPresent(service ->
                    service.storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createPdfExportMessage(recording)));

            /* On Linux, flush the disk cache after writing the PDF. */
            if (PlatformUtils.IS_OS_LINUX) {
                PlatformUtils.flushDiskCache();
            }

            return dataModel.getRecording();
        }

        private void setPdfExportedState(final Recording recording, final ERecordingPdfExportState exportState) throws IOException {
            // Without a recording service, this throws and the task fails after the PDF has
            // already been written.
            final IRecordingService recordingService = ServiceLookup.lookupOptional(IRecordingService.class).orElseThrow(() -> new ReportException("No recording service implementation found"));

            /* Block on the service while the export state is updated. */
            synchronized (recordingService) {
                // The in-memory object is updated first. The success handler sees the new state
                // even if the reload below finds nothing.
                recording.setPdfExported(exportState);

                /* Update a freshly reloaded copy of the recording. */
                final Recording reloadedRecording = recordingService.getRecording(recording.getId());
                // When the id is no longer found, only the in-memory object carries the new state
                // and nothing is persisted.
                if (reloadedRecording != null) {
                    reloadedRecording.setPdfExported(exportState);
                    recordingService.updateRecording(reloadedRecording, null, null);
                }
            }
        }

        private EApplicableFilter getDisplayFilter(final ERecordingType recordingType) {
            // RestingECG and RestingRhythm use the ECG filter, ExerciseECG uses the exercise
            // filter, and SaECG is always OFF. Any other type throws
            // UnsupportedOperationException, which fails the task.
            switch (recordingType) {
                case RestingECG:
                case RestingRhythm:
                    return ecgDisplayFilter.get();
                case ExerciseECG:
                    return exerciseDisplayFilter.get();
                case SaECG:
                    return EApplicableFilter.OFF;
                default:
                    throw new UnsupportedOperationException(String.format("Recording type %s not supported", recordingType));
            }
        }
    }
}
