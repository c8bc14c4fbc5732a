/*
 * Shared base for the resting ECG report formats. It limits them to the RestingECG recording type,
 * accepts all report data, and decides when a cover page is needed. It also supplies the common
 * header fragments and factory methods for the average and rhythm amplitude parameters. Subclasses
 * pass their key, register the parameters built here under that key, and read the values back from
 * ReportConfig while building pages.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.config.EnumConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;

/**
 * The common basic class for all ECG report formats.
 *
 */
abstract class AbstractRecgReportFormat extends AbstractReportFormat {

  /**
   * Suffixes appended after a dot to a report key to form parameter ids; for example, key
   * AVERAGES_GRID_25_25MMS_1PAGE gives AVERAGES_GRID_25_25MMS_1PAGE.Averages.Amplitude.
   */
  static final String AVERAGE_AMPL_PARAM_SUFFIX = "Averages.Amplitude";
  static final String RHYTHM_AMPL_PARAM_SUFFIX = "Rhythm.Amplitude";

  public AbstractRecgReportFormat(String key) {
    super(key);
  }

  @Override
  public boolean needsCoverPage(IGraphicsContext graphicsContext, ReportData reportData) {
    // A cover page is requested only when doesInterpretationFit, called with 7 and 100, reports
    // that the interpretation does not fit.
    return !this.doesInterpretationFit(graphicsContext, reportData, 7, 100);
  }

  @Override
  public boolean supportsRecordingType(ERecordingType type) {
    return (type == ERecordingType.RestingECG);
  }

  @Override
  public boolean supportsReportData(ReportData reportData) {
    // currently all resting ECG report formats support all report data/lead configurations.
    return true;
  }
  
  /**
   * Returns a new list each call: the default header, the patient/recording information and the
   * interpretation header, in that order. Callers append their page-specific fragments after
   * these.
   */
  protected final List<AbstractReportComponent> getGeneralFragments(ReportData reportData) {
    List<AbstractReportComponent> generalFragments = new ArrayList<>();
    generalFragments.add(new DefaultHeader(reportData.getReportConfig()));
    generalFragments.add(new PatientRecordingInformation(reportData.getReportConfig()));
    generalFragments.add(new InterpretationHeader(reportData.getReportConfig()));
    return generalFragments;
  }

  protected static EnumConfigParamDesc<ERhythmAmplitude> createAverageAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue) {
    // Offers only AMPL_5MMV, AMPL_10MMV and AMPL_20MMV. The label key is ReportParameter plus the
    // same suffix used in the parameter id.
    return new EnumConfigParamDesc<>(reportKey + "." + AVERAGE_AMPL_PARAM_SUFFIX, I18N.translate(AbstractRecgReportFormat.class, "ReportParameter." + AVERAGE_AMPL_PARAM_SUFFIX), ERhythmAmplitude.class, defaultValue, new ERhythmAmplitude[] {
      ERhythmAmplitude.AMPL_5MMV,
      ERhythmAmplitude.AMPL_10MMV,
      ERhythmAmplitude.AMPL_20MMV
    });
  }

  protected static EnumConfigParamDesc<ERhythmAmplitude> createRhythmAmplParamDesc(String reportKey, ERhythmAmplitude defaultValue) {
    // Offers the same three choices as the average parameter. Here the label key is
    // ReportParameter.Rhythms.Amplitude, while the id suffix is Rhythm.Amplitude, so the two keys
    // do not match.
    return new EnumConfigParamDesc<>(reportKey + "." + RHYTHM_AMPL_PARAM_SUFFIX, I18N.translate(AbstractRecgReportFormat.class, "ReportParameter.Rhythms.Amplitude"), ERhythmAmplitude.class, defaultValue, new ERhythmAmplitude[] {
      ERhythmAmplitude.AMPL_5MMV,
      ERhythmAmplitude.AMPL_10MMV,
      ERhythmAmplitude.AMPL_20MMV
    });
  }

}
