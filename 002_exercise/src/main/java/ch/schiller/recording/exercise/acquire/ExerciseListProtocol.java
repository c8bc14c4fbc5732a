/*
 * Holds a fixed exercise protocol: its type, name and an unmodifiable copy of the step list given
 * at construction. A null type, name or step list fails in the constructor, and step lookups pass
 * straight through to the list.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.pdms.model.EExerciseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A protocol that is backed by a list.
 */
public class ExerciseListProtocol implements IExerciseProtocol {

	private final String protocolName;

	private final EExerciseType exerciseType;

	private final List<ExerciseProtocolStep> steps;

	public ExerciseListProtocol(EExerciseType exerciseType, String protocolName, List<ExerciseProtocolStep> steps) {
		this.exerciseType = Objects.requireNonNull(exerciseType);
		this.protocolName = Objects.requireNonNull(protocolName);
		// Copying first keeps later changes to the caller's list from reaching the protocol, and
		// the unmodifiable wrapper stops callers of getSteps from editing it.
		this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
	}

	@Override
	public String getProtocolName() {
		return protocolName;
	}

	@Override
	public List<ExerciseProtocolStep> getSteps() {
		return steps;
	}

	@Override
	public ExerciseProtocolStep getStep(int stepIdx) {
		// An index outside 0 to getStepCount() minus 1 throws IndexOutOfBoundsException from the
		// list.
		return steps.get(stepIdx);
	}

	@Override
	public int getStepCount() {
		return steps.size();
	}

	@Override
	public EExerciseType getExerciseType() {
		return exerciseType;
	}
}
