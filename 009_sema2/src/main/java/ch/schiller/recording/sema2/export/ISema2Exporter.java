package ch.schiller.recording.sema2.export;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.reporting.IReportDataModel;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents an exporter which exports SEMA2-files while using ECG-measurements and a report.
 */
@FunctionalInterface
@ParametersAreNonnullByDefault
public interface ISema2Exporter {

	/**
	 * Export a recording as SEMA2 file
	 *
	 * @param selectedPatient the Patient object of the Recording
	 * @param selectedRecording the Recording from which the data is taken
	 * @param recordingData the information encapsulated in a   {@link IReportDataModel}
	 */
	void exportRecording(Patient selectedPatient, Recording selectedRecording, IReportDataModel recordingData);
}
