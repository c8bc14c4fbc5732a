/*
 * Builds the ModNaughton treadmill protocol from a ProtocolStepBuilder chain and wraps the steps
 * in a Treadmill ExerciseListProtocol.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class ModNaughton {

	private ModNaughton() {

	}

	/**
	 * The first load uses first argument 4 and second 0. Six more use 2, with the second stepping
	 * by 3.5 from 3.5 to 21. All seven keep the third at 3.2. endLoad continues the series at
	 * 24.5, and five recover calls of (2, 0, 2.4, true) finish the chain.
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder
				.pre(0, 0)
				.warmup(0, 1.6)
				.load(4, 0, 3.2, true)
				.load(2, 3.5, 3.2, true)
				.load(2, 7, 3.2, true)
				.load(2, 10.5, 3.2, true)
				.load(2, 14, 3.2, true)
				.load(2, 17.5, 3.2, true)
				.load(2, 21, 3.2, true)
				.endLoad(24.5, 3.2, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true);
		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.ModNaughton.getName(), builder.createSteps());
	}

}
