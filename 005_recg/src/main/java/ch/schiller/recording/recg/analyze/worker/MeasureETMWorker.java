/*
 * Runs a resting measurement through the native ETM library and keeps its averaged leads,
 * measurement set and interpretation for later retrieval. doETMMeasuring must be called first,
 * because the getters return what it stored. On an ETMMeasurementException it stores placeholder
 * averages, an empty measurement set and a failure interpretation instead. Blood pressure and, for
 * CCAA, the bypass and chest pain settings are added to the library's measurements before the set
 * is frozen read-only.
 */
package ch.schiller.recording.recg.analyze.worker;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMMeasurementException;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMNative;
import ch.schiller.ecg.dataprocessor.etm.binding.IETMLibrary;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class MeasureETMWorker extends AbstractETMWorker {

    private static final Logger LOG = LoggerFactory.getLogger(MeasureETMWorker.class);

    /**
     * Written into the measurement set only when above zero; zero, the default, means no value.
     */
    private int systolicBp;
    private int diastolicBp;

    private ISampleList2D measuredSampleData;
    private IImmutableMeasurementSet measuredMeasurements;

    public MeasureETMWorker(IImmutableSampleList2D rawRhythmSamples, EPowerlineFilter powerlineFilter,
            boolean hasETMInterpretationLicense) {
        super(rawRhythmSamples, powerlineFilter, hasETMInterpretationLicense);
    }

    @Override
    public void doETMMeasuring() {
        // The config is built before the try block, so a failure there leaves no library instance
        // to close.
        IETMLibrary etm = new ETMNative(createETMConfig());

        try {
            // The library needs the rhythm data before measureResting, and results are read only
            // after measuring.
            etm.setRhythmData(filterDataForETM());
            etm.measureResting();
            createInterpretation(etm);

            // Global results are copied into a writable set so that lead-specific results and the
            // extra values below can be added.
            IMutableMeasurementSet measurementMap = etm.getGlobalResults().cloneWritable();
            etm.updateLeadSpecificResults(measurementMap);

            writeBpToMeasurements(measurementMap);
            if (interpretationAlgorithm == EInterpretationAlgorithm.CCAA) {
                writeCCAAInfoToMeasurements(measurementMap);
            }

            measuredSampleData = etm.getAverageLeads();
            measuredMeasurements = measurementMap.cloneReadOnly();
        } catch (ETMMeasurementException ex) {
            fillMeasurementFailedInfo(etm);
            LOG.warn("Warning while measuring resting ecg: {}", ex.getMessage());
        } finally {
            etm.close();
        }
    }

    /**
     * Throws NullPointerException if called before doETMMeasuring, since the field is still null.
     */
    public IImmutableSampleList2D getMeasuredSampleData() {
        return measuredSampleData.cloneReadOnly();
    }

    public IImmutableMeasurementSet getMeasuredMeasurements() {
        return measuredMeasurements;
    }

    /**
     * The placeholder averages take their shape and length from the library, and every sample
     * state from 0 up to the sample count is set to 1. The failure interpretation overwrites any
     * interpretation set earlier, is stamped with the current time in UTC and names the library
     * version as its author.
     */
    private void fillMeasurementFailedInfo(IETMLibrary etm) {
        IMutableSampleList2D emptyAverages = MutableSampleArray2D.createFilledArray(etm.getAverageDataInfo(),
                etm.getAverageSampleCount());
        emptyAverages.fillStates(0, emptyAverages.getSampleCount(), (byte) 1);
        measuredSampleData = ImmutableSampleList2D.createWithoutClone(emptyAverages);

        measuredMeasurements = MeasurementUtils.EMPTY_SET;

        Interpretation failInterpretation = new Interpretation();
        failInterpretation.setDescribedDateTime(ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC));
        ResponsiblePerson etmPerson = new ResponsiblePerson();
        etmPerson.setName(etm.getVersionString());
        failInterpretation.setDescribedBy(etmPerson);
        failInterpretation.setMode(EInterpretationMode.Auto);

        TextBlockDocument document = new TextBlockDocument();
        document.setText(I18N.translate(MeasureETMWorker.class, "MeasureETMWorker.InterpretationFailed.Text"));
        failInterpretation.setDocument(document);

        setInterpretation(failInterpretation);
    }

    private void writeBpToMeasurements(IMutableMeasurementSet measurementMap) {
        if (systolicBp > 0) {
            Measurement systolicBP = new Measurement(ENumericSignal.NIBP_SYS, EResolution.NONE, systolicBp);
            measurementMap.put(systolicBP);
        }

        if (diastolicBp > 0) {
            Measurement diastolicBP = new Measurement(ENumericSignal.NIBP_DIA, EResolution.NONE, diastolicBp);
            measurementMap.put(diastolicBP);
        }
    }

    /**
     * The bypass flag is stored as 1 or 0 and the chest pain time as whole seconds, so a duration
     * of 90.7 seconds becomes 90; a null chest pain time throws NullPointerException.
     */
    private void writeCCAAInfoToMeasurements(IMutableMeasurementSet measurementMap) {
        Measurement bypassMeas = new Measurement(ECalculatedSignal.CCAA_PMI_CAB_STENTING, EResolution.NONE,
                ccaaBypass ? 1 : 0);
        measurementMap.put(bypassMeas);

        Measurement chestpainMeas = new Measurement(ECalculatedSignal.CCAA_CHESTPAIN_INTV, EResolution.NONE,
                (int) ccaaChestPainTime.getSeconds());
        measurementMap.put(chestpainMeas);
    }

}
