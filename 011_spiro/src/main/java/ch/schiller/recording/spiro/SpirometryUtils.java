package ch.schiller.recording.spiro;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.TranslatedEnumComparator;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.SampleListUtils;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spdi.model.ESPDIManeuver;
import ch.schiller.ecg.pdms.model.EAltitude;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.ETemperature;
import ch.schiller.ecg.pdms.model.event.CalibrationEvent;
import ch.schiller.ecg.pdms.model.event.SmokingEvent;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryStandard;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryGuidelineEvent;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryQualityGradeEvent;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryRecordConfigEvent;
import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.ui.Dialogs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.util.StringConverter;

import javax.annotation.Nullable;

/**
 * Utility class for Spirometry tasks which are not concerning to be in a specific class.
 *
 */
public final class SpirometryUtils {

    public static final Duration MAX_TRIAL_DURATION = Duration.ofSeconds(60);

    /**
     * Column positions in sample lists built by createSampleListWithVolume: flow first, volume
     * second.
     */
    public static final int FLOW_SIGNAL_INDEX = 0;
    public static final int VOLUME_SIGNAL_INDEX = 1;

    /**
     * Hue, saturation and lightness components for pre and post data.
     */
    public static final int PRE_HUE = 219;
    public static final int PRE_SATURATION = 100;
    public static final int PRE_LIGHTNESS = 50;
    public static final int POST_HUE = 0;
    public static final int POST_SATURATION = 69;
    public static final int POST_LIGHTNESS = 44;
    public static final int LIGHTNESS_DELTA = 25;

    public static final int CIGARETTES_PER_PACK = 20;

    private static final short ACCEPTED_DEVIATION = 30;

    private static final Period EXHALE_AGE_THRESHOLD = Period.ofYears(10);
    private static final Duration MIN_EXHALE_DUR_CHILD = Duration.ofSeconds(3);
    private static final Duration MIN_EXHALE_DUR_ADULT = Duration.ofSeconds(6);

    private static final Period NORMALS_AGE_THRESHOLD = Period.ofYears(18);

    private static final int PEDIATRIC_THRESHOLD = 8;

    private SpirometryUtils() {
        // Empty constructor
    }

    /**
     * returns the order in which the different maneuvers must be performed
     *
     * @return order in which the different maneuvers must be performed
     */
    public static List<ESPDIManeuver> getManeuverOrder() {
        // A new unmodifiable list is returned on each call. The required order is SVC, FVC, MVV.
        return Collections.unmodifiableList(
                Arrays.asList(ESPDIManeuver.SVC, ESPDIManeuver.FVC, ESPDIManeuver.MVV));
    }

    /**
     * returns if the simulation flag is set for one of the samples used in the spirometry recording
     *
     * @param dataModel the model to be checked
     * @return if the simulation flag is set for one of the samples used in the spirometry recording
     */
    public static boolean isSimulationFlagSet(ISpirometryModel dataModel) {
        // Covers the pre and post lists of all three maneuvers. A single flagged signal is enough
        // to return true.
        List<ISampleList2D> sampleLists = new ArrayList<>();

        sampleLists.addAll(dataModel.getPreFvcSamples());
        sampleLists.addAll(dataModel.getPostFvcSamples());

        sampleLists.addAll(dataModel.getPreSvcSamples());
        sampleLists.addAll(dataModel.getPostSvcSamples());

        sampleLists.addAll(dataModel.getPreMvvSamples());
        sampleLists.addAll(dataModel.getPostMvvSamples());

        for (ISampleList2D sampleList : sampleLists) {
            for (ISignal signal : sampleList.getMetaData().getSignalIds()) {
                // Only the state of the first sample (index 0) of each signal is checked.
                if (SampleListUtils.isSimulationFlagSet(sampleList.getSampleList(signal), 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * creates a sample list with an additional volume signal. The volume will be calculated by integrating the supplied flow signal.
     * The supplied sample list must contain only the flow signal. If filtering is necessary it must be applied before calling this method.
     *
     * @param sampleList         the sample list to add the volume signal to
     * @param useInvertedVolume calculate inverted volume signal or not
     * @return the new sample list containing the volume signal
     */
    public static IImmutableSampleList2D createSampleListWithVolume(ISampleList sampleList, boolean useInvertedVolume) {
        ISignal flowSignal = sampleList.getSignalMetaData().getSignal();
        // Must accept exactly the flow signals that getVolumeSignal maps. Anything else is
        // rejected before any work is done.
        if (flowSignal != EECGSignal.SPIRO_FLOW
                && flowSignal != EECGSignal.SPIRO_FVC_FLOW
                && flowSignal != EECGSignal.SPIRO_SVC_FLOW
                && flowSignal != EECGSignal.SPIRO_MVV_FLOW) {
            throw new IllegalStateException("Invalid flow signal: " + sampleList.getSignalMetaData().getSignal());
        }

        SignalMetaData2D metaData = new SignalMetaData2D(
                sampleList.getSignalMetaData().getSignalBandwidth(),
                sampleList.getSignalMetaData().getPowerlineFilter(),
                sampleList.getSignalMetaData().getResolution(),
                sampleList.getSignalMetaData().getSamplingFrequency(),
                Arrays.asList(flowSignal, getVolumeSignal(flowSignal)),
                sampleList.getSignalMetaData().lookupAdditionalInfo(Object.class));

        MutableSampleArray2D sampleData = MutableSampleArray2D.createFilledArray(metaData, sampleList.getSampleCount());
        // Integration starts at zero volume and the first sample adds nothing, so volume[i] is the
        // sum of flow[1..i] divided by the sampling rate in hertz. Example at 100 Hz: a constant
        // flow of 2 (Resolution.ONE units) adds 0.02 per sample, so the volume reaches 2.0 after
        // one second.
        double volume = 0;
        for (int sampleIdx = 0; sampleIdx < sampleList.getSampleCount(); sampleIdx++) {
            // Flow is converted to Resolution.ONE before integrating so the sum is in physical
            // units. The volume is then converted back to the signal resolution and cast to int,
            // which truncates toward zero.
            double flow = metaData.getResolution().convertDoubleToResolution(sampleList.getValue(sampleIdx), Resolution.ONE);
            // The inverted variant adds flow and the other variant subtracts it, so before
            // baseline correction the two volume traces mirror each other.
            if(useInvertedVolume){
                volume = sampleIdx == 0 ? volume : volume + flow / metaData.getSamplingFrequency().getHertz();
            } else {
                volume = sampleIdx == 0 ? volume : volume - flow / metaData.getSamplingFrequency().getHertz();
            }

            sampleData.set(sampleIdx, FLOW_SIGNAL_INDEX, sampleList.getValue(sampleIdx), sampleList.getState(sampleIdx));
            sampleData.set(
                    sampleIdx,
                    VOLUME_SIGNAL_INDEX,
                    (int) Resolution.ONE.convertDoubleToResolution(volume, metaData.getResolution()),
                    sampleList.getState(sampleIdx));
        }

        // correct the volume signal for the FVC
        if (flowSignal == EECGSignal.SPIRO_FVC_FLOW) {
            // For FVC the baseline runs only up to the peak-flow sample when the volume is
            // inverted, and over the whole trace otherwise. Zero time is always computed on an
            // inverted volume. In the non-inverted case an inverted copy is built by a second
            // call, which takes the inverted FVC branch and does not recurse again.
            BestFlow bestFlow = findBestFlow(sampleData);
            correctVolumeBaseline(sampleData, useInvertedVolume ? bestFlow.sampleIdx : sampleData.getSampleCount() - 1);
            ZeroTime zeroTime = calcZeroTime(useInvertedVolume ? sampleData : createSampleListWithVolume(sampleList, true), bestFlow);

            // calculate additional info for FVC
            MutableSampleArray2D fvcSampleData = MutableSampleArray2D.createFilledArray(metaData.deriveAdditionalInfo(zeroTime), sampleList.getSampleCount());

            // copy samples to new list
            SampleListUtils.addSignal(fvcSampleData, sampleData);
            return fvcSampleData.cloneReadOnly();
        }

        // An empty sample list makes the end index -1, and the baseline correction throws.
        correctVolumeBaseline(sampleData, sampleData.getSampleCount() - 1);
        return sampleData.cloneReadOnly();
    }

    /**
     * Keep in step with the flow-signal check in createSampleListWithVolume.
     */
    private static ISignal getVolumeSignal(ISignal flowSignal) {
        if (flowSignal == EECGSignal.SPIRO_FLOW) {
            return EECGSignal.SPIRO_VOLUME;
        }
        if (flowSignal == EECGSignal.SPIRO_FVC_FLOW) {
            return EECGSignal.SPIRO_FVC_VOLUME;
        }
        if (flowSignal == EECGSignal.SPIRO_SVC_FLOW) {
            return EECGSignal.SPIRO_SVC_VOLUME;
        }
        if (flowSignal == EECGSignal.SPIRO_MVV_FLOW) {
            return EECGSignal.SPIRO_MVV_VOLUME;
        }
        throw new IllegalStateException("Unexpected flow signal: " + flowSignal);
    }

    /**
     * Finds the 80 ms window with the highest average flow. Example at 500 Hz: windows are 40
     * samples long, and the returned index is the window start plus 20. The strict comparison
     * keeps the earliest of equal maxima. If the trace is no longer than one window, no window is
     * checked and the result keeps index -1 and value Integer.MIN_VALUE.
     */
    private static BestFlow findBestFlow(ISampleList2D sampleData) {
        // looking for best flow is only done within 80ms
        int avgSampleCount = (int) sampleData.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(80);

        // scan through all samples and calculate average
        double bestAverageFlow = Integer.MIN_VALUE;
        int centerSampleIdx = -1;
        for (int offsetIdx = 0; offsetIdx < sampleData.getSampleCount() - avgSampleCount; offsetIdx++) {
            double averageFlow = calcAverageValue(sampleData, FLOW_SIGNAL_INDEX, offsetIdx, avgSampleCount);

            if (averageFlow > bestAverageFlow) {
                bestAverageFlow = averageFlow;
                centerSampleIdx = offsetIdx + ((avgSampleCount + 1) / 2);
            }
        }

        return new BestFlow(centerSampleIdx, bestAverageFlow);
    }

    private static double calcAverageValue(ISampleList2D sampleList, int signalIdx, int offset, int length) {
        double sum = 0;
        for (int sampleIdx = 0; sampleIdx < length; sampleIdx++) {
            sum += sampleList.getValue(sampleIdx + offset, signalIdx);
        }
        return sum / length;
    }

    /**
     * Back-extrapolated zero time in seconds from the first sample: the peak-flow time minus the
     * volume at that sample divided by the peak flow. Volume and flow are both read in the stored
     * resolution, so the scale cancels and the quotient is in seconds. Example: a peak at 0.5 s
     * with volume 0.3 and flow 6 gives 0.5 - 0.05 = 0.45 s.
     */
    private static ZeroTime calcZeroTime(ISampleList2D sampleData, BestFlow bestFlow) {
        double pefTime = sampleData.getMetaData().getSamplingFrequency().getMillisecondsForSamples(bestFlow.sampleIdx) / 1000.0;
        double pefVolume = sampleData.getValue(bestFlow.sampleIdx, VOLUME_SIGNAL_INDEX);
        return new ZeroTime(pefTime - pefVolume / bestFlow.value);
    }

    /**
     * Shifts the whole volume signal so that its minimum over samples 0..endSampleIndex
     * (inclusive) becomes zero. Samples after the end index can end up below zero. The end index
     * must lie inside the list, so an empty list always throws.
     */
    private static void correctVolumeBaseline(IMutableSampleList2D sampleData, int endSampleIndex) {
        if(endSampleIndex < 0 || endSampleIndex >= sampleData.getSampleCount()){
            throw new IllegalStateException("End sample index must be between 0 and sample count");
        }

        int minVolume = getMinVolume(sampleData, endSampleIndex);

        for (int sampleIndex = 0; sampleIndex < sampleData.getSampleCount(); sampleIndex++) {
            int currentValue = sampleData.getValue(sampleIndex, VOLUME_SIGNAL_INDEX);
            sampleData.setValue(sampleIndex, VOLUME_SIGNAL_INDEX, currentValue - minVolume);
        }
    }

    private static int getMinVolume(ISampleList2D sampleData, int endSampleIndex) {
        // The end index is range-checked before this is called, so at least one sample is read and
        // the start value is never returned.
        int minVolume = Integer.MAX_VALUE;
        for (int sampleIndex = 0; sampleIndex <= endSampleIndex; sampleIndex++) {
            int value = sampleData.getValue(sampleIndex, VOLUME_SIGNAL_INDEX);
            if (value < minVolume) {
                minVolume = value;
            }
        }
        return minVolume;
    }

    /**
     * returns the normal that was used for the calculation
     *
     * @param eventList the events of the spirometry record
     * @return normal used for calculation
     */
    public static ESpirometryNormals getNormal(IEventList eventList) {
        SpirometryRecordConfigEvent event = getRecordConfigEvent(eventList);
        return event == null ? ESpirometryNormals.Undefined : event.getNormal();
    }

    /**
     * returns the normal that was used for the calculation
     *
     * @param eventList the events of the spirometry record
     * @return normal used for calculation as a human readable string
     */
    public static String getNormalAsString(IEventList eventList) {
        return getNormalAsString(eventList, Locale.getDefault());
    }

    /**
     * returns the normal that was used for the calculation
     *
     * @param eventList the events of the spirometry record
     * @param locale    the locale to be used for translation
     * @return normal used for calculation as a human readable string
     */
    public static String getNormalAsString(IEventList eventList, Locale locale) {
        ESpirometryNormals normal = getNormal(eventList);
        // getNormal returns Undefined for an empty list, so "-" appears only when the config event
        // itself holds no normal.
        return normal == null ? "-" : EnumTranslator.translate(normal, locale);
    }

    /**
     * returns the measurement standard that was used for the calculation
     *
     * @param eventList the events of the spirometry record
     * @return measurement standard used for calculation
     */
    public static ESpirometryStandard getMeasurementStandard(IEventList eventList) {
        SpirometryRecordConfigEvent event = getRecordConfigEvent(eventList);
        return event == null ? ESpirometryStandard.Undefined : event.getStandard();
    }

    /**
     * returns the ethnic correction factor (in %) which was used for the calculation
     *
     * @param eventList the events of the spirometry record
     * @return ethnic correction factor used for calculation
     */
    public static Integer getEthnicCorrection(IEventList eventList) {
        SpirometryRecordConfigEvent event = getRecordConfigEvent(eventList);
        return event == null ? 100 : event.getEthnicCorrection();
    }

    /**
     * @param eventList the events of the spirometry record
     * @return event containing configuration details of the spirometry record
     */
    private static SpirometryRecordConfigEvent getRecordConfigEvent(IEventList eventList) {
        // An empty event list means there is no record: callers get null and fall back to their
        // defaults. A non-empty list without the record config event throws.
        if (eventList.isEmpty()) {
            return null;
        } else {
            SpirometryRecordConfigEvent event = eventList.getSingleEvent(EEventType.SPIROMETRY_RECORD_CONFIG);
            if (event == null) {
                throw new IllegalStateException("SpirometryRecordConfigEvent is mandatory");
            } else {
                return event;
            }
        }
    }

    /**
     * Creates a new calibration event from a calibration history element
     *
     * @param element element from which the data is taken
     * @return new event
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Event createCalibrationEvent(CalibrationHistoryElement element) {
        // Narrowing casts to short keep only the low 16 bits, so values outside -32768..32767
        // wrap. Temperature is taken in Celsius and altitude in meters.
        short humidity = (short) element.getHumidity();
        short temperature = (short) element.getTemperature(ETemperature.Celcius);
        short altitude = (short) element.getAltitude(EAltitude.Meter);
        short relPressure = (short) element.getRelPressure();
        short acceptedDeviation = ACCEPTED_DEVIATION;

        // The event id is 0. The timestamp keeps its instant but is moved to the system default
        // zone.
        return new CalibrationEvent(
                0,
                element.getDateTime().withZoneSameInstant(ZoneId.systemDefault()),
                humidity,
                temperature,
                altitude,
                relPressure,
                acceptedDeviation);
    }

    /**
     * returns the humidity the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @return humidity the spirometer was calibrated to or null
     */
    public static Integer getCalibrationRelHumidity(IEventList eventList) {
        CalibrationEvent event = (CalibrationEvent) eventList.getSingleEvent(EEventType.CALIBRATION);
        return event == null ? null : event.getCalibrationRelHumidity();
    }

    /**
     * returns the humidity the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @return humidity the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationRelHumidityAsString(IEventList eventList) {
        return getCalibrationRelHumidityAsString(eventList, Locale.getDefault());
    }

    /**
     * returns the humidity the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @param locale    the locale to be used for translation
     * @return humidity the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationRelHumidityAsString(IEventList eventList, Locale locale) {
        Integer relHumidity = getCalibrationRelHumidity(eventList);
        // "%%" prints a literal percent sign, so 45 gives "45 %".
        return relHumidity == null ? "-" : String.format(locale, "%d %%", relHumidity);
    }

    /**
     * returns the pressure the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @return pressure the spirometer was calibrated to or null
     */
    public static Integer getCalibrationAbsPressure(IEventList eventList) {
        CalibrationEvent event = (CalibrationEvent) eventList.getSingleEvent(EEventType.CALIBRATION);
        return event == null ? null : event.getCalibrationAbsPressure();
    }

    /**
     * returns the pressure the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @return pressure the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationAbsPressureAsString(IEventList eventList) {
        return getCalibrationAbsPressureAsString(eventList, Locale.getDefault());
    }

    /**
     * returns the pressure the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @param locale    the locale to be used for translation
     * @return pressure the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationAbsPressureAsString(IEventList eventList, Locale locale) {
        Integer absPressure = getCalibrationAbsPressure(eventList);
        return absPressure == null ? "-" : String.format(locale, "%d %s", absPressure, I18N.translate(SpirometryUtils.class, "SpirometryUtils.HectoPascal.Unit", locale));
    }

    /**
     * returns the altitude the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @return altitude the spirometer was calibrated to in meter or null
     */
    public static Integer getCalibrationAltitude(IEventList eventList) {
        CalibrationEvent event = (CalibrationEvent) eventList.getSingleEvent(EEventType.CALIBRATION);
        return event == null ? null : event.getCalibrationAltitude();
    }

    /**
     * returns the Altitude the spirometer was calibrated to
     *
     * @param eventList    the events of the spirometry record
     * @param altitudeType the type of altitude that should be used for the human readable string
     * @return altitude the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationAltitudeAsString(IEventList eventList, EAltitude altitudeType) {
        return getCalibrationAltitudeAsString(eventList, altitudeType, Locale.getDefault());
    }

    /**
     * returns the Altitude the spirometer was calibrated to
     *
     * @param eventList    the events of the spirometry record
     * @param altitudeType the type of altitude that should be used for the human readable string
     * @param locale       the locale to be used for translation
     * @return altitude the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationAltitudeAsString(IEventList eventList, EAltitude altitudeType, Locale locale) {
        Integer meterAltitude = getCalibrationAltitude(eventList);

        if (meterAltitude == null) {
            return "-";
        }

        int value;
        // Only Meter and Feet are supported, and any other value throws. Feet are rounded to the
        // nearest whole number.
        switch (altitudeType) {
            case Meter:
                value = meterAltitude;
                break;
            case Feet:
                value = Math.round(EAltitude.meterToFeet(meterAltitude));
                break;
            default:
                throw new IllegalStateException("Unsupported altitude type: " + altitudeType);
        }

        return String.format(locale, "%d %s", value, EnumTranslator.translate(altitudeType, locale));
    }

    /**
     * returns the temperature the spirometer was calibrated to
     *
     * @param eventList the events of the spirometry record
     * @return temperature the spirometer was calibrated to in Celcius or null
     */
    public static Integer getCalibrationTemperature(IEventList eventList) {
        CalibrationEvent event = (CalibrationEvent) eventList.getSingleEvent(EEventType.CALIBRATION);
        return event == null ? null : event.getCalibrationTemperature();
    }

    /**
     * returns the Temperature the spirometer was calibrated to
     *
     * @param eventList       the events of the spirometry record
     * @param temperatureType the type of temperature that should be used for the human readable string
     * @return temperature the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationTemperatureAsString(IEventList eventList, ETemperature temperatureType) {
        return getCalibrationTemperatureAsString(eventList, temperatureType, Locale.getDefault());
    }

    /**
     * returns the Temperature the spirometer was calibrated to
     *
     * @param eventList       the events of the spirometry record
     * @param temperatureType the type of temperature that should be used for the human readable string
     * @param locale          the locale to be used for translation
     * @return temperature the spirometer was calibrated to as a human readable string
     */
    public static String getCalibrationTemperatureAsString(IEventList eventList, ETemperature temperatureType, Locale locale) {
        Integer celciusTemperature = getCalibrationTemperature(eventList);

        if (celciusTemperature == null) {
            return "-";
        }

        int value;
        // Only Celcius and Fahrenheit are supported, and any other value throws. Fahrenheit is
        // rounded to the nearest whole number.
        switch (temperatureType) {
            case Celcius:
                value = celciusTemperature;
                break;
            case Fahrenheit:
                value = Math.round(ETemperature.celsiusToFahrenheit(celciusTemperature));
                break;
            default:
                throw new IllegalStateException("Unsupported temperature type: " + temperatureType);
        }

        return String.format(locale, "%d %s", value, EnumTranslator.translate(temperatureType, locale));
    }

    /**
     * returns the last calibration done for the spirometry recording
     *
     * @param eventList the events of the spirometry record
     * @param converter String converter to be applied for the ZonedDateTime
     * @return if the last calibration date time in a human readable string
     */
    public static String getLastCalibrationAsString(IEventList eventList, StringConverter<ZonedDateTime> converter) {
        CalibrationEvent event = (CalibrationEvent) eventList.getSingleEvent(EEventType.CALIBRATION);
        // With no calibration event the result is "-"; otherwise the converter formats the
        // calibration timestamp.
        return event == null ? "-" : converter.toString(event.getCalibrationDateTime());
    }

    /**
     * returns the number of cigarettes per day
     *
     * @param eventList the events of the spirometry record
     * @return the number of cigarettes as a human readable string
     */
    public static String getCigarettesPerDayAsString(IEventList eventList) {
        SmokingEvent event = eventList.getSingleEvent(EEventType.SMOKING);
        return event == null ? "-" : String.valueOf(event.getCigarettesPerDay());
    }

    /**
     * returns the number of years smoking
     *
     * @param eventList the events of the spirometry record
     * @return the years as a human readable string
     */
    public static String getSmokingYearsAsString(IEventList eventList) {
        SmokingEvent event = eventList.getSingleEvent(EEventType.SMOKING);
        if (event == null) {
            return "-";
        } else {
            double years = event.getSmokingResolution().convertToResolution(EResolution.NONE, event.getSmokingYears());
            // Rounded half up to whole years, so 2.5 gives 3.
            return BigDecimal.valueOf(years).setScale(0, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /**
     * returns the number of years not smoking
     *
     * @param eventList the events of the spirometry record
     * @return the years as a human readable string
     */
    public static String getNonSmokingYearsAsString(IEventList eventList) {
        SmokingEvent event = eventList.getSingleEvent(EEventType.SMOKING);
        if (event == null) {
            return "-";
        } else {
            double years = event.getSmokingResolution().convertToResolution(EResolution.NONE, event.getSmokingHistory());
            return BigDecimal.valueOf(years).setScale(0, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /**
     * returns the number of pack years (packs per day * years)
     *
     * @param eventList the events of the spirometry record
     * @return the pack years as a human readable string
     */
    public static String getPackYearsAsString(IEventList eventList) {
        SmokingEvent event = eventList.getSingleEvent(EEventType.SMOKING);
        if (event == null) {
            return "-";
        } else {
            double years = event.getSmokingResolution().convertToResolution(EResolution.NONE, event.getSmokingYears());
            // Years are passed unrounded here, unlike in getSmokingYearsAsString, which rounds to
            // whole years.
            return getPackYearsAsString(event.getCigarettesPerDay(), years);
        }
    }

    /**
     * returns the number of pack years (packs per day * years)
     *
     * @param cigarettesPerDay the cigarettes smoked per day
     * @param years            the years the person smokes
     * @return the pack years as a human readable string
     */
    public static String getPackYearsAsString(Integer cigarettesPerDay, Double years) {
        if (cigarettesPerDay == null || years == null) {
            return "-";
        } else {
            // Pack years = cigarettes per day × years / 20. Example: 15 per day for 10 years gives
            // 150 / 20 = 7.50, rounded half up to two decimals.
            double packYears = ((double) cigarettesPerDay * years) / CIGARETTES_PER_PACK;
            return BigDecimal.valueOf(packYears).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /**
     * returns the guideline that was applied for generating the results
     *
     * @param eventlist the events of the spirometry record
     * @return guideline used for calculation
     */
    public static ESpirometryGuideline getGuideline(IEventList eventlist) {
        SpirometryGuidelineEvent event = eventlist.getSingleEvent(EEventType.SPIROMETRY_GUIDELINE);
        return event == null ? ESpirometryGuideline.Undefined : event.getGuideline();
    }

    /**
     * @param eventlist   the events of the spirometry record
     * @param preSamples  the samples before the test was done
     *                    (sorted and filtered by maneuver already)
     * @param postSamples the samples after the test was done
     *                    (sorted and filtered by maneuver already)
     * @return the guideline together with the start and end time of the samples
     */
    public static GuidelineInfo getGuidelineInfo(IEventList eventlist,
                                                 List<IImmutableSampleList2D> preSamples, List<IImmutableSampleList2D> postSamples) {
        List<IImmutableSampleList2D> allSamples = new ArrayList<>(preSamples);
        allSamples.addAll(postSamples);
        // Both bounds start at zero. The start time is therefore never above 0 s and the end time
        // never below 0 s, even when both lists are empty.
        double min = 0;
        double max = 0;

        // for each sample list
        // adjust min/max with begin and end time
        for (int idx = 0; idx < allSamples.size(); idx++) {
            // sample list containing only the flow signal
            IImmutableSampleList2D flowOnlyData = allSamples.get(idx);
            // Every signal in these lists is treated as a flow signal. Any other signal makes
            // createSampleListWithVolume throw, so the lists must hold flow signals only.
            for (int signalIdx = 0; signalIdx < flowOnlyData.getSignalCount(); signalIdx++) {
                ISignal signal = flowOnlyData.getMetaData().getSignal(signalIdx);
                ISampleList flowData = flowOnlyData.getSampleList(signal);

                // create a new sample list with flow and volume data
                // volume is used for finding PEF and begin/end time
                IImmutableSampleList2D flowVolumeData = createSampleListWithVolume(flowData, true);

                // find case duration
                double duration = (flowVolumeData.getMetaData().getSamplingFrequency().getDurationForSamples(flowVolumeData.getSampleCount()).toMillis() / 1000f);

                // calc begin/end time
                BestFlow bestFlow = findBestFlow(flowVolumeData);
                double zeroTime = calcZeroTime(flowVolumeData, bestFlow).time;
                // Each trace is shifted so its zero time lies at 0 s: it starts at -zeroTime and
                // ends duration later. Example: a zero time of 0.45 s and a duration of 8 s give
                // -0.45 s to 7.55 s. The widest range over all traces is kept.
                min = Math.min(-zeroTime, min);
                max = Math.max((-zeroTime) + duration, max);
            }
        }
        ESpirometryGuideline guideline = getGuideline(eventlist);

        // Only GRS_2015 uses the computed start. Every other guideline starts at a fixed -1 s, and
        // all guidelines share the same end time.
        switch (guideline) {
            case GRS_2015:
                return new GuidelineInfo(guideline, min, max);
            default:
                return new GuidelineInfo(guideline, -1, max);
        }
    }

    /**
     * returns the minimum required time to exhale between maneuvers
     *
     * @param age age of the patient
     * @return minimum time to exhale
     */
    public static Duration getMinExhale(Period age) {
        if (age == null){
            return MIN_EXHALE_DUR_CHILD;
        }
        // Only whole months are compared, so days are ignored. The adult minimum of 6 s applies
        // only above 120 months. An age of exactly 10 years, or a null age, gets the child minimum
        // of 3 s.
        return EXHALE_AGE_THRESHOLD.toTotalMonths() - age.toTotalMonths() < 0 ? MIN_EXHALE_DUR_ADULT : MIN_EXHALE_DUR_CHILD;
    }

    /**
     * returns true if the incentive view (funny numbers) should be shown otherwise false
     *
     * @param age age of the patient
     * @return true if the incentive view should be shown
     */
    public static Boolean showIncentiveView(Period age){
        // For a known age this is exactly the complement of the adult case in getMinExhale: the
        // view is shown up to and including 10 years. A null age shows no incentive view, although
        // getMinExhale treats a null age as a child.
        return age != null ? EXHALE_AGE_THRESHOLD.toTotalMonths() - age.toTotalMonths() >= 0 : false;
    }

    /**
     * returns the quality grade from the event list
     *
     * @param eventList the event list
     * @param stepType the spirometry step
     * @return the ERS / ATS quality grade
     */
    public static ESpirometryQualityGrade getQualityGrade(IEventList eventList, ESpirometryStepType stepType){
        // The first event with a matching step type wins, and later ones are ignored. Every event
        // of this type must be a SpirometryQualityGradeEvent, or the cast throws.
        Optional<SpirometryQualityGradeEvent> qualityGrade = eventList.getEvents(EEventType.SPIROMETRY_QUALITY_GRADE).stream()
                .map(SpirometryQualityGradeEvent.class::cast)
                .filter(e -> e.getStepType() == stepType)
                .findFirst();

        return qualityGrade.isPresent() ? qualityGrade.get().getQualityGrade() : ESpirometryQualityGrade.Undefined;
    }

    /**
     * returns the normal set inside the settings or shows a dialog to change the configuration
     *
     * @param agePeriod Age of the patient
     * @param adultNorm Adult normal set in settings
     * @param paediatricNorm Paediatric normal set in settings
     * @return the normal set inside the settings or shows a dialog to change the configuration
     */
    public static ESpirometryNormals getNormals(@Nullable Period agePeriod, ESpirometryNormals adultNorm, ESpirometryNormals paediatricNorm){
        // Without an age there is no range check and no dialog. GLI_2012 is returned regardless of
        // the settings.
        if(agePeriod == null){
            return ESpirometryNormals.GLI_2012;
        } else {
            // From 18 years (216 months) on the adult setting applies; below that the paediatric
            // one does.
            ESpirometryNormals normals = agePeriod.toTotalMonths() >= NORMALS_AGE_THRESHOLD.toTotalMonths() ? adultNorm : paediatricNorm;

            // Whole years, truncated: 17 years 11 months gives 17. Below one year the result is 0
            // and the range check is skipped.
            long age = agePeriod.toTotalMonths() / 12;

            // check if the selected normals cover the age of the patient
            if(age > 0 && normals != ESpirometryNormals.GLI_2012){
                // The age bounds are inclusive. Outside them a confirmation dialog is shown. Only
                // an explicit YES switches to GLI_2012; any other answer, or a dismissed dialog,
                // keeps the selected normals.
                if(!( age >= normals.getLowerAgeBound() && age <= normals.getUpperAgeBound())) {
                    Optional<ButtonType> answer = Dialogs.showConfirmation(
                            I18N.translate(SpirometryUtils.class, "SpirometryUtils.NormalsFallbackDialog.Title"),
                            I18N.translate(SpirometryUtils.class, "SpirometryUtils.NormalsFallbackDialog.Text"),
                            "NormalsFallbackDialog"
                    );
                    if (answer.isPresent() && answer.get().getButtonData() == ButtonBar.ButtonData.YES) {
                        return ESpirometryNormals.GLI_2012;
                    }
                }
            }
            return normals;
        }
    }

    /**
     * @return a sorted array of all possible measurement standards
     */
    public static ESpirometryStandard[] getStandards() {
        // put all normals in a list and sort them
        List<ESpirometryStandard> normals = new ArrayList<>(Arrays.asList(ESpirometryStandard.values()));
        // remove undefined normal
        normals.remove(ESpirometryStandard.Undefined);
        // sort normals
        Collections.sort(normals, new TranslatedEnumComparator());
        return normals.toArray(new ESpirometryStandard[normals.size()]);
    }

    /**
     * @return a sorted array of all possible normals
     */
    public static ESpirometryNormals[] getAdultNormals() {
        // put all normals in a list and sort them
        List<ESpirometryNormals> normals = new ArrayList<>(Arrays.asList(ESpirometryNormals.values()));
        // remove undefined normal
        normals.remove(ESpirometryNormals.Undefined);
        // sort normals
        Collections.sort(normals, new TranslatedEnumComparator());
        return normals.toArray(new ESpirometryNormals[normals.size()]);
    }

    /**
     * @return a sorted array of all possible normals
     */
    public static ESpirometryNormals[] getPediatricNormals() {
        List<ESpirometryNormals> normals = new ArrayList<>();

        for (ESpirometryNormals normal : ESpirometryNormals.values()) {
            // Pediatric normals are those whose lower age bound is 8 years or less.
            // getAdultNormals lists every normal except Undefined, including these.
            if (normal != ESpirometryNormals.Undefined && normal.getLowerAgeBound() <= PEDIATRIC_THRESHOLD) {
                normals.add(normal);
            }
        }

        Collections.sort(normals, new TranslatedEnumComparator());
        return normals.toArray(new ESpirometryNormals[normals.size()]);
    }

    /**
     * Center sample index of the best 80 ms window and its average flow in the stored resolution.
     * The index is -1 when no window was checked.
     */
    private static class BestFlow {
        private final int sampleIdx;
        private final double value;

        public BestFlow(int sampleIdx, double value) {
            this.sampleIdx = sampleIdx;
            this.value = value;
        }
    }

    /**
     * Zero time in seconds, measured from the first sample.
     */
    public static class ZeroTime {
        private final double time;

        public ZeroTime(double time) {
            this.time = time;
        }

        public double getTime() {
            return time;
        }
    }

    /**
     * Information used generate graphs for spirometry
     */
    public static class GuidelineInfo {
        /**
         * Start and end are in seconds on the zero-time-aligned axis built by getGuidelineInfo.
         */
        private final ESpirometryGuideline guideline;
        private final double startTime;
        private final double endTime;

        private GuidelineInfo(ESpirometryGuideline guideline, double startTime, double endTime) {
            this.guideline = guideline;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public ESpirometryGuideline getGuideline() {
            return guideline;
        }

        public double getStartTime() {
            return startTime;
        }

        public double getEndTime() {
            return endTime;
        }
    }
}
