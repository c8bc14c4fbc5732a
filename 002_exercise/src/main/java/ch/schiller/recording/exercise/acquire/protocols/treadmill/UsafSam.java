/*
 * Builds the USAFSAM treadmill protocol through a ProtocolStepBuilder chain and wraps the steps in
 * a Treadmill ExerciseListProtocol named from ETreadmillProtocol.USAFSAM.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class UsafSam {

	private UsafSam() {

	}

	/**
	 * One load at (3, 0, 3.2) comes first. Six more raise the third argument to 5.3 and step the
	 * second by 5 from 0 to 25. endLoad continues at 30 and 5.3, and five identical recover calls
	 * of (3, 0, 2.4, true) follow.
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);
		builder.pre(0, 0)
				.warmup(0, 1.6)
				.load(3, 0, 3.2, true)
				.load(3, 0, 5.3, true)
				.load(3, 5, 5.3, true)
				.load(3, 10, 5.3, true)
				.load(3, 15, 5.3, true)
				.load(3, 20, 5.3, true)
				.load(3, 25, 5.3, true)
				.endLoad(30, 5.3, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true);
		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.USAFSAM.getName(), builder.createSteps());
	}

}
