package ch.schiller.recording.exercise.report;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.reporting.component.rhythm.IEventListReportModel;
import ch.schiller.reporting.component.rhythm.IRhythmReportModel;
import ch.schiller.reporting.component.rhythm10s.IRhythm10sReportModel;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Report model definition for Exercise ECG recordings
 *
 */
public interface IExerciseEcgReportModel extends IRhythmReportModel,IRhythm10sReportModel,IEventListReportModel{
	
	/**
	 * Returns the complete set of exercise steps
	 * @return set of exercise steps
	 */
	SortedMap<Integer,ExerciseStep> getStepMap();
	
	/**
	 * Returns the exercise references keyed by reference type. Together with the extended rhythm,
	 * 10 s rhythm and event list models, one model serves every component of the exercise reports.
	 */
	Map<EExerciseReferenceType,ExerciseReference> getReferenceMap();
	
	/**
	 * Returns a map of all measurements (type -> measurement)
	 * @return set of measurements
	 */
	IImmutableMeasurementSet getMeasurementMap();

	/**
	 * Returns the list of trends performed during the exercise stress-test
	 * @return set of trends
	 */
	List<IImmutableSampleList2D> getTrendSampleLists();
	
	/**
	 * Returns the last time for pre-test ECG
	 * @return last time in pre-test phase
	 */
	Integer getLastPreTestTime();
	
	/**
	 * Returns the max load time ECG
	 * @return max load time
	 */
	Integer getMaxLoadTime();
	
	/**
	 * Returns the first recovery phase time
	 * @return first recovery time
	 */
	Integer getFirstRecoveryTime();
	
	/**
	 * Returns the last recovery phase time
	 * @return last recovery phase time
	 */
	Integer getLastRecoveryTime();
	
}
