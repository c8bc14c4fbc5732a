/*
 * Builds the ModBalkeWare treadmill protocol. A ProtocolStepBuilder receives pre, warmup, 21 load
 * calls, endLoad and five recover calls, and the steps become a Treadmill ExerciseListProtocol
 * named from ETreadmillProtocol.ModBalkeWare.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class ModBalkeWare {

	private ModBalkeWare() {

	}

	/**
	 * Each load call keeps the first and third arguments at 1 and 3.2 and raises the second by one
	 * from 1 to 21. The flag alternates starting with true, so odd values, including the last load
	 * at 21, get true. endLoad continues at 22 with true, and the recover calls all pass (2, 0,
	 * 2.4, true).
	 */
	@SuppressWarnings("boxing")
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder
				.pre(0, 0)
				.warmup(0, 1.6)
				.load(1, 1, 3.2, true)
				.load(1, 2, 3.2, false)
				.load(1, 3, 3.2, true)
				.load(1, 4, 3.2, false)
				.load(1, 5, 3.2, true)
				.load(1, 6, 3.2, false)
				.load(1, 7, 3.2, true)
				.load(1, 8, 3.2, false)
				.load(1, 9, 3.2, true)
				.load(1, 10, 3.2, false)
				.load(1, 11, 3.2, true)
				.load(1, 12, 3.2, false)
				.load(1, 13, 3.2, true)
				.load(1, 14, 3.2, false)
				.load(1, 15, 3.2, true)
				.load(1, 16, 3.2, false)
				.load(1, 17, 3.2, true)
				.load(1, 18, 3.2, false)
				.load(1, 19, 3.2, true)
				.load(1, 20, 3.2, false)
				.load(1, 21, 3.2, true)
				.endLoad(22, 3.2, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true);
		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.ModBalkeWare.getName(), builder.createSteps());
	}

}
