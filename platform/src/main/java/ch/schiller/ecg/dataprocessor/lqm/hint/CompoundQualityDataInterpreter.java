/*
 * Combines several interpreters into one by concatenating all their hints and then sorting the
 * hints by severity.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.sample.ISampleList2D;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Asks every interpreter in turn and orders all hints by severity, errors first; ties keep that order. */
public final class CompoundQualityDataInterpreter implements IQualityDataInterpreter {

    private final IQualityDataInterpreter[] interpreters;

    public CompoundQualityDataInterpreter(IQualityDataInterpreter[] interpreters) {
        // The array is shallow-copied, so later changes to the caller's array do not change which
        // interpreters run.
        this.interpreters = interpreters.clone();
    }

    @Override
    public List<QualityHint> interpret(ISampleList2D waveSamples, ISampleList2D offsetSamples, IMeasurementSet quality) {
        List<QualityHint> hints = new ArrayList<>();
        for (IQualityDataInterpreter interpreter : interpreters) {
            hints.addAll(interpreter.interpret(waveSamples, offsetSamples, quality));
        }
        // List.sort is stable, and reversing the enum order puts Error, then Warning, then None.
        // Equal severities keep the interpreter order and, within one interpreter, its own order.
        hints.sort(Comparator.comparing(QualityHint::getSeverity).reversed());
        return hints;
    }
}
