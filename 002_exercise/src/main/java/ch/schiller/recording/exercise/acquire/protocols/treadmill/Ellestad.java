/*
 * Builds the Ellestad treadmill protocol from a chain of ProtocolStepBuilder calls and wraps the
 * steps in a Treadmill ExerciseListProtocol.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class Ellestad {

	private Ellestad() {

	}

	/**
	 * The first load uses first argument 3 and the next six use 2. The second argument is 10 for
	 * four calls and then 15, while the third rises by about 1.6 per call, from 2.7 to 12.9.
	 * endLoad reaches 14.5, and five recover calls of (3, 0, 2.4, true) close the chain.
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder.pre(0, 0)
				.warmup(0, 1.6)
				.load(3, 10, 2.7, true)
				.load(2, 10, 4.8, true)
				.load(2, 10, 6.4, true)
				.load(2, 10, 8, true)
				.load(2, 15, 9.7, true)
				.load(2, 15, 11.3, true)
				.load(2, 15, 12.9, true)
				.endLoad(15, 14.5, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true);

		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.Ellestad.getName(), builder.createSteps());
	}

}
