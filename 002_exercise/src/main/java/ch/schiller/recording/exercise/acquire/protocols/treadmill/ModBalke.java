/*
 * Builds the ModBalke treadmill protocol by chaining calls on a ProtocolStepBuilder and wrapping
 * the resulting steps in a Treadmill ExerciseListProtocol.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class ModBalke {

	private ModBalke() {

	}

	/**
	 * Eleven load calls use first argument 3. The first six keep the third at 3.2 and step the
	 * second by 3.5 from 0 to 17.5. The next five switch the third to 4.8 and step the second by
	 * 2.5 from 12.5 to 22.5. endLoad ends at 25 and 4.8, followed by five recover calls.
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder
				.pre(0, 0)
				.warmup(0, 1.6)
				.load(3, 0, 3.2, true)
				.load(3, 3.5, 3.2, true)
				.load(3, 7, 3.2, true)
				.load(3, 10.5, 3.2, true)
				.load(3, 14, 3.2, true)
				.load(3, 17.5, 3.2, true)
				.load(3, 12.5, 4.8, true)
				.load(3, 15, 4.8, true)
				.load(3, 17.5, 4.8, true)
				.load(3, 20, 4.8, true)
				.load(3, 22.5, 4.8, true)
				.endLoad(25, 4.8, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true);
		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.ModBalke.getName(), builder.createSteps());
	}

}
