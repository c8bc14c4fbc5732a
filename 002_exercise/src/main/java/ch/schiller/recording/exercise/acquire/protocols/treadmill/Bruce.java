/*
 * Builds the Bruce treadmill protocol by chaining pre, warmup, load, endLoad and recover calls on
 * a ProtocolStepBuilder. The resulting steps are wrapped in an ExerciseListProtocol of type
 * Treadmill.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class Bruce {

	private Bruce() {

	}

	/**
	 * Seven load calls use first argument 3; the second rises by 2 from 10 to 22 while the third
	 * climbs from 2.7 to 9.6. endLoad continues with 24 and 10.4, then five recover calls repeat
	 * (3, 0, 2.4, true).
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder.pre(0, 0)
				.warmup(0, 1.6)
				.load(3, 10, 2.7, true)
				.load(3, 12, 4.0, true)
				.load(3, 14, 5.4, true)
				.load(3, 16, 6.7, true)
				.load(3, 18, 8.0, true)
				.load(3, 20, 8.8, true)
				.load(3, 22, 9.6, true)
				.endLoad(24, 10.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true);
		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.Bruce.getName(), builder.createSteps());

	}
}
