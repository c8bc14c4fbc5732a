/*
 * Builds the Cornell treadmill protocol by chaining calls on a ProtocolStepBuilder and wrapping
 * the steps in a Treadmill ExerciseListProtocol. The flags are passed through unchanged.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class Cornell {

	private Cornell() {

	}

	/**
	 * Twelve load calls use first argument 2. The second goes 0, 5, 10 at a third of 2.7, then
	 * rises by one from 11 to 19 while the third climbs from 3.4 to 8.8. endLoad finishes at 20
	 * and 9.6, followed by five recover calls of (2, 0, 2.4, true).
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder.pre(0, 0)
		.warmup(0, 1.6)
		.load(2, 0, 2.7, true)
		.load(2, 5, 2.7, true)
		.load(2, 10, 2.7, true)
		.load(2, 11, 3.4, true)
		.load(2, 12, 4, true)
		.load(2, 13, 4.8, true)
		.load(2, 14, 5.5, true)
		.load(2, 15, 6.1, true)
		.load(2, 16, 6.8, true)
		.load(2, 17, 7.4, true)
		.load(2, 18, 8, true)
		.load(2, 19, 8.8, true)
		.endLoad(20, 9.6, true)
		.recover(2, 0, 2.4, true)
		.recover(2, 0, 2.4, true)
		.recover(2, 0, 2.4, true)
		.recover(2, 0, 2.4, true)
		.recover(2, 0, 2.4, true);

		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.Cornell.getName(), builder.createSteps());
	}

}
