/*
 * Builds a landscape rhythm ECG report at 12.5 mm/s and splits the filtered rhythm recording into
 * pages of 20 seconds each. The constructor lists the supported lead groups and registers the
 * amplitude parameter. attach then works out the page count from the sample count and the sampling
 * frequency, and adds one page per 20-second slice. Each page stacks a header, a grid, the rhythm
 * curves of a single-column lead layout and a watermark, with the curves scaled by the configured
 * amplitude.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm.RhythmLead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_RECG_RHYTHM_12p5MMS extends AbstractRhythmReportFormat {

  /**
   * The key of this report format.
   */
  public static final String KEY = "RECG_RHYTHM_12p5MMS";

  /**
   * Amplitude setting built from KEY and AMPL_5MMV; the constructor must register it so that
   * getRhythmScale can read its configured value.
   */
  private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_5MMV);

  /**
   * At 12.5 mm/s, 20000 ms spans 250 mm of trace. That is the same curve length as the 10 s and 40
   * s pages of the 25 and 6.25 mm/s formats.
   */
  private static final long MILLIS_PER_CURVE = 20000L;

  /**
   * Creates a new rhythm 12.5mm/s report format.
   */
  public Report_RECG_RHYTHM_12p5MMS() {
    super(KEY);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

    registerParameter(RHYTHM_AMPLITUDE);
  }

  public String getDisplayName(final Locale locale) {
    return I18N.translate(Report_RECG_RHYTHM_12p5MMS.class, getKey(), locale);
  }

  public void attach(final IReportContext ctx, final ReportData reportData) {
    final IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();

    // Get number of pages to render
    final SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
    final long duration = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());
    final long pageDuration = MILLIS_PER_CURVE;
    // Ceiling division: 45000 ms gives 45000 / 20000 = 2 with a remainder, so 3 pages. Exactly
    // 40000 ms gives 2 pages, and an empty recording gives 0, so no page is added.
    final long numberOfPages = (duration % pageDuration == 0) ? duration / pageDuration : duration / pageDuration + 1L;

    for (int i = 0; i < numberOfPages; i++)
      ctx.addPage(createPage(reportData, i + 1));
  }

  private ReportPage createPage(final ReportData reportData, final int pageNumber) {
    final LeadSetLayout signalLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData
      .getReportConfig().getLeadOrder(), 1);
    final ReportConfig config = reportData.getReportConfig();

    final List<AbstractReportComponent> reportFragments = new ArrayList<>();

    reportFragments.add(new DefaultHeader(config));
    reportFragments.add(new GridLayer(config, 270.0F, 175.0F));
    // Asks for a one-column layout and draws its column 0, passing the 1-based page number and the
    // per-page duration.
    reportFragments.add(new RhythmLead(config, getRhythmScale(config), signalLayout.getSignalsForColumn(0), pageNumber, MILLIS_PER_CURVE));
    reportFragments.add(new WatermarkLayer(config, 270.0F, 175.0F));

    return new ReportPage(EOrientation.LANDSCAPE, reportFragments);
  }

  private WaveScale getRhythmScale(final ReportConfig config) {
    return new WaveScale(EWaveSpeed.SPEED_12p5MMS, config.getParamValue(RHYTHM_AMPLITUDE));
  }
}
