package ch.schiller.recording.sema2;

import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.sema2.message.formatter.ISema2RecordingMeasurements;
import ch.schiller.reporting.IReportDataModel;

import java.util.Set;

/**
 * SEMA2 Measurement provider which provides all the details for a certain recording type and data model.
 *
 * @param <T> the report data model type
 */
public interface ISema2MeasurementProvider<T extends IReportDataModel> {

	/**
	 * Recording types
	 *
	 * @return Recording types supported by this provider
	 */
	Set<ERecordingType> getRecordingTypes();

	/**
	 * Filled data model for a recording
	 *
	 * @param data the report data
	 *
	 * @return filled data model for a recording
	 */
	ISema2RecordingMeasurements getRecordingMeasurements(T data);

	/**
	 * Systolic BP from the report data
	 *
	 * @param data the report data
	 *
	 * @return a {@link Measurement} if any
	 */
	Measurement getSystolicBP(T data);

	/**
	 * Diastolic BP from the report data
	 *
	 * @param data the report data
	 *
	 * @return a {@link Measurement} if any
	 */
	Measurement getDiastolicBP(T data);

}
