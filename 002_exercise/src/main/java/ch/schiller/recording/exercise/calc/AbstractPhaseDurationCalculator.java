package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;

/**
 * Abstract base class for all phase duration calculators.
 */
public abstract class AbstractPhaseDurationCalculator {

	private final StepDataProvider provider = new StepDataProvider();

	/**
	 * Calculates the total duration of provided phases (exercise steps of given types).
	 *
	 * @param stepMap   all steps available for this calculation
	 * @param eventList all events available for this calculation
	 * @param types     exercise step types (measurement phases) which are included
	 * @return duration value
	 */
	protected final int getDuration(SortedMap<Integer, ExerciseStep> stepMap, IEventList eventList, EExerciseStepType... types) {
		List<EExerciseStepType> typeList = Arrays.asList(types);
		int duration = 0;
		// Step index i is taken to match the i-th key of stepMap. A step lasts until the next key,
		// and the last step lasts until the recording end time.
		for (int stepIdx = 0; stepIdx < stepMap.size(); stepIdx++) {
			EExerciseStepType type = this.provider.getStepType(eventList, stepIdx);
			// Example: keys 0 and 60000 with end 90000 give 60000 and 30000. With no types given,
			// or an empty map, the result is 0.
			if (typeList.contains(type)) {
				if (stepIdx == stepMap.size() - 1)
					duration += ExerciseDataProvider.getEndTime(eventList) - this.provider.getKey(stepMap, stepIdx);
				else
					duration += this.provider.getKey(stepMap, stepIdx + 1) - this.provider.getKey(stepMap, stepIdx);
			}
		}
		return duration;
	}
}
