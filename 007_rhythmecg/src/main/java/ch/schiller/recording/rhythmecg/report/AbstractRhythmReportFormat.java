/*
 * Shared base for the rhythm ECG report formats. It supports only the RestingRhythm recording
 * type, accepts any report data and never asks for a cover page. It also builds the amplitude
 * parameter descriptors that subclasses create once and register in their constructors.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.config.EnumConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

abstract class AbstractRhythmReportFormat extends AbstractReportFormat
{

    /**
     * Appended to the report key with a dot, so each format gets its own parameter key, for
     * example RECG_10S_RANGE_25MMS_1P.Rhythm.Amplitude.
     */
    static final String RHYTHM_AMPL_PARAM_SUFFIX = "Rhythm.Amplitude";


    /**
     * @param key
     */
    public AbstractRhythmReportFormat(String key)
    {
        super(key);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData)
    {
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsRecordingType(ERecordingType recordingType)
    {
        return recordingType == ERecordingType.RestingRhythm;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsReportData(ReportData reportData)
    {
        // Accepts any data. The subclasses' attach methods cast the recording data to the model
        // interface they need.
        return true;
    }


    protected static EnumConfigParamDesc<ERhythmAmplitude> createRhythmAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue)
    {
        // Offers AMPL_5MMV, AMPL_10MMV and AMPL_20MMV as choices. The translated label is the same
        // one the continuous variant uses.
        return new EnumConfigParamDesc<>(reportKey + "." + RHYTHM_AMPL_PARAM_SUFFIX, I18N.translate(AbstractRhythmReportFormat.class,
            "ReportParameter.Rhythms.Amplitude"), ERhythmAmplitude.class, defaultValue, new ERhythmAmplitude[]{ERhythmAmplitude.AMPL_5MMV, ERhythmAmplitude.AMPL_10MMV, ERhythmAmplitude.AMPL_20MMV});
    }


    protected static EnumConfigParamDesc<ERhythmAmplitude> createContinuousAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue)
    {
        // Builds the same key and label as createRhythmAmplParamDesc for a given report key. Only
        // the choices are lower: AMPL_2p5MMV, AMPL_5MMV and AMPL_10MMV.
        return new EnumConfigParamDesc<>(reportKey + "." + RHYTHM_AMPL_PARAM_SUFFIX, I18N.translate(AbstractRhythmReportFormat.class,
            "ReportParameter.Rhythms.Amplitude"), ERhythmAmplitude.class, defaultValue, new ERhythmAmplitude[]{ERhythmAmplitude.AMPL_2p5MMV, ERhythmAmplitude.AMPL_5MMV, ERhythmAmplitude.AMPL_10MMV});
    }
}
