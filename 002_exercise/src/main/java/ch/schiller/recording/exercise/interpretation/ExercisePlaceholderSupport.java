/*
 * Turns interpretation placeholders into display text for a stored exercise ECG recording. Ids
 * that are not exercise placeholders go to the patient-visit base class. Exercise placeholders are
 * answered from two sources on the model: the latest event list supplies the abort reason and
 * protocol, and the measurement set supplies the other values through an ExerciseDataProvider.
 * Exercise type is the exception and is formatted by the base class helper.
 */
package ch.schiller.recording.exercise.interpretation;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.recording.PatientVisitRecordingPlaceholderSupport;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import javafx.beans.property.ReadOnlyObjectProperty;

public final class ExercisePlaceholderSupport extends PatientVisitRecordingPlaceholderSupport<IExerciseEcgModel>
{
    private final ExerciseDataProvider provider = new ExerciseDataProvider();

    /**
     * Passes the seconds flag and the read-only format and unit properties straight to the base
     * class and keeps no copy of them.
     */
    public ExercisePlaceholderSupport(final boolean useSecondsForInputDates,
                                      final ReadOnlyObjectProperty<EDateFormat> dateFormat,
                                      final ReadOnlyObjectProperty<ETimeFormat> timeFormat,
                                      final ReadOnlyObjectProperty<EHeight> heightUnit,
                                      final ReadOnlyObjectProperty<EWeight> weightUnit)
    {
        super(useSecondsForInputDates, dateFormat, timeFormat, heightUnit, weightUnit);
    }

    @Override
    protected String getValue(final IExerciseEcgModel model, final PlaceholderTextBlock placeholder)
    {
        // Non-exercise ids are delegated to the base class unchanged.
        final EExerciseEcgPlaceholder p = EExerciseEcgPlaceholder.fromId(placeholder.getId());
        if (p == null)
            return super.getValue(model, placeholder);

        // Both sources are read once per call, before the switch, whichever case matches.
        final IEventList eventList = model.latestEventListProperty().get();
        final IImmutableMeasurementSet measurements = model.measurementsProperty().get();
        // Unlike the acquire-time support, every exercise placeholder here has a value source,
        // including the abort reason, maximum heart rate and all three durations.
        switch (p)
        {
            case DPFactor:
                return provider.getDPFactorString(measurements);
            case AbortReason:
                return provider.getAbortReason(eventList);
            case MaxBP:
                return provider.getMaxBpString(measurements);
            case MaxBPxHR:
                // The unit for the BP times HR product comes from the model, as it does for the
                // minimum below.
                return provider.getMaxBPxHRString(measurements, model.hrXbpUnitProperty().get());
            case MaxHR:
                return provider.getMaxHrString(measurements);
            case MaxLoad:
                return provider.getMaxLoadString(measurements);
            case MaxMETs:
                return provider.getMaxMetsString(measurements);
            case MinBPxHR:
                return provider.getMinBPxHRString(measurements, model.hrXbpUnitProperty().get());
            case PWC130:
                return provider.getPWC130String(measurements);
            case PWC150:
                return provider.getPWC150String(measurements);
            case PWC170:
                return provider.getPWC170String(measurements);
            case Protocol:
                return provider.getProtocol(eventList);
            case RecoveryDuration:
                return provider.getRecoveryDurationString(measurements);
            case ExerciseType:
                // Uses the inherited display-string formatting instead of the provider.
                return getDisplayString(model.exerciseTypeProperty().get());
            case TotalDuration:
                return provider.getTotalDurationString(measurements);
            case WorkDuration:
                return provider.getWorkDurationString(measurements);
            default:
                // Reached only if a constant is added to the enum without a matching case, turning
                // that omission into an immediate error.
                throw new IllegalStateException("Placeholder [" + p + "] is not handled");
        }
    }
}
