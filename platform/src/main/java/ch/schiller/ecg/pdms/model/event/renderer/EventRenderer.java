/*
 * Turns any Event into the columns of an event list, using the locale from its config for
 * translations and number formats. The time is either relative, from the event's timestamp alone,
 * or absolute, from a recording start that the caller passes in. The two detail texts are chosen
 * by a chain of instanceof checks over the event classes, and the first match wins, so a subclass
 * of a listed event gets the text of the earlier branch. Events with no branch give an empty text
 * rather than null, and nz turns null strings from events into empty texts.
 */
package ch.schiller.ecg.pdms.model.event.renderer;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.ETimeScaleFormat;
import ch.schiller.ecg.pdms.model.event.AbortCriteriaEvent;
import ch.schiller.ecg.pdms.model.event.ArrhythmiaEvent;
import ch.schiller.ecg.pdms.model.event.BorgEvent;
import ch.schiller.ecg.pdms.model.event.CalibrationEvent;
import ch.schiller.ecg.pdms.model.event.ExternalDeviceTypeEvent;
import ch.schiller.ecg.pdms.model.event.LactateEvent;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.event.SmokingEvent;
import ch.schiller.ecg.pdms.model.event.SymptomEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisInterruptedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisResultEvent;
import ch.schiller.ecg.pdms.model.event.rescue.CCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.DefiElectrodeConnectedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.EndCCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.OperatingModeEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryQualityGradeEvent;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Renders events as the texts of an event list: the time (from the recording start, or as time of day), the
 * translated type and two detail texts whose content depends on the kind of event (for a blood pressure the
 * pressures and the heart rate, for a manual event its note, and so on).
 */
public class EventRenderer {

    /**
     * Never null after construction, so the methods can read the locale without checks.
     */
    private final EventTypeRendererConfig config;

    public EventRenderer(EventTypeRendererConfig config) {
        // A null config falls back to the default locale as it is when the renderer is built;
        // later changes to the default locale do not reach this renderer.
        this.config = config == null ? new EventTypeRendererConfig(Locale.getDefault()) : config;
    }

    /** The time from the recording start, as mm:ss or H:mm:ss. */
    public String getRelativeTime(Event event) {
        return ETimeScaleFormat.formatTime(event.getTimestamp());
    }

    /** The time of day of the event (the start plus its timestamp), in the station's time zone and the given format. */
    public String getAbsoluteTime(ZonedDateTime recordingStart, Event event, ETimeFormat timeFormat) {
        // Without a start there is nothing to anchor a wall-clock time, so the relative time is
        // shown instead.
        if (recordingStart == null) {
            return getRelativeTime(event);
        }
        // A null format falls back to Format1.
        ETimeFormat format = timeFormat == null ? ETimeFormat.Format1 : timeFormat;
        // Example: a start at 10:00:00 and a timestamp of 90000 ms give 10:01:30. The instant is
        // then converted to the JVM's default zone, so the text follows the station's clock and
        // not the zone stored with the start.
        ZonedDateTime time = recordingStart.plus(Duration.ofMillis(event.getTimestamp()))
                .withZoneSameInstant(ZoneId.systemDefault());
        // The locale affects the localized parts of the pattern, such as names of months or of
        // AM/PM.
        return DateTimeFormatter.ofPattern(format.getPatternWithSeconds(), config.getLocale()).format(time);
    }

    /** The translated type of the event. */
    public String getEventType(Event event) {
        // Uses the locale of the config, so the same event reads differently in each language.
        return EnumTranslator.translate(event.getEventType(), config.getLocale());
    }

    /** The first detail text of the event (its main value or note); empty if the event has none. */
    public String getEventText1(Event event) {
        Locale locale = config.getLocale();
        // StringEvent is checked first, and its text is shown as stored, with null becoming empty.
        if (event instanceof StringEvent) {
            return nz(((StringEvent) event).getText());
        } else if (event instanceof NIBPEvent) {
            // Example: 120/80 with a mean of 93 gives "120/80 (93) mmHg"; the unit is added even
            // when the pressures show as "--".
            return ((NIBPEvent) event).getBPDisplayString(true) + " mmHg";
        } else if (event instanceof LactateEvent) {
            LactateEvent lactate = (LactateEvent) event;
            // A negative value, such as the -1 for a sample not entered yet, shows as "--".
            // Otherwise the BigDecimal is formatted with one decimal in the config's locale, so 23
            // gives "2.3 mmol/l" in English and "2,3 mmol/l" in German.
            return lactate.getLactateMeasurement() < 0 ? "--"
                    : String.format(locale, "%.1f mmol/l", lactate.getConvertedLactateMeasurement());
        } else if (event instanceof BorgEvent) {
            return "Borg " + ((BorgEvent) event).getBorgLevel();
        } else if (event instanceof SymptomEvent) {
            return EnumTranslator.translate(((SymptomEvent) event).getSymptomType(), locale);
        } else if (event instanceof ArrhythmiaEvent) {
            return EnumTranslator.translate(((ArrhythmiaEvent) event).getArrhythmia(), locale);
        } else if (event instanceof AbortCriteriaEvent) {
            return nz(((AbortCriteriaEvent) event).getDescription());
        } else if (event instanceof ExerciseReferenceEvent) {
            return EnumTranslator.translate(((ExerciseReferenceEvent) event).getReferenceType(), locale);
        } else if (event instanceof StartExerciseSubrecordEvent) {
            StartExerciseSubrecordEvent step = (StartExerciseSubrecordEvent) event;
            String type = EnumTranslator.translate(step.getStepType(), locale);
            // The index is appended only when it is positive, so a step with index 0 shows just
            // its type.
            return step.getStepTypeIndex() > 0 ? type + " " + step.getStepTypeIndex() : type;
        } else if (event instanceof ExternalDeviceTypeEvent) {
            return EnumTranslator.translate(((ExternalDeviceTypeEvent) event).getExternalDeviceType(), locale);
        } else if (event instanceof CalibrationEvent) {
            CalibrationEvent calibration = (CalibrationEvent) event;
            // Only the date part is shown, in ISO year-month-day form; a missing time gives an
            // empty text.
            return calibration.getDateTime() == null ? ""
                    : DateTimeFormatter.ISO_LOCAL_DATE.format(calibration.getDateTime());
        } else if (event instanceof SmokingEvent) {
            // Only the cigarette count is shown; the year values appear in neither text.
            return ((SmokingEvent) event).getCigarettesPerDay() + " /d";
        } else if (event instanceof SpirometryQualityGradeEvent) {
            // The display name of the grade is used as it is and is not translated through the
            // locale.
            return ((SpirometryQualityGradeEvent) event).getQualityGrade().getDisplayName();
        } else if (event instanceof ShockEvent) {
            ShockEvent shock = (ShockEvent) event;
            // A negative energy marks a missing value and gives an empty text; otherwise an energy
            // of 150, for example, gives "150 J".
            return shock.getEnergy() < 0 ? "" : shock.getEnergy() + " J";
        } else if (event instanceof CCEvent) {
            // A rate of 110, for example, is shown as "110 /min".
            return ((CCEvent) event).getCompressionRate() + " /min";
        } else if (event instanceof EndCCEvent) {
            EndCCEvent end = (EndCCEvent) event;
            // A negative rate gives an empty text.
            return end.getCCRate() < 0 ? "" : end.getCCRate() + " /min";
        } else if (event instanceof AnalysisResultEvent) {
            return EnumTranslator.translate(((AnalysisResultEvent) event).getAnalysisResult(), locale);
        } else if (event instanceof AnalysisInterruptedEvent) {
            return nz(((AnalysisInterruptedEvent) event).getReason());
        } else if (event instanceof OperatingModeEvent) {
            return EnumTranslator.translate(((OperatingModeEvent) event).getState(), locale);
        } else if (event instanceof DefiElectrodeConnectedEvent) {
            return EnumTranslator.translate(((DefiElectrodeConnectedEvent) event).getElectrodeType(), locale);
        }
        // Every event without a branch ends here, and so does a null event, because instanceof is
        // false for null.
        return "";
    }

    /** The second detail text of the event (a further value or a description); empty if the event has none. */
    public String getEventText2(Event event) {
        // Only blood pressure, lactate, Borg, symptom, reference, device, shock and compression
        // events have a second text.
        if (event instanceof NIBPEvent) {
            NIBPEvent nibp = (NIBPEvent) event;
            // The heart rate comes first: with a positive rate, for example 72, the text is "72
            // /min" and the description is not shown. The description appears only when there is
            // no rate.
            return nibp.getHeartrate() > 0 ? nibp.getHeartrate() + " /min" : nz(nibp.getDescription());
        } else if (event instanceof LactateEvent) {
            return nz(((LactateEvent) event).getDescription());
        } else if (event instanceof BorgEvent) {
            return nz(((BorgEvent) event).getDescription());
        } else if (event instanceof SymptomEvent) {
            // The intensity is shown as a bare number, with no unit and no translation.
            return String.valueOf(((SymptomEvent) event).getLevelOfIntensity());
        } else if (event instanceof ExerciseReferenceEvent) {
            return nz(((ExerciseReferenceEvent) event).getDescription());
        } else if (event instanceof ExternalDeviceTypeEvent) {
            return nz(((ExternalDeviceTypeEvent) event).getName());
        } else if (event instanceof ShockEvent) {
            ShockEvent shock = (ShockEvent) event;
            // A negative impedance gives an empty text; an impedance of 80 gives "80 Ohm".
            return shock.getImpedance() < 0 ? "" : shock.getImpedance() + " Ohm";
        } else if (event instanceof CCEvent) {
            CCEvent cc = (CCEvent) event;
            // The -1 of an unmeasured depth gives an empty text.
            return cc.getCompressionDepth() < 0 ? "" : cc.getCompressionDepth() + " mm";
        } else if (event instanceof EndCCEvent) {
            EndCCEvent end = (EndCCEvent) event;
            // A negative count gives an empty text; otherwise the count is shown as a bare number.
            return end.getCCCount() < 0 ? "" : String.valueOf(end.getCCCount());
        }
        // A null event also ends here, because instanceof is false for null.
        return "";
    }

    /**
     * Keeps null out of the rendered texts, so callers can show the result directly.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
