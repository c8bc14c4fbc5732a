package ch.schiller.reporting;

import java.nio.file.Path;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;

/** Writes the PDF report of a recording. */
public interface IPdfGenerator {

    /**
     * Writes the report of the recording to the file.
     *
     * @param config the report configuration, or null for the recording type's default
     * @return true when the file was written
     */
    boolean create(Path file, Recording recording, IReportDataModel data, ReportConfig config);

    /** The report format the generator prints for a recording of this kind. */
    IReportFormat getReportFormat(ERecordingType recordingType, ELeadConfiguration leadConfiguration,
            EInterpretationAlgorithm interpretationAlgorithm);
}
