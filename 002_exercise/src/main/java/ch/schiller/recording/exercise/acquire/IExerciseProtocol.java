/*
 * Describes an exercise protocol as a name, an exercise type and an ordered list of steps. Steps
 * can be read both as a list and by index. The default methods are built only from these
 * accessors. They report whether any step is a warm-up or ramps a load value, and whether the name
 * matches a built-in treadmill or bike protocol of the same exercise type. checkIsValid enforces
 * the step structure and throws IllegalStateException on the first broken rule.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;

import java.util.Arrays;
import java.util.List;

/**
 * Interface for an exercise protocol.
 *
 */
public interface IExerciseProtocol {
	String getProtocolName();

	List<ExerciseProtocolStep> getSteps();

	/**
	 * Index ranges from 0 to getStepCount() minus 1; the defaults mix this with getSteps, so both
	 * views must hold the same steps in the same order.
	 */
	ExerciseProtocolStep getStep(int idx);

	int getStepCount();

	EExerciseType getExerciseType();

	default boolean hasWarmup() {
		for (int idx = 0; idx < getStepCount(); idx++) {
			ExerciseProtocolStep step = getStep(idx);
			if (step.getStepType() == EExerciseStepType.WarmUp) {
return true;
}
		}
		return false;
	}

	default boolean hasRamp() {
		for (int idx = 0; idx < getStepCount(); idx++) {
			ExerciseProtocolStep step = getStep(idx);
			for (ELoadValueType valueType : ELoadValueType.values()) {
				// A step with no info for a value type is treated as zero change; the fallback's
				// unit is irrelevant because only its delta is read.
				LoadValueInfo info = step.getStepValueInfo(valueType).orElse(new LoadValueInfo(new LoadValue(0., ELoadUnit.KMH), 0.));
				// Only a strictly positive delta counts, so a decreasing value does not make a
				// protocol a ramp.
				if (info.getDeltaPerSecond() > 0) {
return true;
}
			}
		}
		return false;
	}

	/**
	 * Exact, case-sensitive name match against the built-in enum for the protocol's own type;
	 * other exercise types always return false.
	 */
	default boolean isDefault() {
		String protocolName = getProtocolName();
		EExerciseType exerciseType = getExerciseType();

		if (exerciseType == EExerciseType.Treadmill) {
			for (ETreadmillProtocol protocol : ETreadmillProtocol.values()) {
				if (protocol.getName().equals(protocolName)) {
return true;
}
			}
		}

		if (exerciseType == EExerciseType.Bicycle) {
			for (EBikeProtocol protocol : EBikeProtocol.values()) {
				if (protocol.getName().equals(protocolName)) {
return true;
}
			}
		}

		return false;
	}

	default void checkIsValid() {
		if (Arrays
				.asList(EExerciseStepType.Sitting, EExerciseStepType.Standing, EExerciseStepType.Supine)
				.contains(getStep(0).getStepType()) == false) {
			throw new IllegalStateException("First exercise step must be sitting, standing or supine");
		}
		// Reads index getStepCount() minus 1, so the step count must match the steps reachable
		// through getStep.
		if (getStep(getStepCount() - 1).getStepType() != EExerciseStepType.Recover) {
			throw new IllegalStateException("Last step of protocol must be a recovery step");
		}

		int preCount = 0, warmupCount = 0, workCount = 0, recoverCount = 0;

		for (ExerciseProtocolStep step : getSteps()) {
			switch (step.getStepType()) {
			case Sitting:
			case Standing:
			case Supine:
				preCount++;
				break;
			case WarmUp:
				warmupCount++;
				break;
			case Work:
				workCount++;
				break;
			case Recover:
				recoverCount++;
				break;
			default:
				throw new IllegalStateException("Protocol contains steps of an unknown type");
			}
		}

		// Combined with the first-step check, this puts the only pre step at index 0; for example,
		// Sitting, Work, Standing, Recover gives preCount 2 and fails.
		if (preCount != 1) {
			throw new IllegalStateException("Protocol must have exactly one pre step");
		}
		if (warmupCount > 1) {
			throw new IllegalStateException("Protocol can have no more than one warmup step");
		}
		if (workCount == 0) {
			throw new IllegalStateException("Protocol must have at least one work step");
		}
		if (recoverCount == 0) {
			throw new IllegalStateException("Protocol must have at least one recovery step");
		}

		for (ExerciseProtocolStep step : getSteps()) {
			// Rejects both zero and negative durations, so every step must last at least some
			// positive amount of time.
			if (step.getDuration().isZero() || step.getDuration().isNegative()) {
				throw new IllegalStateException("All protocol steps must have a duration of more than zero seconds");
			}
		}
	}
}
