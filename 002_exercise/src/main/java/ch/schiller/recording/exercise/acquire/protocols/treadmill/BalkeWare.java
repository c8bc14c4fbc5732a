/*
 * Builds one fixed treadmill protocol. A fresh ProtocolStepBuilder is fed a chain of pre, warmup,
 * load, endLoad and recover calls, and its steps are wrapped in an ExerciseListProtocol of type
 * Treadmill, named from ETreadmillProtocol.BalkeWare. Both flags go straight to the builder, which
 * decides whether they add a warmup step or ramping.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class BalkeWare {

	private BalkeWare() {

	}

	/**
	 * The 22 load calls keep the first and third arguments at 1 and 5.3 and raise the second by
	 * one from 1 to 22. The flag alternates true, false, so odd values get true. endLoad continues
	 * at 23 with false, and five identical recover calls follow.
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder
				.pre(0, 0)
				.warmup(0, 1.6)
				.load(1, 1, 5.3, true)
				.load(1, 2, 5.3, false)
				.load(1, 3, 5.3, true)
				.load(1, 4, 5.3, false)
				.load(1, 5, 5.3, true)
				.load(1, 6, 5.3, false)
				.load(1, 7, 5.3, true)
				.load(1, 8, 5.3, false)
				.load(1, 9, 5.3, true)
				.load(1, 10, 5.3, false)
				.load(1, 11, 5.3, true)
				.load(1, 12, 5.3, false)
				.load(1, 13, 5.3, true)
				.load(1, 14, 5.3, false)
				.load(1, 15, 5.3, true)
				.load(1, 16, 5.3, false)
				.load(1, 17, 5.3, true)
				.load(1, 18, 5.3, false)
				.load(1, 19, 5.3, true)
				.load(1, 20, 5.3, false)
				.load(1, 21, 5.3, true)
				.load(1, 22, 5.3, false)
				.endLoad(23, 5.3, false)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true)
				.recover(2, 0, 2.4, true);

		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.BalkeWare.getName(), builder.createSteps());
	}

}
