package ch.schiller.recording.recg.analyze.worker;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.SampleList2DView;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.ESmoothingFilter;
import ch.schiller.ecg.data.sample.meta.ISignalBandwidth;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMMeasurementException;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMNative;
import ch.schiller.ecg.dataprocessor.etm.binding.IETMLibrary;
import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class RemeasureETMWorker extends AbstractETMWorker {
    private final static Logger LOG = LoggerFactory.getLogger(RemeasureETMWorker.class);

    @Nullable
    private final IImmutableSampleList2D originalAverageSamples;
    private final IImmutableMeasurementSet measurements;

    private ISampleList2D remeasuredSampleData;
    private IImmutableMeasurementSet remeasuredMeasurements;

    public RemeasureETMWorker(IImmutableSampleList2D rawRhythmSamples, EPowerlineFilter powerlineFilter,
                              @Nullable IImmutableSampleList2D originalAverageSamples, IImmutableMeasurementSet measurements,
                              boolean hasETMInterpretationLicense) {
        super(rawRhythmSamples, powerlineFilter, hasETMInterpretationLicense);
        this.originalAverageSamples = originalAverageSamples;
        this.measurements = measurements;
    }

    /**
     * Execute the ETM measuring process
     */
    @Override
    public void doETMMeasuring() {
        ETMNative etm = new ETMNative(createETMConfig());
        try {
            // if recording data is suitable for recalculating average beats from raw data, or no average data exists,
            // provide only raw data, otherwise provide the existing average data in addition to the raw data
            boolean useRecalculatedAverageData = originalAverageSamples == null || canRecalculateAverageData();

            etm.setRhythmData(filterDataForETM());
            // This runs before the original averages are set, so that, as the note below says,
            // those averages take the place of the ones this step calculates.
            etm.measureResting();

            // if it is not possible to run the average beat calculation, we do not want the re-measured averages
            // but use the previously existing average data for the re-measuring step instead
            if (!useRecalculatedAverageData) {
                setOriginalAverageLeads(etm);
            }
            if (measurements.containsMeasurementFor(ENumericSignal.HR)) {
                // HR is handed over at resolution NONE and RR at MILLI, whatever resolution they
                // are stored with.
                etm.setHR(measurements.get(ENumericSignal.HR).convert(EResolution.NONE).getValue());
            }
            if (measurements.containsMeasurementFor(ECalculatedSignal.ETM_RR)) {
                etm.setRR(measurements.get(ECalculatedSignal.ETM_RR).convert(EResolution.MILLI).getValue());
            }

            // writable copy providing the global measurement values and receiving the remeasured results
            IMutableMeasurementSet latestMeasurementMap = measurements.cloneWritable();

            // This throws NoSuchElementException when QRS on or off is missing. That exception is
            // not caught below, so both results stay null; the library is still closed by the
            // finally block.
            remeasureRestingEcg(etm, latestMeasurementMap);
            createInterpretation(etm);
            fetchMeasurements(etm, latestMeasurementMap);

            if (useRecalculatedAverageData) {
                remeasuredSampleData = etm.getAverageLeads();
            } else {
                // Markers are written onto a mutable clone rather than onto originalAverageSamples
                // itself.
                IMutableSampleList2D copyOfOriginaAverages = originalAverageSamples.cloneMutable();
                updateGlobalMeasurementMarkers(copyOfOriginaAverages, latestMeasurementMap);
                remeasuredSampleData = copyOfOriginaAverages;
            }
            remeasuredMeasurements = latestMeasurementMap.cloneReadOnly();

        } catch (ETMMeasurementException ex) {
            // On an ETM failure the worker still leaves results behind: placeholder averages, an
            // empty measurement set and a failure interpretation.
            fillMeasurementFailedInfo(etm);
            LOG.warn("Warning while remeasuring resting ecg: {}", ex.getMessage(), ex);
        } finally {
            etm.close();
        }
    }

    private void fillMeasurementFailedInfo(IETMLibrary etm) {
        // The placeholder takes its layout and length from the library's average data settings, so
        // consumers get a correctly sized buffer.
        IMutableSampleList2D emptyAverages = MutableSampleArray2D.createFilledArray(etm.getAverageDataInfo(),
                etm.getAverageSampleCount());
        emptyAverages.fillStates(0, emptyAverages.getSampleCount(), (byte) 1);
                
        // Wrapped without a copy; emptyAverages is not touched after this point.
        remeasuredSampleData = ImmutableSampleList2D.createWithoutClone(emptyAverages);
        remeasuredMeasurements = MeasurementUtils.EMPTY_SET;

        Interpretation failInterpretation = new Interpretation();
        // The timestamp is always stored in UTC.
        failInterpretation.setDescribedDateTime(ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC));
        ResponsiblePerson etmPerson = new ResponsiblePerson();
        // The library's version string stands as the author, so the failure text can be traced to
        // the ETM build.
        etmPerson.setName(etm.getVersionString());
        failInterpretation.setDescribedBy(etmPerson);
        failInterpretation.setMode(EInterpretationMode.Auto);
        TextBlockDocument document = new TextBlockDocument();
        document.setText(I18N.translate(RemeasureETMWorker.class, "MeasureETMWorker.InterpretationFailed.Text"));
        failInterpretation.setDocument(document);
        setInterpretation(failInterpretation);
    }    
    
    public IImmutableSampleList2D getRemeasuredSampleData() {
        // Each call returns a new read-only clone.
        return remeasuredSampleData.cloneReadOnly();
    }

    public IImmutableMeasurementSet getRemeasuredMeasurements() {
        return remeasuredMeasurements;
    }

    /**
     * Checks whether the ETM library is able to calculate average beats from the current recording
     * The conditions we need to fulfill are:
     * - existing average data, if any, must span exactly 1200 ms
     * - recording must not be smoothing filtered
     * - recording bandwidth must include the diagnostic filter bandwidth
     *
     * @return false if average beat calculation results probably in nonsense or does not work; true if calculation can be executed
     */
    private boolean canRecalculateAverageData() {
        // existing average data of a different length cannot be reproduced by the average beat detection
        if (originalAverageSamples != null) {
            // This is the 1200 ms window the library works with; 500 Hz, for example, gives 600
            // samples.
            long assumedSampleCount = originalAverageSamples.getMetaData()
                    .getSamplingFrequency()
                    .getSamplesForMilliseconds(1200);
            if (assumedSampleCount != originalAverageSamples.getSampleCount()) {
                return false;
            }
        }

        // smoothing filtering is recorded in the "additional info"
        if (rawRhythmSamples.getMetaData().containsAdditionalInfo(ESmoothingFilter.SMOOTHING_FILTER)) {
            return false;
        }

        // the recording bandwidth must include the diagnostic bandwidth
        ISignalBandwidth signalBandwidth = rawRhythmSamples.getMetaData().getSignalBandwidth();
        // Passes only if the recording band covers the diagnostic band at both ends; equal cutoffs
        // pass.
        if (signalBandwidth.getFilterLowFrequency() > SignalBandwidthFactory.DIAGNOSTIC.getFilterLowFrequency()) {
            return false;
        }
        if (signalBandwidth.getFilterHighFrequency() < SignalBandwidthFactory.DIAGNOSTIC.getFilterHighFrequency()) {
            return false;
        }

        return true;
    }

    /**
     * Set the already existing average data to the ETM library.
     *
     * @param etmLibrary target library for setting the average data to
     */
    private void setOriginalAverageLeads(IETMLibrary etmLibrary) {
        int originalSampleCount = originalAverageSamples.getSampleCount();
        // The same 1200 ms window as in canRecalculateAverageData, cast to int for the comparisons
        // below.
        int assumedSampleCount = (int) originalAverageSamples.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(1200);

        // Shorter data is extended at the end to exactly 1200 ms; for example, 550 samples at 500
        // Hz get 50 padding samples.
        if (originalSampleCount < assumedSampleCount) {
            IMutableSampleList2D paddedAverageData = originalAverageSamples.cloneMutable();
            int missingSamples = assumedSampleCount - originalSampleCount;
            IMutableSampleList2D padding = MutableSampleArray2D.createFilledArray(originalAverageSamples.getMetaData(), missingSamples);
            paddedAverageData.add(padding);
            etmLibrary.setAverageData(paddedAverageData);
        } else if (originalSampleCount > assumedSampleCount) {
            // We cannot generate *new* data, but limit existing data
            // In this case we have to use a sample list view, otherwise we would copy data in this step
            etmLibrary.setAverageData(new SampleList2DView(originalAverageSamples, 0, assumedSampleCount));
        } else {
            // Data that already has the right length is passed on unchanged.
            etmLibrary.setAverageData(originalAverageSamples);
        }
    }

    private void remeasureRestingEcg(IETMLibrary etmLibrary, IMeasurementSet latestMeasurementMap) {
        Measurement pOn = latestMeasurementMap.get(ECalculatedSignal.P_ON);
        Measurement pOff = latestMeasurementMap.get(ECalculatedSignal.P_OFF);
        Measurement qrsOn = latestMeasurementMap.get(ECalculatedSignal.QRS_ON);
        Measurement qrsOff = latestMeasurementMap.get(ECalculatedSignal.QRS_OFF);
        Measurement tOff = latestMeasurementMap.get(ECalculatedSignal.T_OFF);
        // Only QRS on and off are required. Missing P on, P off and T off are sent as 0.
        if (qrsOn == null || qrsOff == null) {
            throw new NoSuchElementException("Global measurement values not found for remeasurement");
        }
        etmLibrary.remeasureResting(pOn == null ? 0 : pOn.getValue(), pOff == null ? 0 : pOff.getValue(),
                qrsOn.getValue(), qrsOff.getValue(), tOff == null ? 0 : tOff.getValue());
    }

    private void fetchMeasurements(IETMLibrary etmLibrary, IMutableMeasurementSet measurementMap) {
        // Global and lead-specific results both go into the same set, which becomes
        // remeasuredMeasurements.
        etmLibrary.updateGlobalResults(measurementMap);
        etmLibrary.updateLeadSpecificResults(measurementMap);
    }

    private void updateGlobalMeasurementMarkers(IMutableSampleList2D sampleList, IMeasurementSet measurements) {
        // The five boundary markers are cleared on every sample first, so a moved boundary leaves
        // no stale mark; other marker bits are kept.
        int bitMask = EMarker.toBitMask(EnumSet.of(EMarker.P_ONSET, EMarker.P_OFFSET, EMarker.QRS_ONSET, EMarker.QRS_OFFSET, EMarker.T_OFFSET));
        for (int sampleIdx = 0; sampleIdx < sampleList.getSampleCount(); ++sampleIdx) {
            sampleList.setMarkerValue(sampleIdx, sampleList.getMarkerValue(sampleIdx) & ~bitMask);
        }

        setGlobalMarkerIfValid(sampleList, measurements.get(ECalculatedSignal.P_ON), EMarker.P_ONSET);
        setGlobalMarkerIfValid(sampleList, measurements.get(ECalculatedSignal.P_OFF), EMarker.P_OFFSET);
        setGlobalMarkerIfValid(sampleList, measurements.get(ECalculatedSignal.QRS_ON), EMarker.QRS_ONSET);
        setGlobalMarkerIfValid(sampleList, measurements.get(ECalculatedSignal.QRS_OFF), EMarker.QRS_OFFSET);
        setGlobalMarkerIfValid(sampleList, measurements.get(ECalculatedSignal.T_OFF), EMarker.T_OFFSET);
    }

    private void setGlobalMarkerIfValid(IMutableSampleList2D sampleList, @Nullable Measurement sampleIdxMeasurement, EMarker marker) {
        if (sampleIdxMeasurement == null) {
            return;
        }
        int sampleIndex = sampleIdxMeasurement.getValue();
        // The measurement value is used as a sample index. Negative or out-of-range values are
        // skipped silently and leave no marker.
        if (sampleIndex < 0 || sampleIndex >= sampleList.getSampleCount()) {
            return;
        }
        sampleList.setMarker(sampleIndex, marker);
    }
}
