/*
 * Tests the signal-averaged ECG controller and its data provider. The controller test feeds blocks
 * of wave and numeric samples at 1000 Hz and waits for the JavaFX queue with fxFlush before it
 * reads duration and validity. The provider tests build measurement sets in several resolutions,
 * plus a filtered sample array with a QRS offset marker. They check the formatted strings, the
 * unit conversions and the sample indices of the RMS window and the LAS line.
 */
package ch.schiller.recording.saecg;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.saecg.SaEcgConfig;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaEcgRulesTest {

    /**
     * Metadata at 1000 Hz, so one sample is one millisecond; the duration and index arithmetic in
     * these tests depends on that.
     */
    private static SignalMetaData2D meta(ISignal... signals) {
        return new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF, Resolution.ONE_MICRO,
                SamplingFrequency.of(1000), List.of(signals));
    }

    /**
     * Queues an empty task on the JavaFX thread and waits up to ten seconds for it; runLater runs
     * tasks in posting order, so any update queued earlier has run when this returns.
     */
    private static void fxFlush() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void recordingLengthIsValidFromTenSecondsOfWaveData() throws Exception {
        try {
            // The JavaFX toolkit can be started once per JVM; a second startup throws
            // IllegalStateException, which is ignored so this test also runs after another one
            // started it.
            Platform.startup(() -> { });
        } catch (IllegalStateException running) {
            // started before
        }
        SaEcgDataController controller = new SaEcgDataController(SaEcgConfig::new);
        ChannelMetaData wave = new ChannelMetaData("ecg", EDataType.WAVEDATA, meta(EECGSignal.ECG_X), 40);
        ChannelMetaData hr = new ChannelMetaData("hr", EDataType.NUMERIC, meta(ENumericSignal.HR), 1);
        controller.startRecording();
        // 249 blocks of 40 wave samples at 1 ms each give 9960 ms, 40 ms short of ten seconds; the
        // HR blocks sent alongside leave the duration unchanged.
        for (int block = 0; block < 249; block++) {
            controller.sampleDataAdded(wave, MutableSampleArray2D.createFilledArray(wave.getSignalMetaData(), 40));
            controller.sampleDataAdded(hr, MutableSampleArray2D.createFilledArray(hr.getSignalMetaData(), 40));
        }
        fxFlush();
        assertEquals(9960, controller.durationProperty().get());
        assertFalse(controller.recordingLengthValid().get());

        // One more wave block brings the duration to 10000 ms, the first value at which the length
        // counts as valid.
        controller.sampleDataAdded(wave, MutableSampleArray2D.createFilledArray(wave.getSignalMetaData(), 40));
        fxFlush();
        assertTrue(controller.recordingLengthValid().get());

        // Cancelling resets validity, running state and duration, and these are checked without a
        // flush.
        controller.cancelRecording();
        assertFalse(controller.recordingLengthValid().get() || controller.runningProperty().get());
        assertEquals(0, controller.durationProperty().get());
    }

    @Test
    void dataProviderRoundsHalfUpConvertsResolutionsAndShowsMissingValues() {
        IMutableMeasurementSet values = new MutableMeasurementSet();
        values.put(new Measurement(ENumericSignal.SAECG_HR, EResolution.NONE, 72));
        values.put(new Measurement(ENumericSignal.SAECG_QRS_DURATION_AVG, EResolution.HUNDRED_MICRO, 985));
        values.put(new Measurement(ENumericSignal.SAECG_QRS_DURATION_RES, EResolution.MILLI, 121));
        values.put(new Measurement(ENumericSignal.SAECG_ESTIMATED_NOISE_RES, EResolution.MICRO, 3));
        SaEcgDataProvider provider = new SaEcgDataProvider(null, values, Locale.ENGLISH);

        assertEquals("72", provider.getHrAsString());
        // 985 at HUNDRED_MICRO is 98.5 ms, which rounds half up to "99".
        assertEquals("99", provider.getQrsDurationAsString());
        // The residual QRS duration of 121 at MILLI converts to 0.121 in base units, yet
        // getHfDuration returns 121.0, the millisecond value.
        assertEquals(0.121, values.get(ENumericSignal.SAECG_QRS_DURATION_RES).getFactor()
                .convertToResolution(EResolution.NONE, 121.0), 1e-9);
        assertEquals(121.0, provider.getHfDuration());
        // The noise text uses the decimal separator of the default locale, not the Locale.ENGLISH
        // given to the provider: 3 at MICRO is shown as 3, separator, 0.
        assertEquals("3" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "0", provider.getNoiseAsString());
        // No RMS value was put, so NO_VALUE is shown; a provider with null data and null values
        // also shows NO_VALUE for accepted beats.
        assertEquals(SaEcgDataProvider.NO_VALUE, provider.getRmsAsString());
        assertEquals(SaEcgDataProvider.NO_VALUE, new SaEcgDataProvider(null, null).getAcceptedBeatsAsString());
        // An undefined polarity leaves only the lead letter.
        assertEquals("X positive", provider.getCorrelationAsString(ESaMasterlead.Saecg_Lead_X, ESaPolarity.Saecg_Polarity_Positive));
        assertEquals("Z", provider.getCorrelationAsString(ESaMasterlead.Saecg_Lead_Z, ESaPolarity.Saecg_Polarity_Undef));
    }

    @Test
    void dataProviderPlacesRmsWindowAndLasLineBeforeTheFilteredQrsOffset() {
        MutableSampleArray2D filtered = MutableSampleArray2D.createFilledArray(meta(EECGSignal.SAECG_VECTOR_FILTERED), 700);
        // QRS offset at sample 600 of 700, that is at 600 ms.
        filtered.setMarker(600, EMarker.QRS_OFFSET);
        IMutableMeasurementSet values = new MutableMeasurementSet();
        values.put(new Measurement(ENumericSignal.SAECG_LAS_DURATION_RES, EResolution.MILLI, 30));
        SaEcgDataProvider provider = new SaEcgDataProvider(filtered, values);

        // The RMS window covers the 40 samples up to the offset, 560 to 600, and the LAS line sits
        // 30 ms before the offset: 600 - 30 = 570.
        assertEquals(List.of(560, 600, 570), List.of(provider.getRmsStartIdx(), provider.getRmsEndIdx(), provider.getLasTimeInMs()));
        // Without a LAS duration the LAS index is -1.
        assertEquals(-1, new SaEcgDataProvider(filtered, new MutableMeasurementSet()).getLasTimeInMs());
        // Without the filtered array all three indices are -1, whatever the measurements hold.
        assertEquals(List.of(-1, -1, -1), List.of(new SaEcgDataProvider(null, values).getRmsStartIdx(),
                new SaEcgDataProvider(null, values).getRmsEndIdx(), new SaEcgDataProvider(null, values).getLasTimeInMs()));
    }
}
