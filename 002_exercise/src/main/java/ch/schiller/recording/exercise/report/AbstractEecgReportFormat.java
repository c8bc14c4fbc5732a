/*
 * Base for the exercise ECG report formats. It accepts only exercise ECG and ergo spirometry
 * recordings, accepts any report data and asks for no cover page. It also offers static factories
 * that subclasses call to build their amplitude parameter descriptors. Each factory forms the
 * parameter key from the report key and a fixed suffix, then attaches a translated label and three
 * selectable amplitudes.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.config.EnumConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.EnumSet;

/**
 * Abstract implementation of reports that supports several report formats
 *
 */
abstract class AbstractEecgReportFormat extends AbstractReportFormat {

	/**
	 * Joined to a report key with a dot, so "EECG_10S_RANGE_25MMS_1P" gives
	 * "EECG_10S_RANGE_25MMS_1P.Average.Amplitude".
	 */
	final static String AVERAGE_AMPL_PARAM_SUFFIX = "Average.Amplitude";
	final static String RHYTHM_AMPL_PARAM_SUFFIX = "Rhythm.Amplitude";

	/**
	 * @param reportKey unique identifier for report
	 */
	public AbstractEecgReportFormat(String reportKey) {
		super(reportKey);
	}

	@Override
	public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData) {
		return false;
	}

	@Override
	public boolean supportsRecordingType(ERecordingType recordingType) {
		// A new EnumSet is built on each call; any other recording type, and null, yields false.
		return EnumSet.of(ERecordingType.ExerciseECG,ERecordingType.ErgoSpirometry).contains(recordingType);
	}
	 
	@Override
	public boolean supportsReportData(ReportData reportData) {
		// all report data is accepted, the checking is done based on the recording type
		return true;
	}
	
	
	protected static EnumConfigParamDesc<ERhythmAmplitude> createAverageAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue){
		return new EnumConfigParamDesc<ERhythmAmplitude>(reportKey+"."+AVERAGE_AMPL_PARAM_SUFFIX,
														 I18N.translate(AbstractEecgReportFormat.class, "ReportParameter.Averages.Amplitude"), 
														  ERhythmAmplitude.class, 
														  defaultValue,ERhythmAmplitude.AMPL_5MMV,ERhythmAmplitude.AMPL_10MMV, ERhythmAmplitude.AMPL_20MMV);
	}

	protected static EnumConfigParamDesc<ERhythmAmplitude> createRhythmAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue){
		return new EnumConfigParamDesc<ERhythmAmplitude>(reportKey+"."+RHYTHM_AMPL_PARAM_SUFFIX,
														 I18N.translate(AbstractEecgReportFormat.class, "ReportParameter.Rhythms.Amplitude"), 
														  ERhythmAmplitude.class, 
														  defaultValue,ERhythmAmplitude.AMPL_5MMV,ERhythmAmplitude.AMPL_10MMV, ERhythmAmplitude.AMPL_20MMV);
	}
	
	/**
	 * Uses the rhythm suffix, so its key equals the one from createRhythmAmplParamDesc for the
	 * same report key; only the offered values differ, AMPL_2p5MMV, AMPL_5MMV and AMPL_10MMV
	 * instead of AMPL_5MMV, AMPL_10MMV and AMPL_20MMV.
	 */
	protected static EnumConfigParamDesc<ERhythmAmplitude> createContinuousAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue){
		return new EnumConfigParamDesc<ERhythmAmplitude>(reportKey+"."+RHYTHM_AMPL_PARAM_SUFFIX,
														 I18N.translate(AbstractEecgReportFormat.class, "ReportParameter.Rhythms.Amplitude"), 
														  ERhythmAmplitude.class, 
														  defaultValue,ERhythmAmplitude.AMPL_2p5MMV, ERhythmAmplitude.AMPL_5MMV, ERhythmAmplitude.AMPL_10MMV);
	}

}
