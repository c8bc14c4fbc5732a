/*
 * Builds the slow USAFSAM treadmill protocol through a ProtocolStepBuilder chain, named from
 * ETreadmillProtocol.SlowUSAFSAM.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

public final class SlowUsafSam {

	private SlowUsafSam() {

	}

	/**
	 * Six load calls keep the first and third arguments at 3 and 3.2 and step the second by 5 from
	 * 0 to 25. endLoad continues the series at 30. The five recover calls all pass (3, 0, 2.4,
	 * true) and the flags go to the builder unchanged.
	 */
	public static IExerciseProtocol create(final boolean addWarmupStep, final boolean useRamp) {
		final ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);

		builder.pre(0, 0)
				.warmup(0, 1.6)
				.load(3, 0, 3.2, true)
				.load(3, 5, 3.2, true)
				.load(3, 10, 3.2, true)
				.load(3, 15, 3.2, true)
				.load(3, 20, 3.2, true)
				.load(3, 25, 3.2, true)
				.endLoad(30, 3.2, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true)
				.recover(3, 0, 2.4, true);
		return new ExerciseListProtocol(EExerciseType.Treadmill, ETreadmillProtocol.SlowUSAFSAM.getName(), builder.createSteps());
	}

}
