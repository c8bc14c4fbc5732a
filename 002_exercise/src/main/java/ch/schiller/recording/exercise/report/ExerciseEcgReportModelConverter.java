/*
 * Builds an ExerciseEcgReportModel from the recording UI model by reading each property once at
 * conversion time. Trends are gathered in a fixed order. Rhythm data that is not already filtered,
 * and every step's rhythm strip, are wrapped in a LazyFilteredSampleList2D built from the
 * recording and the current powerline and display filter settings. Steps are copied into a new
 * sorted map as new ExerciseStep objects rather than by modifying the source steps.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.AbstractReportModelConverter;
import ch.schiller.recording.exercise.IExerciseEcgModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class responsible for converting the Recording UI model to Report Model
 * 
 */
public final class ExerciseEcgReportModelConverter extends AbstractReportModelConverter<IExerciseEcgModel,IExerciseEcgReportModel> {

	@Override
	public IExerciseEcgReportModel convert(IExerciseEcgModel source) {
		
		final Recording recording = loadRecording(source);
		final ELeadConfiguration leadConfig = source.leadconfigProperty().get();
		// Missing trends are skipped, so positions shift: with no amplitude trend, the slope trend
		// lands at index 1 instead of 2.
		final List<IImmutableSampleList2D> trendData = new ArrayList<IImmutableSampleList2D>();
		
		//add all existing trends
		if(source.hrTrendDataBinding().get()!=null)
			trendData.add(source.hrTrendDataBinding().get());
		
		if(source.amplitudeTrendDataBinding().get()!=null)
			trendData.add(source.amplitudeTrendDataBinding().get());
		
		if(source.slopeTrendDataBinding().get()!=null)
			trendData.add(source.slopeTrendDataBinding().get());
		
		if(source.loadTrendDataBinding().get()!=null)
			trendData.add(source.loadTrendDataBinding().get());
		
		if(source.metsTrendDataBinding().get()!=null)
			trendData.add(source.metsTrendDataBinding().get());
		
		final IEventList eventList = source.latestEventListProperty().get();
		final IImmutableMeasurementSet measurements = source.measurementsProperty().get();
		final Map<EExerciseReferenceType,ExerciseReference> references = source.referencesProperty().get();
		
		//Lazy filtered exercise rhythm
		final IImmutableSampleList2D rhythmSampleList;
		// A rhythm the model already holds in filtered form is used as is; otherwise the raw
		// rhythm is wrapped with the current filter settings.
		if(source.rhythmSampleDataFilteredBinding().get()){
			rhythmSampleList = source.filteredRhythmSampleDataProperty().get();
		}
		else{
			rhythmSampleList = new LazyFilteredSampleList2D(source.rhythmSampleDataProperty().get(),
															recording,
															source.powerlineFilterProperty().get(),
															source.displayFilterProperty().get());
			
		}
		
			
		// Step rhythm strips are wrapped regardless of the rhythm flag above.
		return new ExerciseEcgReportModel(recording,leadConfig,rhythmSampleList,trendData,eventList,
											measurements,getFilteredExerciseSteps(recording,source),references);
	}
	
	private SortedMap<Integer,ExerciseStep> getFilteredExerciseSteps(final Recording recording, final IExerciseEcgModel source){
		/*
		 * Lazy filtering of exercise steps
		 */
		final SortedMap<Integer, ExerciseStep> steps = new TreeMap<Integer, ExerciseStep>();
		// Keys are copied unchanged, so step time keys match the source map.
		for(final Map.Entry<Integer, ExerciseStep> entry :source.stepMapProperty().get().entrySet()){
			
			IImmutableSampleList2D rhythmSampleList = entry.getValue().getRhythmSampleList();
			
			//steps may come without rhythm data
			if(rhythmSampleList!=null){
				rhythmSampleList = new LazyFilteredSampleList2D(rhythmSampleList,
															    recording,
															    source.powerlineFilterProperty().get(),
																source.displayFilterProperty().get());
			}
			// Only the rhythm strip gets the lazy filter; the average sample list and the
			// measurement map are passed on unchanged.
			final ExerciseStep step = new ExerciseStep(rhythmSampleList, entry.getValue().getAverageSampleList());
			step.setMeasurementMap(entry.getValue().getMeasurementMap());
			steps.put(entry.getKey(),step);
		}
		
		return steps;
	}

}
