/*
 * Turns interpretation placeholders into display text while an exercise test is still being
 * acquired, reading from the live acquire model. Patient and order placeholders are resolved
 * first. Any other id is treated as an exercise placeholder, and its value is computed from the
 * model's temporary global measurements through an ExerciseDataProvider or read from the model's
 * own bindings. Date, time, height and weight formatting is configured through five properties
 * that the owner sets via the accessors. The converters are constructed with those same property
 * objects.
 */
package ch.schiller.recording.exercise.interpretation;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.fx.components.converter.HeightConverter;
import ch.schiller.fx.components.converter.LocalDateConverter;
import ch.schiller.fx.components.converter.WeightConverter;
import ch.schiller.fx.components.converter.ZonedAsLocalDateTimeConverter;
import ch.schiller.recording.AbstractPlaceholderSupport;
import ch.schiller.recording.ERecordingPlaceholder;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import java.time.ZonedDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class ExerciseAcquirePlaceholderSupport extends AbstractPlaceholderSupport<ExerciseEcgAcquireModel>
{
    /**
     * A single instance formats the measurement-based exercise values for every getValue call.
     */
    private final ExerciseDataProvider provider = new ExerciseDataProvider();
	
    /**
     * Until the owner assigns values, the seconds flag defaults to false and the formats and units
     * below default to null.
     */
    private final BooleanProperty displaySeconds = new SimpleBooleanProperty();
    private final ObjectProperty<EDateFormat> dateFormat = new SimpleObjectProperty<>();
    private final ObjectProperty<ETimeFormat> timeFormat = new SimpleObjectProperty<>();

    private final ObjectProperty<EHeight> heightUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<EWeight> weightUnit = new SimpleObjectProperty<>();

    /**
     * Receives the property objects themselves rather than snapshots of their current values.
     */
    private final ZonedAsLocalDateTimeConverter dateTimeConverter = new ZonedAsLocalDateTimeConverter(displaySeconds,
            dateFormat, timeFormat);
    private final LocalDateConverter dateConverter = new LocalDateConverter(dateFormat, false, false);
    private final HeightConverter heightConverter = new HeightConverter(heightUnit);
    private final WeightConverter weightConverter = new WeightConverter(weightUnit);

    public BooleanProperty displaySecondsProperty()
    {
        return displaySeconds;
    }

    public ObjectProperty<EDateFormat> dateFormatProperty()
    {
        return dateFormat;
    }

    public ObjectProperty<ETimeFormat> timeFormatProperty()
    {
        return timeFormat;
    }

    public ObjectProperty<EHeight> heightUnitProperty()
    {
        return heightUnit;
    }

    public ObjectProperty<EWeight> weightUnitProperty()
    {
        return weightUnit;
    }

    @Override
    protected String getValue(final ExerciseEcgAcquireModel acquireModel, final PlaceholderTextBlock placeholder)
    {
        // Recording placeholders are tried first. A recognised one always returns from this
        // switch, so the exercise lookup below only runs for ids that are not recording
        // placeholders.
        final ERecordingPlaceholder recordingPlaceholder = ERecordingPlaceholder.fromId(placeholder.getId());
        if (recordingPlaceholder != null)
            switch (recordingPlaceholder)
            {
                case PatientId:
                    return getDisplayString(acquireModel.patientIdProperty().get());
                case LastName:
                    return getDisplayString(acquireModel.patientLastnameProperty().get());
                case FirstName:
                    return getDisplayString(acquireModel.patientFirstnameProperty().get());
                case RecordingStartTime: {
                    // The recording is still running, so the start time is approximated as now
                    // minus the elapsed test duration. For example, a duration of 12 minutes read
                    // at 10:30 gives 10:18. Because it depends on the clock, the result moves with
                    // every call.
                    final ZonedDateTime startTime = ZonedDateTime.now().minus(acquireModel.testDurationProperty().get());
                    return getDisplayString(startTime, dateTimeConverter::toString);
                }
                case Gender:
                    return getDisplayString(acquireModel.patientGenderProperty().get());
                case Ethnicity:
                    return getDisplayString(acquireModel.patientEthnicityProperty().get());
                case DateOfBirth:
                    return getDisplayString(acquireModel.patientDateOfBirthProperty().get(), dateConverter::toString);
                case Height:
                    return getDisplayString(acquireModel.patientHeightProperty().get(), heightConverter::toString);
                case Weight:
                    return getDisplayString(acquireModel.patientWeightProperty().get(), weightConverter::toString);
                case OrderId:
                    return getDisplayString(acquireModel.orderIdProperty().get());
                case OrdProvider:
                    return getDisplayString(acquireModel.orderingProviderProperty().get());
                case StudyId:
                    return getDisplayString(acquireModel.studyIdProperty().get());
                case StudyDesc:
                    return getDisplayString(acquireModel.studyDescriptionProperty().get());
                case OrderProtocol:
                    return getDisplayString(acquireModel.orderProtocolProperty().get());
                // Recording placeholders without a case here yield null and are never retried as
                // exercise placeholders.
                default:
                    return null;
            }

        // if the placeholder is not a recording placeholder, try to handle it as exercise placeholder
        final EExerciseEcgPlaceholder exercisePlaceholder = EExerciseEcgPlaceholder.fromId(placeholder.getId());
        // An id that is neither a recording nor an exercise placeholder is raised as an error
        // instead of being rendered blank.
        if (exercisePlaceholder == null)
            throw new IllegalStateException("Placeholder [" + placeholder.getId() + "] is not handled");

        // Read once per call and shared by whichever measurement-based case matches.
        final IImmutableMeasurementSet measurements = acquireModel.temporaryGlobalMeasurementsProperty().get();
        switch (exercisePlaceholder)
        {
            case DPFactor:
                return provider.getDPFactorString(measurements);
            case AbortReason:
                return null; // TODO: most-likely provide acquire ??
            case MaxBP:
                return provider.getMaxBpString(measurements);
            case MaxBPxHR:
                // The unit for the BP times HR product is taken from the model, so the text
                // follows the unit selected there.
                return provider.getMaxBPxHRString(measurements, acquireModel.hrXbpUnitProperty().get());
            case MaxHR:
                return null; // TODO: most-likely provide acquire ??
            case MaxLoad:
                return provider.getMaxLoadString(measurements);
            case MaxMETs:
                return provider.getMaxMetsString(measurements);
            case MinBPxHR:
                return provider.getMinBPxHRString(measurements, acquireModel.hrXbpUnitProperty().get());
            case PWC130:
                return provider.getPWC130String(measurements);
            case PWC150:
                return provider.getPWC150String(measurements);
            case PWC170:
                return provider.getPWC170String(measurements);
            case Protocol:
                // Protocol and work duration come from the model's own string bindings rather than
                // from the provider.
                return acquireModel.protocolNameStringBinding().get();
            case RecoveryDuration:
                return null; // TODO: most-likely provide acquire ??
            case ExerciseType:
                // Translated directly here, without the getDisplayString helper used for the
                // patient values above.
                return EnumTranslator.translate(acquireModel.exerciseTypeProperty().get());
            case TotalDuration:
                return null; // TODO: most-likely provide acquire ??
            case WorkDuration:
                return acquireModel.workPhaseDurationStringBinding().get();
            // An unmatched case leaves the switch and reaches the null return below.
            default:
        }
        return null;
    }
}
