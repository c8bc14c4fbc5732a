/*
 * Holds the data one exercise or ergo spirometry report is rendered from: the recording, lead
 * configuration, rhythm samples, trends, events, measurements, steps and references, all fixed at
 * construction. The main constructor reduces the event list to a single-reference list for
 * getEventList. It also derives the last pre-test, maximum load, first recovery and last recovery
 * times once through the two providers; the other two constructors only unpack filtered data
 * objects into it. Per-step rhythm and average strips are looked up by step index, and
 * isSimulationMode inspects a state word of the first available rhythm sample list.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ErgoSpirometryData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Model for rendering reports created from Exercise recordings. 
 * 
 */
public final class ExerciseEcgReportModel implements IExerciseEcgReportModel {

	
	private final Recording recording;
	private final ELeadConfiguration leadConfig;
	
	private final IImmutableSampleList2D filteredRhythms;
	private final List<IImmutableSampleList2D> trends;
	private final IEventList eventList;
	private final IImmutableMeasurementSet measurements;
	private final SortedMap<Integer, ExerciseStep> filteredSteps;
	private final Map<EExerciseReferenceType,ExerciseReference> references;
	

	private final Integer lastPreTestTime;
	private final Integer maxLoadTime;
	private final Integer firstRecoveryTime;
	private final Integer lastRecoveryTime;

	/**
	 * Field initializers run before the constructor body, so both providers are ready when the
	 * constructor computes the phase times.
	 */
	private final ExerciseDataProvider provider = new ExerciseDataProvider();
	private final StepDataProvider stepDataProvider = new StepDataProvider();
	
	public ExerciseEcgReportModel(final Recording recording, final ELeadConfiguration leadConfig,
								  final IImmutableSampleList2D filteredRhythms,
								  final List<IImmutableSampleList2D> trends, 
								  final IEventList eventList,
								  final IImmutableMeasurementSet measurements,
								  final SortedMap<Integer, ExerciseStep> filteredSteps,
								  final Map<EExerciseReferenceType,ExerciseReference> references){
		
		this.recording = recording;
		// Only the stored list is reduced; the phase times below are computed from the unreduced
		// parameter, because the bare name eventList in this constructor refers to the parameter,
		// not this field.
		this.eventList = provider.getSingleReferenceEventList(eventList);
		this.leadConfig = leadConfig;
		this.filteredRhythms = filteredRhythms;
		this.trends = trends;
		this.measurements = measurements;
		this.filteredSteps = filteredSteps; 
		this.references = references;
		
		this.lastPreTestTime = stepDataProvider.getLastPreTestTime(eventList);
		this.maxLoadTime = stepDataProvider.getMaxLoadTime(filteredSteps, eventList);
		this.firstRecoveryTime = provider.getFirstRecoveryTime(eventList);
		this.lastRecoveryTime = provider.getLastRecoveryTime(eventList);
	}
	
	/**
	 * Creates report data from results of exercise ECG filter
	 * @param filteredEcgData filtered exercise ECG data
	 */
	public ExerciseEcgReportModel(ExerciseEcgData filteredEcgData){
		// Passes the latest event list of the filtered data; the ergo spirometry constructor below
		// reads the same getters.
		this(filteredEcgData.getRecording(),filteredEcgData.getLeadConfig(),filteredEcgData.getRhythmSampleList(),
			 filteredEcgData.getTrendSampleLists(),filteredEcgData.getLatestEventList(),filteredEcgData.getMeasurementMap(),
			 filteredEcgData.getStepMap(),filteredEcgData.getReferenceMap());
	}
	
	/**
	 * Creates report data from results of ergo spirometry filter
	 * @param filteredEcgData filtered ergo spirometry data
	 */
	public ExerciseEcgReportModel(ErgoSpirometryData filteredEcgData){
		this(filteredEcgData.getRecording(),filteredEcgData.getLeadConfig(),filteredEcgData.getRhythmSampleList(),
				 filteredEcgData.getTrendSampleLists(),filteredEcgData.getLatestEventList(),filteredEcgData.getMeasurementMap(),
				 filteredEcgData.getStepMap(),filteredEcgData.getReferenceMap());
	}
	

	
	@Override
	public IImmutableSampleList2D getFilteredRhythmSampleList() {
		return filteredRhythms;
	}
	
	@Override
	public IImmutableSampleList2D getFilteredRhythm10sSampleList(Integer index){
		// The step index is turned into a time key of filteredSteps, and that step's rhythm list
		// is returned; the index must map to a present key, and the result can be null for a step
		// without rhythm data.
		return filteredSteps.get(stepDataProvider.convertStepIndexToTimeKey(filteredSteps, index)).getRhythmSampleList();
	}
	
	@Override
	public IImmutableSampleList2D getAverage10sSampleList(Integer index){
		return filteredSteps.get(stepDataProvider.convertStepIndexToTimeKey(filteredSteps, index)).getAverageSampleList();
	}
	
	@Override
	public IEventList getEventList() {
		return eventList;
	}
	
	@Override
	public SortedMap<Integer, ExerciseStep> getStepMap() {
		return filteredSteps;
	}

	@Override
	public Map<EExerciseReferenceType,ExerciseReference> getReferenceMap(){
		return references;
	}
	
	@Override
	public IImmutableMeasurementSet getMeasurementMap() {
		return measurements;
	}

	@Override
	public List<IImmutableSampleList2D> getTrendSampleLists() {
		return trends;
	}

	@Override
	public Integer getLastPreTestTime() {
		return lastPreTestTime;
	}

	@Override
	public Integer getMaxLoadTime() {
		return maxLoadTime;
	}

	@Override
	public Integer getFirstRecoveryTime() {
		return firstRecoveryTime;
	}

	@Override
	public Integer getLastRecoveryTime() {
		return lastRecoveryTime;
	}

	@Override
	public Recording getRecording() {
		return recording;
	}

	@Override
	public ELeadConfiguration getLeadConfiguration() {
		return leadConfig;
	}
	
	/**
	 * Determine if report is produced in simulation mode
	 * @return true if simulation mode is used
	 */
	public boolean isSimulationMode(){
		// Only sample state (0,0) is read: a state of 0x85 masks to 0x80 and gives true, while
		// 0x05 masks to 0 and gives false; with neither step nor exercise rhythm data the result
		// is false.
		IImmutableSampleList2D sampleDataToCheckState = null;
		
		// Steps are sorted by time key, so firstKey picks the earliest step.
		if(!filteredSteps.isEmpty()){ // check steps first
			final ExerciseStep step = filteredSteps.get(filteredSteps.firstKey());
			sampleDataToCheckState = step.getRhythmSampleList();
		}
		
		// Also covers a first step whose rhythm list is null.
		if(sampleDataToCheckState==null){ // check exercise if no data from steps exist
			sampleDataToCheckState = filteredRhythms;
		}
		
		// evaluate flags above the lower seven state bits
		return sampleDataToCheckState!= null ? (sampleDataToCheckState.getState(0, 0) & ~0x7f) != 0: false;
	}

}
