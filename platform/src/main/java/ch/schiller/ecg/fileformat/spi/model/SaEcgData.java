/*
 * Holds a signal-averaged ECG as independent fields set one by one. The enum fields and the
 * measurement set fall back to undefined or empty values on null, so their getters never return
 * null. The sample lists may stay null, and checkConsistency reports only a missing average.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;

import java.util.List;

/**
 * The data of a signal-averaged ECG: the averaged X, Y and Z beats, the filtered averages and their vector
 * magnitude, the reference beat the averaging was aligned to (with its master lead and polarity) and the
 * late-potential measurements.
 */
public class SaEcgData extends AbstractEcgData {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as the undefined lead, and setMasterlead maps null to the same value.
     */
    private ESaMasterlead masterlead = ESaMasterlead.Saecg_Lead_Undef;
    /**
     * Starts as the undefined polarity, and setPolarity maps null to it.
     */
    private ESaPolarity polarity = ESaPolarity.Saecg_Polarity_Undef;
    private IImmutableSampleList2D referenceSampleList;
    private IImmutableSampleList2D averageSampleList;
    private IImmutableSampleList2D filteredSampleList;
    private IImmutableMeasurementSet measurementMap = MeasurementUtils.EMPTY_SET;

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.SaECG;
    }

    public ESaMasterlead getMasterlead() {
        return masterlead;
    }

    public void setMasterlead(ESaMasterlead masterlead) {
        // Null is turned into the undefined lead rather than stored.
        this.masterlead = masterlead == null ? ESaMasterlead.Saecg_Lead_Undef : masterlead;
    }

    public ESaPolarity getPolarity() {
        return polarity;
    }

    public void setPolarity(ESaPolarity polarity) {
        // Null is turned into the undefined polarity rather than stored.
        this.polarity = polarity == null ? ESaPolarity.Saecg_Polarity_Undef : polarity;
    }

    public IImmutableSampleList2D getReferenceSampleList() {
        return referenceSampleList;
    }

    public void setReferenceSampleList(IImmutableSampleList2D referenceSampleList) {
        this.referenceSampleList = referenceSampleList;
    }

    public IImmutableSampleList2D getAverageSampleList() {
        return averageSampleList;
    }

    public void setAverageSampleList(IImmutableSampleList2D averageSampleList) {
        this.averageSampleList = averageSampleList;
    }

    public IImmutableSampleList2D getFilteredSampleList() {
        return filteredSampleList;
    }

    public void setFilteredSampleList(IImmutableSampleList2D filteredSampleList) {
        this.filteredSampleList = filteredSampleList;
    }

    public IImmutableMeasurementSet getMeasurementMap() {
        return measurementMap;
    }

    public void setMeasurementMap(IImmutableMeasurementSet measurementMap) {
        // Null becomes EMPTY_SET, so getMeasurementMap never returns null.
        this.measurementMap = measurementMap == null ? MeasurementUtils.EMPTY_SET : measurementMap;
    }

    @Override
    public List<String> checkConsistency() {
        List<String> problems = super.checkConsistency();
        // Only the averages are required; the reference and filtered lists may be null.
        if (averageSampleList == null) {
            problems.add("no averaged beats");
        }
        return problems;
    }
}
