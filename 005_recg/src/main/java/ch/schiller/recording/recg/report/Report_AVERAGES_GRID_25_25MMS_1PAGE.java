/*
 * Builds one landscape page of average waves in a grid together with a rhythm, both drawn at 25
 * mm/s, for LeadGroup_09, _12, _15 and _16. attach adds a single page whose fragments are the
 * general headers, a header with the latest measurements, the grid layer, the average grid and the
 * watermark. The average and rhythm amplitudes are configurable parameters that default to
 * AMPL_10MMV and are read from ReportConfig each time a page is built.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.recording.recg.report.component.RecgAverageGrid;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Prints average waves in a grid together with a rhythm, both at 25 mm/s.
 *
 */
public class Report_AVERAGES_GRID_25_25MMS_1PAGE extends AbstractRecgReportFormat {

  /**
   * Serves both as the format key and as the prefix of the two parameter ids.
   */
  public static final String KEY = "AVERAGES_GRID_25_25MMS_1PAGE";

  /**
   * Static, so the descriptors are created once with the ids KEY.Averages.Amplitude and
   * KEY.Rhythm.Amplitude.
   */
  private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
  private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE  = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

  public Report_AVERAGES_GRID_25_25MMS_1PAGE() {
    super(KEY);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

    // These same descriptor objects are later passed to getParamValue, so the registered ids and
    // the ids looked up always match.
    this.registerParameter(AVERAGE_AMPLITUDE);
    this.registerParameter(RHYTHM_AMPLITUDE);
  }

  @Override
  public String getDisplayName(Locale locale) {
    return I18N.translate(Report_AVERAGES_GRID_25_25MMS_1PAGE.class, this.getKey(), locale);
  }

  @Override
  public void attach(IReportContext reportContext, ReportData reportData) {
    reportContext.addPage(createPage(reportData));
  }

  private ReportPage createPage(ReportData data) {
    // The cast requires that the recording data implements IRestingEcgReportModel;
    // supportsRecordingType restricts this format to RestingECG recordings.
    IRestingEcgReportModel recgData = (IRestingEcgReportModel) data.getRecordingData();
    ReportConfig reportConfig = data.getReportConfig();
    
    // The general headers come first and the watermark is added last, after the measurement
    // header, the grid layer and the average grid.
    List<AbstractReportComponent> allFragments = new ArrayList<>();
    allFragments.addAll(getGeneralFragments(data));
    allFragments.add(new MeasurementHeader(reportConfig, recgData.getLatestMeasurementSet()));
    allFragments.add(new GridLayer(reportConfig));
    allFragments.add(new RecgAverageGrid(reportConfig, this.getAveragesWaveScale(reportConfig), this.getRhythmWaveScale(reportConfig)));
    allFragments.add(new WatermarkLayer(reportConfig));
    return new ReportPage(EOrientation.LANDSCAPE, allFragments);
  }

  /**
   * The speed is fixed at 25 mm/s; only the amplitude comes from the configuration.
   */
  private WaveScale getAveragesWaveScale(ReportConfig config) {
    return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(AVERAGE_AMPLITUDE));
  }

  private WaveScale getRhythmWaveScale(ReportConfig config) {
    return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
  }
}
