package ch.schiller.recording.exercise;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EExternalDeviceType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.Formulas;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.event.AbortCriteriaEvent;
import ch.schiller.ecg.pdms.model.event.DisplayedLeadorderEvent;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.ecg.pdms.model.event.EndSubrecordEvent;
import ch.schiller.ecg.pdms.model.event.ExternalDeviceTypeEvent;
import ch.schiller.ecg.pdms.model.event.StartRecordEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseRecordConfigEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.recording.exercise.acquire.ExerciseAcquireStep;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.recording.model.AgeCalculator;
import ch.schiller.services.datamanager.DataDevices;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This class is just a helper class to provide some formated, localized and calculated values for several
 * measurements computed for an exercise. Also this class creates all the mandatory events and configurations for an
 * exercise step.
 *
 */
@SuppressWarnings("PMD.ExcessivePublicCount")
public class ExerciseDataProvider {

    /** to be used as color for ongoing graph for ECG values stored at exercise reference */
    public static final String REFERENCE_COLOR = "#55aaff";
    /** to be used as color for ongoing graph for calculated values of load */
    public static final String LOAD_COLOR = "#987b23";
    /** to be used as color for ongoing graph for calculated values of METs */
    public static final String METS_COLOR = "#399439";
    /** to be used as color for ongoing graph for current heartrate */
    public static final String HR_COLOR = "#0058fd";

    /** to be used as color for ongoing graph for calculated values of load */
    public static final String LOAD_DISABLED_COLOR = "#a4b0bb";
    /** to be used as color for ongoing graph for calculated values of METs */
    public static final String METS_DISABLED_COLOR = "#6a7c8e";
    /** to be used as color for ongoing graph for current heartrate */
    public static final String HR_DISABLED_COLOR = "#6a7c8e";

    public static final String EMPTY_DURATION = "--:--";

    public static final String NO_VALUE = "--";

    public static final DateTimeFormatter MINUTE_FORMATTER = DateTimeFormatter.ofPattern("mm:ss");
    public static final DateTimeFormatter HOUR_FORMATTER = DateTimeFormatter.ofPattern("h:mm:ss");

    /** threshold below which speed is defined as walking, above as running */
    private static final double TREADMILL_SPEED_THRESHOLD = 8.0;

    private final Locale locale;

    public ExerciseDataProvider() {
        // The default locale is captured once, at construction.
        this.locale = Locale.getDefault();
    }

    public ExerciseDataProvider(final Locale locale) {
        this.locale = locale;
    }

    /**
     * extracts Hours, Minutes and Seconds from duration and creates a formated String in form of "mm:ss", "h:mm:ss"
     * <br>
     * i.e. 125 seconds turns into 02:05 <br>
     * 3605 seconds turns into 1:00:05
     *
     */
    public static String formatExerciseTime(final Duration duration) {
        // round value to nearest second
        final long roundingMillis = duration.toMillis() % 1000L;
        final Duration dur;
        if (roundingMillis >= 500L) {
            dur = duration.plusMillis(1000L - roundingMillis);
        } else {
            dur = duration.minusMillis(roundingMillis);
        }
        // LocalTime arithmetic wraps at midnight, so the text shows the duration modulo 24 hours.
        final LocalTime time = LocalTime.ofSecondOfDay(0L).plus(dur);
        if (dur.getSeconds() >= 3600L) {
            return HOUR_FORMATTER.format(time);
        } else {
            return MINUTE_FORMATTER.format(time);
        }
    }

    /**
     * returns the recordingTime of the first recovery step
     */
    public Integer getFirstRecoveryTime(final IEventList eventList) {

        if (eventList == null || eventList.isEmpty()) {
            return null;
        }
        for (final Event event : eventList.getEvents(EEventType.START_SUBRECORD)) {
            // Every START_SUBRECORD event is cast, so any other event class under that type throws
            // ClassCastException. The first Recover step in the list's iteration order wins.
            final StartExerciseSubrecordEvent stepEvent = (StartExerciseSubrecordEvent)event;
            if (stepEvent.getStepType() == EExerciseStepType.Recover) {
                return event.getTimestamp();
            }
        }
        return null;
    }

    /**
     * returns the timestamp of the last {@link Event} with type
     * {@link EExerciseStepType#Recover}.
     *
     */
    public Integer getLastRecoveryTime(final IEventList eventList) {

        if (eventList == null || eventList.isEmpty()) {
            return null;
        }

        // Overwritten on every match, so the last Recover step in iteration order wins.
        Event lastRecoverEvent = null;
        for (final Event event : eventList.getEvents(EEventType.START_SUBRECORD)) {
            final StartExerciseSubrecordEvent stepEvent = (StartExerciseSubrecordEvent)event;
            if (stepEvent.getStepType() == EExerciseStepType.Recover) {
                lastRecoverEvent = event;
            }
        }

        if (lastRecoverEvent != null) {
            return lastRecoverEvent.getTimestamp();
        }

        return null;
    }

    /**
     * returns the end recording time of the exercise.
     *
     */
    public static int getEndTime(final IEventList eventList) {
        // Throws rather than returning a default. A null list fails with NullPointerException.
        final Event endEvent = eventList.getSingleEvent(EEventType.END_RECORD);
        if (endEvent == null) {
            throw new IllegalArgumentException("No END_RECORD event found!");
        }
        return endEvent.getTimestamp();
    }

    /** returns maximum heartrate as int */
    public Integer getMaxHr(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_HR_MAX)) {
            // The int cast truncates toward zero after conversion, unlike getIntegerMeasurement,
            // which rounds.
            return (int)measurements.get(ENumericSignal.EXER_HR_MAX).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.EXER_HR_MAX).getValue());
        } else {
            return null;
        }
    }

    /** returns current heartrate as int */
    public Integer getRelHr(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_HR_REL)) {
            return (int)measurements.get(ENumericSignal.EXER_HR_REL).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.EXER_HR_REL).getValue());
        } else {
            return null;
        }
    }

    /** returns maximum heartrate preset as int */
    private Integer getMaxHrPreset(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_HR_PRESET)) {
            return (int)measurements.get(ENumericSignal.EXER_HR_PRESET).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.EXER_HR_PRESET).getValue());
        } else {
            return null;
        }
    }

    /**
     * returns a String like:
     * <ul>
     * <li>120 bpm (30/60) , if MAX, relHr and maxHRPreset are set</li>
     * <li>(30/60) , if only relHr and maxHRPreset are set</li>
     * <li>120 bpm , if only MAX heartrate was measured</li>
     * <li>empty if no value.
     * </ul>
     */
    public String getMaxHrString(final IMeasurementSet measurementData) {
        final Integer maxHr = getMaxHr(measurementData);
        final Integer hrReached = getRelHr(measurementData);
        final Integer maxHrPreset = getMaxHrPreset(measurementData);

        final String hrUnit = " "
            + I18N.translate(ExerciseDataProvider.class, "ExerciseDataProvider.BeatsPerMinuteUnit.Text", locale);
        final StringBuilder hr = new StringBuilder();
        // Returns an empty string when nothing is known, unlike the load and METs variants, which
        // return "--". When maxHr is missing, the result starts with the leading space of the
        // relative part.
        if (maxHr != null) {
            hr.append(String.format("%d%s", maxHr, hrUnit));
        }
        if (hrReached != null && maxHrPreset != null) {
            hr.append(String.format(" (%s)",
                I18N.translate(
                    ExerciseDataProvider.class, "ExerciseDataProvider.RelativeValueOfMaxValue.Text",
                    hrReached, maxHrPreset, hrUnit, locale)));
        }

        return hr.toString();
    }

    /**
     * returns heartrate frequency*blood pressure in given unit as a localized String.
     *
     */
    public String getMinBPxHRString(final IMeasurementSet measurements, final EHRxBPUnit unit) {
        String value = NO_VALUE;
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_HRXBP_REST)) {
            value = getIntegerMeasurement(measurements, ENumericSignal.EXER_HRXBP_REST, unit.getResolution());
        }
        return String.format("%s %s", value, EnumTranslator.translate(unit, locale));
    }

    /**
     * returns heartrate frequency*blood pressure in given unit as a localized String.
     *
     */
    public String getMaxBPxHRString(final IMeasurementSet measurements, final EHRxBPUnit unit) {
        String value = NO_VALUE;
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_HRXBP_MAX)) {
            value = getIntegerMeasurement(measurements, ENumericSignal.EXER_HRXBP_MAX, unit.getResolution());
        }

        return String.format("%s %s", value, EnumTranslator.translate(unit, locale));
    }

    /**
     * returns a String value to any signal of the {@link IMeasurementSet}.
     */
    private String getIntegerMeasurement(final IMeasurementSet measurements, final ENumericSignal signalId,
        final EResolution resolution) {

        if (measurements != null && measurements.containsMeasurementFor(signalId)) {
            final Measurement measurement = measurements.get(signalId);
            if (measurement != null) {
                // Math.round rounds half up before the int cast. Example: 129.5 becomes "130".
                return String
                    .valueOf(
                        (int)Math.round(
                            measurement.getFactor().convertToResolution(resolution, measurement.getValue())));
            }
        }

        return NO_VALUE;
    }

    /**
     * returns a String value to any signal of the {@link IMeasurementSet}.
     */
    private String getDoubleMeasurement(final IMeasurementSet measurements, final ENumericSignal signalId) {

        if (measurements != null && measurements.containsMeasurementFor(signalId)) {
            final Measurement measurement = measurements.get(signalId);
            if (measurement != null) {
                // Not rounded: the full double text is returned, for example "2.0" or "2.4567".
                return String.valueOf(
                    measurement.getFactor().convertToResolution(EResolution.NONE, measurement.getValue()));
            }
        }

        return NO_VALUE;
    }

    /**
     * returns PWC130 and PWCRel130 as a localized String.
     */
    public String getPWC130String(final IMeasurementSet measurements) {
        // Uses the JVM default locale, not the locale given to the constructor.
        return getPWC130String(measurements, Locale.getDefault());
    }

    /**
     * returns PWC130 and PWCRel130 as a localized String.
     */
    public String getPWC130String(final IMeasurementSet measurements, final Locale locale) {
        return getPWCString(measurements, ENumericSignal.ERGO_PWC130, ENumericSignal.ERGO_PWCREL130, locale);
    }

    /**
     * returns PWC150 and PWCRel150 as a localized String.
     */
    public String getPWC150String(final IMeasurementSet measurements) {
        return getPWC150String(measurements, Locale.getDefault());
    }

    /**
     * returns PWC150 and PWCRel150 as a localized String.
     */
    public String getPWC150String(final IMeasurementSet measurements, final Locale locale) {
        return getPWCString(measurements, ENumericSignal.ERGO_PWC150, ENumericSignal.ERGO_PWCREL150, locale);
    }

    /**
     * returns PWC170 and PWCRel170 as a localized String.
     */
    public String getPWC170String(final IMeasurementSet measurements) {
        return getPWC170String(measurements, Locale.getDefault());
    }

    /**
     * returns PWC170 and PWCRel170 as a localized String.
     */
    public String getPWC170String(final IMeasurementSet measurements, final Locale locale) {
        return getPWCString(measurements, ENumericSignal.ERGO_PWC170, ENumericSignal.ERGO_PWCREL170, locale);
    }

    private String getPWCString(final IMeasurementSet measurements, final ENumericSignal pwcSignal,
        final ENumericSignal pwcRelSignal, final Locale locale) {
        String pwc = NO_VALUE;
        String pwcRel = NO_VALUE;
        if (measurements != null && measurements.containsMeasurementFor(pwcSignal)) {
            pwc = getIntegerMeasurement(measurements, pwcSignal, EResolution.NONE);
        }
        if (measurements != null && measurements.containsMeasurementFor(pwcRelSignal)) {
            pwcRel = getDoubleMeasurement(measurements, pwcRelSignal);
        }

        // The locale parameter shadows the field, so the unit text follows the caller's locale.
        final String pwcUnit = I18N.translate(ExerciseDataProvider.class, "ExerciseDataProvider.WattUnit.Text", locale);
        final String pwcRelUnit = I18N
            .translate(ExerciseDataProvider.class, "ExerciseDataProvider.WattPerKilogramUnit.Text", locale);
        return String.format("%s %s (%s %s)", pwc, pwcUnit, pwcRel, pwcRelUnit);
    }

    /** returns resting blood pressure (Sys/Dia) as a localized String. */
    public String getRestingBPString(final IMeasurementSet measurements) {
        return getBpString(measurements, ENumericSignal.EXER_BPSYS_REST, ENumericSignal.EXER_BPDIA_REST);
    }

    /** returns maximum blood pressure (Sys/Dia) as a localized String. */
    public String getMaxBpString(final IMeasurementSet measurements) {
        return getBpString(measurements, ENumericSignal.EXER_BPSYS_MAX, ENumericSignal.EXER_BPDIA_MAX);
    }

    private String getBpString(final IMeasurementSet measurements, final ISignal systolic, final ISignal diastolic) {

        String sysString = NO_VALUE;
        String diasString = NO_VALUE;

        if (measurements != null) {
            // Both measurements are fetched when either is present, but each is dereferenced only
            // if contained. Example: only diastolic 80 gives "-- / 80" plus the unit.
            if (measurements.containsMeasurementFor(systolic) || measurements.containsMeasurementFor(diastolic)) {

                final Measurement sys = measurements.get(systolic);
                final Measurement dia = measurements.get(diastolic);

                if (measurements.containsMeasurementFor(systolic)) {
                    sysString = String.valueOf((int)sys.getFactor().convertToResolution(EResolution.NONE,
                        sys.getValue()));
                }

                if (measurements.containsMeasurementFor(diastolic)) {
                    diasString = String.valueOf((int)dia.getFactor().convertToResolution(EResolution.NONE,
                        dia.getValue()));
                }
            }
        }

        return String.format(
            "%s / %s %s", sysString, diasString, I18N.translate(ExerciseDataProvider.class,
                "ExerciseDataProvider.MillimeterOfMercuryUnit.Text", locale));
    }

    /** returns protocol */
    public String getProtocol(final IEventList eventList) {
        // A null or empty list yields null, but a non-empty list without the config event throws.
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }
        final ExerciseRecordConfigEvent event =
            (ExerciseRecordConfigEvent)eventList.getSingleEvent(EEventType.EXERCISE_RECORD_CONFIG);

        if (event == null) {
            throw new IllegalStateException("ExerciseRecordConfigEvent is mandatory and was missing");
        }
        return event.getProtocol();
    }

    /** returns last J-Point */
    public EJPoint getLastJPoint(final IEventList eventList) {
        final ExerciseRecordConfigEvent event =
            (ExerciseRecordConfigEvent)eventList.getSingleEvent(EEventType.EXERCISE_RECORD_CONFIG);

        if (event == null) {
            throw new IllegalStateException("ExerciseRecordConfigEvent is mandatory and was missing");
        }

        // An invalid stored J-point falls back to J60. No null check is made on eventList here.
        final EJPoint jPoint = EJPoint.getType(event.getLastJPoint());
        return jPoint == EJPoint.InvalidJPoint ? EJPoint.J60 : jPoint;
    }

    /** returns exercise type */
    public EExerciseType getExerciseType(final IEventList eventList) {
        final ExerciseRecordConfigEvent event =
            (ExerciseRecordConfigEvent)eventList.getSingleEvent(EEventType.EXERCISE_RECORD_CONFIG);

        if (event == null) {
            throw new IllegalStateException("ExerciseRecordConfigEvent is mandatory and was missing");
        }
        return event.getExerciseType();
    }

    /** returns the reason why exercise was stopped */
    public String getAbortReason(final IEventList eventList) {
        if (eventList == null) {
            return NO_VALUE;
        }

        final AbortCriteriaEvent abortEvent = (AbortCriteriaEvent)eventList.getSingleEvent(EEventType.ABORT_CRITERIA);
        if (abortEvent == null || abortEvent.getDescription() == null) {
            return NO_VALUE;
        }

        final TextBlockDocument document = new TextBlockDocument();
        // The description is loaded into a TextBlockDocument and returned as its plain text.
        document.setText(abortEvent.getDescription());
        return document.getPlainText();
    }

    public String getErgoDevice(final IEventList eventList) {

        // The first Ergometer event wins. An empty name is shown as "--". eventList must not be
        // null.
        for (final Event event : eventList.getEvents(EEventType.EXTERNAL_DEVICETYPE)) {
            final ExternalDeviceTypeEvent edte = (ExternalDeviceTypeEvent)event;
            if (edte.getExternalDeviceType() == EExternalDeviceType.Ergometer) {
                return Strings.isEmpty(edte.getName()) ? NO_VALUE : edte.getName();
            }
        }

        return NO_VALUE;
    }

    public String getBPDevice(final IEventList eventList) {

        for (final Event event : eventList.getEvents(EEventType.EXTERNAL_DEVICETYPE)) {
            final ExternalDeviceTypeEvent edte = (ExternalDeviceTypeEvent)event;
            if (edte.getExternalDeviceType() == EExternalDeviceType.BloodPressure) {
                return Strings.isEmpty(edte.getName()) ? NO_VALUE : edte.getName();
            }
        }

        return NO_VALUE;
    }

    /**
     * returns maximum {@link ENumericSignal#ERGO_LOAD_MAX} and the relative {@link ENumericSignal#ERGO_LOAD_MAX_REL}
     * value as a localized String.
     * <p>
     * If nothing found, "--" is returned.
     */
    public String getMaxLoadString(final IMeasurementSet measurements) {
        final Integer maxLoad = getMaxLoad(measurements);
        final Integer loadReached = getLoadReached(measurements);
        final Integer maxLoadPreset = getMaxLoadPreset(measurements);

        final String loadUnit = " " + I18N.translate(ExerciseDataProvider.class, "ExerciseDataProvider.WattUnit.Text",
            locale);
        final StringBuilder load = new StringBuilder();
        if (maxLoad != null) {
            load.append(String.format("%d%s", maxLoad, loadUnit));
        }
        if (loadReached != null && maxLoadPreset != null) {
            load.append(String.format(" (%s)",
                I18N.translate(
                    ExerciseDataProvider.class, "ExerciseDataProvider.RelativeValueOfMaxValue.Text",
                    loadReached, maxLoadPreset, loadUnit, locale)));
        }

        // Returns "--" when neither the maximum nor the relative pair is available.
        return load.length() == 0 ? NO_VALUE : load.toString();
    }

    /**
     * returns watt power to weight ratio in Watt/Kilogramm
     *
     * @param weight
     *            with factor 10^4 kg
     */
    public String getPowerToWeightRatioString(final IMeasurementSet measurements, final Integer weight) {

        Integer maxLoad = getMaxLoad(measurements);

        if (maxLoad == null || weight == null || weight == 0) {
            return NO_VALUE;
        } else {
            // The weight is in 1e-4 kg per the parameter doc, so multiplying by the kg factor
            // yields W/kg. Example: 200 W at weight 750000 gives 2.666..., printed as "2.7". A
            // zero weight returns "--" to avoid dividing by zero.
            final double powerToWeightRatio = ((double)maxLoad / (double)weight) * EWeight.kg.getFactor();

            return String.format(
                "%s %s",
                BigDecimal.valueOf(powerToWeightRatio).setScale(1, RoundingMode.HALF_UP).toPlainString(),
                I18N.translate(ExerciseDataProvider.class, "ExerciseDataProvider.WattPerKilogramUnit.Text", locale));
        }
    }

    /**
     * returns maximum load in Watt as Integer value, or null if not found.
     */
    public Integer getMaxLoad(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.ERGO_LOAD_MAX)) {
            return (int)measurements.get(ENumericSignal.ERGO_LOAD_MAX).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.ERGO_LOAD_MAX).getValue());
        } else {
            return null;
        }
    }

    /**
     * returns relative loadFactor as int, or null if not found.
     */
    public Integer getLoadReached(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.ERGO_LOAD_MAX_REL)) {
            return (int)measurements.get(ENumericSignal.ERGO_LOAD_MAX_REL).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.ERGO_LOAD_MAX_REL).getValue());
        } else {
            return null;
        }
    }

    /**
     * returns preset of maximum Load for exercise in Watt.
     */
    public Integer getMaxLoadPreset(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.ERGO_LOAD_MAX_PRESET)) {
            return (int)measurements.get(ENumericSignal.ERGO_LOAD_MAX_PRESET).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.ERGO_LOAD_MAX_PRESET).getValue());
        } else {
            return null;
        }

    }

    /**
     * returns maximum {@link ENumericSignal#ERGO_METS_MAX_INT} and the relative {@link ENumericSignal#ERGO_METS_REL}
     * value as a localized String.
     * <p>
     * If nothing found, "--" is returned.
     */
    public String getMaxMetsString(final IMeasurementSet measurements) {
        final BigDecimal maxMets = getMaxMets(measurements);
        final Integer metsReached = getMetsReached(measurements);
        final BigDecimal maxMetsPreset = getMaxMetsPreset(measurements);

        final StringBuilder load = new StringBuilder();
        if (maxMets != null) {
            load.append(maxMets.setScale(1, RoundingMode.HALF_UP).toPlainString());
        }
        if (metsReached != null && maxMetsPreset != null) {
            // An empty unit is passed, so the relative METs text has no unit. The preset is shown
            // with one decimal, half up.
            load.append(String.format(" (%s)",
                I18N.translate(
                    ExerciseDataProvider.class, "ExerciseDataProvider.RelativeValueOfMaxValue.Text",
                    metsReached,
                    maxMetsPreset.setScale(1, RoundingMode.HALF_UP).toPlainString(),
                    "", locale)));
        }

        return load.length() == 0 ? NO_VALUE : load.toString();
    }

    /** returns maximum METs value, or null if not found. */
    public BigDecimal getMaxMets(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.ERGO_METS_MAX_INT)) {
            return measurements.get(ENumericSignal.ERGO_METS_MAX_INT).getFactor().convertToResolution(EResolution.NONE,
                new BigDecimal(measurements.get(ENumericSignal.ERGO_METS_MAX_INT).getValue()));
        } else {
            return null;
        }
    }

    /**
     * returns relative METs factor as int, or null if not found.
     */
    public Integer getMetsReached(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.ERGO_METS_REL)) {
            return (int)measurements.get(ENumericSignal.ERGO_METS_REL).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.ERGO_METS_REL).getValue());
        } else {
            return null;
        }
    }

    /**
     * returns preset of maximum {@link ENumericSignal#ERGO_METS_PRESET} for exercise, or null if not found.
     */
    public BigDecimal getMaxMetsPreset(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.ERGO_METS_PRESET)) {
            return measurements.get(ENumericSignal.ERGO_METS_PRESET).getFactor().convertToResolution(EResolution.NONE,
                new BigDecimal(measurements.get(ENumericSignal.ERGO_METS_PRESET).getValue()));
        } else {
            return null;
        }
    }

    /**
     * returns double product factor from {@link ENumericSignal#EXER_DOUBLE_PROD_RATIO}
     */
    public String getDPFactorString(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_DOUBLE_PROD_RATIO)) {

            // The converted value is printed unrounded.
            return String.valueOf(measurements.get(ENumericSignal.EXER_DOUBLE_PROD_RATIO).getFactor()
                .convertToResolution(EResolution.NONE, measurements.get(ENumericSignal.EXER_DOUBLE_PROD_RATIO)
                    .getValue()));
        } else {
            return NO_VALUE;
        }
    }

    /** returns a localized String value in form of "{HRrest} bpm" */
    public String getRestingHrString(final IMeasurementSet measurements) {
        final Integer hr = getRestingHr(measurements);
        // The unit comes from EUnit rather than from the I18N bundle used by the other strings.
        return String.format("%s %s", hr == null ? NO_VALUE : String.valueOf(hr),
            EUnit.BeatsPerMinute.getAcronym(locale));
    }

    /** returns resting heartrate as int */
    public Integer getRestingHr(final IMeasurementSet measurements) {
        if (measurements != null && measurements.containsMeasurementFor(ENumericSignal.EXER_HR_REST)) {
            return (int)measurements.get(ENumericSignal.EXER_HR_REST).getFactor().convertToResolution(EResolution.NONE,
                measurements.get(ENumericSignal.EXER_HR_REST).getValue());
        } else {
            return null;
        }
    }

    /** returns the prePhase duration in mm:ss */
    public String getPrePhaseDurationString(final IMeasurementSet measurements) {
        return getDurationString(measurements, ENumericSignal.ERGO_DURATION_PREPHASE);
    }

    /** returns the warmup phase duration in mm:ss */
    public String getWarmupDurationString(final IMeasurementSet measurements) {
        return getDurationString(measurements, ENumericSignal.ERGO_DURATION_WARMUP);
    }

    /** returns the work duration in mm:ss */
    public String getWorkDurationString(final IMeasurementSet measurements) {
        return getDurationString(measurements, ENumericSignal.ERGO_DURATION_EXER);
    }

    /** returns the total work duration */
    public Duration getWorkDuration(final IMeasurementSet measurements) {
        return getDuration(measurements, ENumericSignal.ERGO_DURATION_EXER);
    }

    /** returns the recovery duration in mm:ss */
    public String getRecoveryDurationString(final IMeasurementSet measurements) {
        return getDurationString(measurements, ENumericSignal.ERGO_DURATION_RECOVER);
    }

    /** returns the total recording duration in mm:ss */
    public String getTotalDurationString(final IMeasurementSet measurements) {
        return getDurationString(measurements, ENumericSignal.ERGO_DURATION_RECORDING);
    }

    /** returns the total recording duration */
    public Duration getTotalDuration(final IMeasurementSet measurements) {
        return getDuration(measurements, ENumericSignal.ERGO_DURATION_RECORDING);
    }

    /** returns a mm:ss duration string */
    private String getDurationString(final IMeasurementSet measurements, final ISignal durationSignal) {
        String durationString = EMPTY_DURATION;
        final Duration duration = getDuration(measurements, durationSignal);
        if (duration != null) {
            durationString = formatExerciseTime(duration);
        }

        return String
            .format(
                "%s %s", durationString, I18N.translate(ExerciseDataProvider.class,
                    "ExerciseDataProvider.MinuteUnit.Text", locale));
    }

    /** returns the duration of the given signal in seconds, or null if not found */
    private Duration getDuration(final IMeasurementSet measurements, final ISignal durationSignal) {
        if (measurements != null && measurements.containsMeasurementFor(durationSignal)) {
            final Measurement meas = measurements.get(durationSignal);
            // Converted to whole seconds by truncation before building the Duration.
            final int value = (int)meas.getFactor().convertToResolution(EResolution.NONE, meas.getValue());
            return Duration.ofSeconds(value);
        }

        return null;
    }

    /**
     * calculates load from METs as the inverse of {@link #calculateMETsFromLoad(Double, Integer)}:
     * <code>Load[Watt] = (3.5 / 12) * METs * weight[kg] - 25</code>
     *
     * @param weight
     *            in 1e-4 kilogram
     *
     */
    public Double calculateLoadFromMETs(final Double mets, final Integer weight) {
        if (mets == null || weight == null) {
            return null;
        }

        if (mets <= 0 || weight <= 0) {
            return 0.0;
        }

        // Example: 8 METs at weight 750000 (75 kg) give 0.29167 * 8 * 75 - 25 = 150 W, which
        // calculateMETsFromLoad maps back to 8. Non-positive inputs and negative results both
        // yield 0.0. The float literal makes the weight division single precision before it is
        // widened.
        final double K = 3.5 / 12;
        final double load = K * mets * (weight / 10000.0F) - 25;

        if (load < 0) {
            return 0.0;
        }

        return load;
    }

    /**
     * calculates METs from load where:
     * <code>METs = (12 * (Load[Watt] + 25)) / (3.5 * weight[kg])</code>
     *
     * @param weight
     *            in 1e-4 kilogram
     */
    public Double calculateMETsFromLoad(final Double load, final Integer weight) {
        if (load == null || weight == null) {
            return null;
        }

        // Load 0 returns 0.0 rather than the formula value, which would still be positive because
        // of the +25 term. Example: 150 W at weight 750000 gives 175 * 12 / 262.5 = 8.0.
        if (load <= 0 || weight <= 0) {
            return 0.0;
        }

        return (load + 25) * 12 / (3.5 * (weight / 10000.0F));
    }

    /**
     * calculate METs from speed and elevation
     *
     * @param speed
     *            speed in km/h
     * @param elevation
     *            elevation in %
     */
    public Double calculateMETsFromSpeedElevation(final Double speed, final Double elevation) {
        // Only negative inputs are forced to 0.0, so speed 0 with elevation 0 yields 1.0. A speed
        // of exactly 8.0 km/h counts as running. Walk example: 5 km/h at 10% gives (8.375 + 15.075
        // + 3.5) / 3.5 = 7.7. Run example: 10 km/h at 0% gives 37 / 3.5 ≈ 10.57.
        if (speed == null || elevation == null) {
            return null;
        }

        if (speed < 0 || elevation < 0) {
            return 0.0;
        }
        final double constA;
        final double constB;

        if (speed < TREADMILL_SPEED_THRESHOLD) {
            constA = 1.675; // walk
            constB = 0.3015;
        } else {
            constA = 3.35; // run
            constB = 0.15075;
        }
        final double term1 = constA * speed;
        final double term2 = constB * speed * elevation;
        final double term3 = 3.5;

        return (term1 + term2 + term3) / 3.5;
    }

    /**
     * calculate a preset maximum load in Watt from body surface area and age.
     *
     * @param patientHeight
     *            height of person
     * @param patientWeight
     *            weight of person
     * @param dateOfBirth
     *            birth date of person
     * @param gender
     *            gender of person
     *
     * @return preset load in Watt, or null if body surface area or age is unknown
     */
    public Double calculatePresetLoadBySchillerType(final Integer patientHeight, final Integer patientWeight,
        final LocalDate dateOfBirth,
        final EGender gender) {

        // body surface area
        final Double bsa = Formulas.calculateBSADubois(patientHeight, patientWeight);
        final Period age = AgeCalculator.calculateAge(dateOfBirth, null);

        // need BSA for Maximum
        if (bsa != null && age != null) {
            // need age in years for Maximum
            final long years = age.normalized().getYears();
            // A null gender throws NullPointerException from the switch, but only once BSA and age
            // are both known. Example: BSA 2.0 and 40 years for a male give 6.773 + 272.282 - 2.56
            // - 73.28 ≈ 203.2 W.
            switch (gender) {
            case Male:
            case Other:
            case Undefined:
                return 6.773 + 136.141 * bsa - 0.064 * years - 0.916 * bsa * years;
            case Female:
                return 3.933 + 86.641 * bsa - 0.015 * years - 0.346 * bsa * years;
            default:
                throw new UnsupportedOperationException("Gender not supported: " + gender);

            }
        }

        return null;
    }

    /**
     * calculate a preset maximum load in Watt from height and age.
     *
     * @param patientHeight
     *            height of person
     * @param dateOfBirth
     *            birth date of person
     * @param gender
     *            gender of person
     *
     * @return preset load in Watt, or null if height or age is unknown
     */
    public Double calculatePresetLoadByKalmar(final Integer patientHeight, final LocalDate dateOfBirth,
        final EGender gender) {
        final Period age = AgeCalculator.calculateAge(dateOfBirth, null);

        if (age == null || patientHeight == null) {
            return null;
        }

        // Height arrives scaled by the EHeight.cm factor and is converted to centimetres here.
        final double heightInCm = (double)patientHeight / EHeight.cm.getFactor();

        // children 0-10 years have linear formula
        if (age.toTotalMonths() <= 120) {
            switch (gender) {
            case Male:
            case Other:
            case Undefined:
                return 1.22 * (2.35 * heightInCm - 226d);
            case Female:
                return 0.96 * (2.76 * heightInCm - 276d);
            default:
                throw new UnsupportedOperationException("Gender not supported: " + gender);
            }
        }
        // adults have quadratic formulas
        else {
            // need age in years for quadratic formula
            final long years = age.normalized().getYears();
            // Natural log of the age in whole years. Example: male, 40 years, 180 cm: ln 40 ≈
            // 3.689 makes the first factor ≈ 2.594, times (187.2 - 85) ≈ 265 W.
            final double lnAge = Math.log(years);
            switch (gender) {
            case Male:
            case Other:
            case Undefined:
                return (-0.96 * Math.pow(lnAge, 2d) + 6.34 * lnAge - 7.73) * (1.04 * heightInCm - 85d);
            case Female:
                return (-0.5 * Math.pow(lnAge, 2d) + 3.17 * lnAge - 3.25) * (1.02 * heightInCm - 68d);
            default:
                throw new UnsupportedOperationException("Gender not supported: " + gender);
            }
        }
    }

    /**
     * calculate a preset maximum Heartrate as 220 - age in years
     *
     * @param age
     *            of person
     * @return heartrate that corresponds to 100% maximum, or null if age is unknown
     */
    public Integer calculatePresetHeartrateByWHO(final Period age) {
        if (age == null) {
            return null;
        }

        // Whole years only. Example: 40 years and 11 months gives 180.
        return (int)(220 - age.normalized().getYears());
    }

    /**
     * calculates minimum maximum heart rate:
     * <li>1. age up to 24 years -> value 160
     * <li>2. age above 75 years -> value 115
     * <li>3. else value 160 - ((age - 25) * 0.9)
     *
     * @return the max heartrate, or null if age is unknown
     */
    public Integer calculatePresetHeartrateByAHA(final Period age) {
        if (age == null) {
            return null;
        }

        // Below 25 years the result is 160 and above 75 it is 115. At exactly 75 the formula also
        // gives 160 - 45 = 115, so the curve is continuous. Example: 40 years gives 160 -
        // round(13.5) = 146.
        final long years = age.normalized().getYears();
        if (years < 25) {
            return 160;
        } else if (years > 75) {
            return 115;
        } else {
            return 160 - (int)Math.round((double)(years - 25) * 0.9d);
        }
    }

    /**
     * factory method for step map.
     */
    @ParametersAreNonnullByDefault
    public final SortedMap<Integer, ExerciseStep> createStepMap(final ExerciseAcquireStep preStep,
        @Nullable final ExerciseAcquireStep warmupStep, final List<ExerciseAcquireStep> loadSteps,
        final List<ExerciseAcquireStep> recoverSteps,
        final IMutableEventList eventList) {
        // Each step gets a fileIndex that starts at 1 and rises by one per step across all phases,
        // while work and recovery steps get their own counters starting at 1. The pre step always
        // starts at time 0 with index 0. Each later step starts where the previous one ended.
        // Example: pre ends at 60000, no warmup, loads end at 180000 and 300000, recovery ends at
        // 360000. That gives map keys 0, 60000, 180000, 300000 and fileIndex 1 to 4. If two steps
        // share a start time, the later put replaces the earlier map entry, but both sets of
        // events are still added.
        short fileIndex = 1;
        final SortedMap<Integer, ExerciseStep> stepMap = new TreeMap<>();
        stepMap.put(0, preStep.getStep());
        eventList.add(new StartExerciseSubrecordEvent(0, fileIndex, preStep.getStepType(), (short)0));
        eventList.add(new EndSubrecordEvent(preStep.getEndTime(), fileIndex));
        ++fileIndex;
        if (warmupStep != null) {
            stepMap.put(preStep.getEndTime(), warmupStep.getStep());
            eventList.add(new StartExerciseSubrecordEvent(preStep.getEndTime(), fileIndex, warmupStep.getStepType(),
                (short)0));
            eventList.add(new EndSubrecordEvent(warmupStep.getEndTime(), fileIndex));
            ++fileIndex;
        }

        short workIndex = 1;
        int startTime = warmupStep == null ? preStep.getEndTime() : warmupStep.getEndTime();
        for (final ExerciseAcquireStep loadStep : loadSteps) {
            stepMap.put(startTime, loadStep.getStep());
            eventList.add(new StartExerciseSubrecordEvent(startTime, fileIndex, loadStep.getStepType(), workIndex));
            eventList.add(new EndSubrecordEvent(loadStep.getEndTime(), fileIndex));
            ++fileIndex;
            ++workIndex;
            startTime = loadStep.getEndTime();
        }

        short recoverIndex = 1;
        for (final ExerciseAcquireStep recoverStep : recoverSteps) {
            stepMap.put(startTime, recoverStep.getStep());
            eventList.add(
                new StartExerciseSubrecordEvent(startTime, fileIndex, recoverStep.getStepType(), recoverIndex));
            eventList.add(new EndSubrecordEvent(recoverStep.getEndTime(), fileIndex));
            ++fileIndex;
            ++recoverIndex;
            startTime = recoverStep.getEndTime();
        }
        return stepMap;
    }

    /**
     * reduces all references to only the one which corresponds to
     * the last {@link EJPoint} of the exercise.
     */
    public IEventList getSingleReferenceEventList(final IEventList eventList) {
        // Removals are applied to the mutable clone while iteration runs over a copy of the
        // original's reference events, so the passed list is not changed. REFERENCE events that
        // are not ExerciseReferenceEvent instances are kept.
        final IMutableEventList mutableEventList = eventList.cloneMutable();

        final EJPoint jPoint = getLastJPoint(eventList);

        new ArrayList<>(eventList.getEvents(EEventType.REFERENCE)).stream()
            .filter(event -> event instanceof ExerciseReferenceEvent)
            .map(event -> (ExerciseReferenceEvent)event)
            .filter(event -> event.getReferenceType() != EExerciseReferenceType.fromJPoint(jPoint))
            .forEach(mutableEventList::remove);

        return mutableEventList.cloneImmutable();
    }

    public void addRecordEvents(final IMutableEventList eventList, final ISampleList2D rhythmEcgData,
        final ELeadConfiguration leadConfig, final ZonedDateTime endTime) {
        // The start time is derived from the sample count. Example: 300000 samples at 500 Hz give
        // 600000 ms, so the start is ten minutes before endTime. The end event carries the
        // duration as its timestamp, not an absolute time.
        final int recordingDuration = (int)rhythmEcgData.getMetaData().getSamplingFrequency()
            .getMillisecondsForSamples(rhythmEcgData.getSampleCount());
        final ZonedDateTime startTime = endTime.minus(Duration.ofMillis(recordingDuration));
        eventList.add(new StartRecordEvent((short)0, startTime, ERecordingType.ExerciseECG, leadConfig,
            (EPowerlineFilter)DataDevices.getInstance().powerlineFilterProperty().get()));
        eventList.add(new EndRecordEvent(recordingDuration));
    }

    public void addMandatoryEvents(final IMutableEventList eventList, final ELeadOrder leadOrder,
        final EJPoint currentJPoint,
        final EExerciseType exerciseType, final String protocolName) {
        eventList.add(new DisplayedLeadorderEvent((short)0, leadOrder.getId()));
        eventList.add(new ExerciseRecordConfigEvent((short)0, (short)currentJPoint.getValue(),
            exerciseType, protocolName));
        eventList.add(createErgometerDeviceTypEvent());
        createNIBPDeviceTypeEvent().ifPresent(eventList::add);
    }

    private ExternalDeviceTypeEvent createErgometerDeviceTypEvent() {
        final ITreadmillDevice treadmillDevice = DataDevices.getInstance().getTreadmillDevice();
        final IBikeDevice bikeDevice = DataDevices.getInstance().getBikeDevice();
        final String deviceName;
        // A treadmill takes precedence when both a treadmill and a bike are present.
        if (treadmillDevice != null) {
            deviceName = treadmillDevice.getDeviceId().getDisplayName();
        } else if (bikeDevice != null) {
            deviceName = bikeDevice.getDeviceId().getDisplayName();
        } else {
            throw new IllegalStateException("Neither treadmill nor bike device available");
        }
        return new ExternalDeviceTypeEvent(0, EExternalDeviceType.Ergometer, (short)0, deviceName);
    }

    private Optional<ExternalDeviceTypeEvent> createNIBPDeviceTypeEvent() {
        final INibpDevice nibpDevice = DataDevices.getInstance().getNibpDevice();
        if (nibpDevice != null) {
            return Optional.of(
                new ExternalDeviceTypeEvent(
                    0,
                    EExternalDeviceType.BloodPressure,
                    (short)0,
                    nibpDevice.getDeviceId().getDisplayName())
            );
        }
        return Optional.empty();
    }
}
