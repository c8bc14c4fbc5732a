package ch.schiller.recording.saecg;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Diese Klasse stellt SA-ECG-Messwerte als Zahlen und als formatierte Texte
 * bereit.
 *
 */
public final class SaEcgDataProvider {

    /**
     * Diese Konsante definiert den Standardtext für einen leeren Parameter.
     */
    public static final String NO_VALUE = "--";

    /**
     * HALF_UP replaces DecimalFormat's default HALF_EVEN, so 2.5 prints as "3" and 0.25 as "0.3".
     */
    private final DecimalFormat decimalFormatInt = new DecimalFormat("#");
    private final DecimalFormat decimalFormatFloat = new DecimalFormat("#0.0");

    private final ISampleList2D samples;
    private final IMeasurementSet measurements;
    private final Locale locale;

    /**
     * Erzeugt einen neuen SA-ECG-Datenlieferanten basierend auf den
     * Standardeinstellungen des aktuellen Systems.
     *
     * @param samples .
     * @param measurements .
     */
    public SaEcgDataProvider(ISampleList2D samples, IMeasurementSet measurements) {
        // The default locale is used for enum translations in getCorrelationAsString.
        this(samples, measurements, Locale.getDefault());
    }

    /**
     * Erzeugt einen neuen SA-ECG-Datenlieferanten basierend auf den
     * angegebenen Einstellungen.
     *
     * @param samples .
     * @param measurements .
     * @param locale .
     */
    public SaEcgDataProvider(ISampleList2D samples, IMeasurementSet measurements, Locale locale) {
        this.samples = samples;
        this.measurements = measurements;
        this.locale = locale;

        decimalFormatInt.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormatFloat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * <p Description="de">Index für den Start für das RMS40-Fenster.</p>
     *
     * @return .
     */
    public int getRmsStartIdx() {
        // -1 marks that there are no samples.
        if (samples == null) {
            return -1;
        }

        int rmsEndInd = getRmsEndIdx();
        // The window covers the 40 ms before QRS offset; at 1000 Hz an offset at index 600 gives a
        // start of 560.
        return (int) (rmsEndInd - samples.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(40));
    }

    /**
     * Rückgabe des Index für das Ende des RMS40-Fensters.
     *
     * @return .
     */
    public int getRmsEndIdx() {
        if (samples == null) {
            return -1;
        }

        // First QRS_OFFSET marker, searched from index 0.
        return samples.findMarker(EMarker.QRS_OFFSET, 0);
    }

    /**
     * Rückgabe der Magnitude-Samples für Darstellungszwecke.
     *
     * @return
     */
    public ISampleList getMagnitudeSamples() {
        if (samples == null) {
            return null;
        }
        return samples.getSampleList(EECGSignal.SAECG_VECTOR_FILTERED);
    }

    /**
     * <p Description="de"> Rückgabe des Zeitpunkts in ms, welcher sich aus dem
     * QRS-Offset abzüglich der LAS-Dauer ergibt.</p>
     *
     * @return Zeit in ms oder -1 bei Fehler.
     */
    public int getLasTimeInMs() {
        Measurement lasLen = measurements != null ? measurements.get(ENumericSignal.SAECG_LAS_DURATION_RES) : null;

        if (lasLen != null && samples != null) {
            int qrsOffsetIndex = samples.findMarker(EMarker.QRS_OFFSET, 0);
            // At 1000 Hz an offset index of 600 is 600 ms; with a LAS value of 30 the result is
            // 570.
            int qrsOffsetInMs = (int) samples.getMetaData().getSamplingFrequency().getMillisecondsForSamples(qrsOffsetIndex);

            // Converts the measurement value to milliseconds before subtracting.
            return (int) (qrsOffsetInMs - lasLen.getFactor().convertToResolution(EResolution.MILLI, lasLen.getValue()));
        } else {
            // -1 when either the LAS measurement or the samples are missing.
            return -1;
        }
    }

    /**
     * Rückgabe der Korrelation als generiscehn String.
     *
     * @param masterlead .
     * @param polarity .
     * @return .
     */
    public String getCorrelationAsString(ESaMasterlead masterlead, ESaPolarity polarity) {
        String translatedCorrelation = EnumTranslator.translate(masterlead, locale);

        if (EnumTranslator.translate(polarity, locale).length() > 0) {
            translatedCorrelation += " " + EnumTranslator.translate(polarity, locale);
        }

        return translatedCorrelation;
    }

    /**
     * <p Description="de">Rückgabe der durchschnittlichen
     * Herzfrequenz.</p>
     *
     * @return .
     */
    public Double getHr() {
        // HR is taken without resolution conversion. Durations are converted to MILLI and voltages
        // to MICRO.
        return getValue(ENumericSignal.SAECG_HR, EResolution.NONE);
    }

    /**
     * Rückgabe der durchschnittlichen Herzfrequenz als String.
     *
     * @return .
     */
    public String getHrAsString() {
        return toString(getHr(), decimalFormatInt);
    }


    /**
     * Rückgabe der durchschnitllichen QRS-Dauer.
     *
     * @return .
     */
    public Double getQrsDuration() {
        return getValue(ENumericSignal.SAECG_QRS_DURATION_AVG, EResolution.MILLI);
    }

    /**
     * Rückgabe der durchschnitllichen QRS-Dauer als String.
     *
     * @return .
     */
    public String getQrsDurationAsString() {
        return toString(getQrsDuration(), decimalFormatInt);
    }

    /**
     * Anzahl der akzeptierten Herzschläge als Double.
     *
     * @return .
     */
    public Double getAcceptedBeats() {
        return getValue(ENumericSignal.SAECG_ACCEPTED_BEATS, EResolution.NONE);
    }

    /**
     * <p Description="de"> Rückgabe der Anzahl von akzeptierten Schlägen als
     * String.</p>
     *
     * @return .
     */
    public String getAcceptedBeatsAsString() {
        return toString(getAcceptedBeats(), decimalFormatInt);
    }

    /**
     * <p Description="de"> Rückgabe der Anzahl von verworfenen Schlägen als
     * Double.</p>
     *
     * @return .
     */
    public Double getRejectedBeats() {
        return getValue(ENumericSignal.SAECG_REJECTED_BEATS, EResolution.NONE);
    }

    /**
     * Rückgabe der Anzahl von verworfenen Schlägen als String.
     *
     * @return .
     */
    public String getRejectedBeatsAsString() {
        return toString(getRejectedBeats(), decimalFormatInt);
    }

    /**
     * Rückgabe der HF-Dauer als Double.
     *
     * @return .
     */
    public Double getHfDuration() {
        return getValue(ENumericSignal.SAECG_QRS_DURATION_RES, EResolution.MILLI);
    }

    /**
     * Rückgabe der HF-Dauer als String.
     *
     * @return .
     */
    public String getHfDurationAsString() {
        return toString(getHfDuration(), decimalFormatInt);
    }

    /**
     * Rückgabe des RMS-Wertes der letzten 40ms des QRS-Komplex.
     *
     * @return .
     */
    public Double getRms() {
        return getValue(ENumericSignal.SAECG_RMS40MS_RES, EResolution.MICRO);
    }

    /**
     * Rückgabe des RMS-Wertes für die letzten 40ms als String.
     *
     * @return .
     */
    public String getRmsAsString() {
        return toString(getRms(), decimalFormatInt);
    }

    /**
     * Rückgabe der LAS-Dauer als Double.
     *
     * @return .
     */
    public Double getLasDuration() {
        return getValue(ENumericSignal.SAECG_LAS_DURATION_RES, EResolution.MILLI);
    }

    /**
     * Rückgabe der LAS-Dauer als String.
     *
     * @return .
     */
    public String getLasDurationAsString() {
        return toString(getLasDuration(), decimalFormatInt);
    }

    /**
     * Rückgabe des Rauschens in uV als Double.
     *
     * @return .
     */
    public Double getNoise() {
        return getValue(ENumericSignal.SAECG_ESTIMATED_NOISE_RES, EResolution.MICRO);
    }

    /**
     * Rückgabe des Rauschens in uV als String.
     *
     * @return .
     */
    public String getNoiseAsString() {
        // Noise is the only value printed with one decimal place; all others are rounded to
        // integers.
        return toString(getNoise(), decimalFormatFloat);
    }

    /**
     * Returns null when there is no measurement set or no value for the signal. Otherwise the
     * stored value is converted by its own factor to the requested resolution.
     */
    private Double getValue(ISignal signal, EResolution resolution) {

        if ((measurements != null) && measurements.containsMeasurementFor(signal)) {
            Measurement measurement = measurements.get(signal);

            return measurement.getFactor().convertToResolution(resolution, measurement.getValue());
        }
        return null;
    }

    private String toString(Double value, DecimalFormat decimalFormat) {
        // Missing values are shown as NO_VALUE instead of a number.
        return Objects.isNull(value) ? NO_VALUE : decimalFormat.format(value);
    }
}
