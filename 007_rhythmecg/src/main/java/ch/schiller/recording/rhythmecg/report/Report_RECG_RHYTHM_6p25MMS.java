/*
 * Creates the 6.25 mm/s landscape rhythm ECG report, with 40 seconds of filtered rhythm on each
 * page. attach counts the 40-second pages from the sample count and the sampling frequency.
 * createPage builds each page from a header, a grid, the single-column rhythm curves and a
 * watermark. Unlike the two faster formats, this class overrides the applicability checks. It
 * accepts only resting rhythm recordings and only the lead groups added in the constructor, and it
 * accepts any report data.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.ERecordingType;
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

public class Report_RECG_RHYTHM_6p25MMS extends AbstractRhythmReportFormat {

  /**
   * The key of this report format.
   */
  public static final String KEY = "RECG_RHYTHM_6p25MMS";

  /**
   * Amplitude parameter built from KEY and AMPL_5MMV; the constructor registers it and
   * getRhythmScale reads it back.
   */
  private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_5MMV);

  /**
   * 40 seconds per page, which at 6.25 mm/s is 250 mm of trace per curve.
   */
  private static final long MILLIS_PER_CURVE = 40000L;

  /**
   * Creates a new rhythm 6.25mm/s report format
   */
  public Report_RECG_RHYTHM_6p25MMS() {
    super(KEY);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

    registerParameter(RHYTHM_AMPLITUDE);
  }

  public String getDisplayName(final Locale locale) {
    return I18N.translate(Report_RECG_RHYTHM_6p25MMS.class, getKey(), locale);
  }

  public void attach(final IReportContext ctx, final ReportData reportData) {
    final IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();

    // Get number of pages to render
    final SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
    final long duration = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());
    final long pageDuration = MILLIS_PER_CURVE;
    // Ceiling division: 90000 ms is 2 pages of 40000 ms with 10000 ms left over, so 3 pages. 0 ms
    // gives no page.
    final long numberOfPages = (duration % pageDuration == 0) ? duration / pageDuration : duration / pageDuration + 1L;

    for (int i = 0; i < numberOfPages; i++)
      ctx.addPage(createPage(reportData, i + 1));
  }

  @Override
  public boolean supportsRecordingType(final ERecordingType recordingType) {
    // Every other recording type, null included, is rejected.
    return recordingType == ERecordingType.RestingRhythm;
  }

  public boolean supportsLeadGroup(final ELeadGroup leadGroup) {
    // A null lead group is answered with false here, so the set is never queried with null.
    if (leadGroup == null)
      return false;

    return supportedLeadGroups.contains(leadGroup);
  }

  @Override
  public boolean supportsReportData(final ReportData reportData) {
    // Any report data is accepted, so applicability rests on the recording type and lead group
    // checks.
    return true;
  }

  private ReportPage createPage(final ReportData reportData, final int pageNumber) {
    final ReportConfig config = reportData.getReportConfig();
    final LeadSetLayout signalLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), config
      .getLeadOrder(), 1);

    final List<AbstractReportComponent> reportFragments = new ArrayList<>();

    reportFragments.add(new DefaultHeader(config));
    reportFragments.add(new GridLayer(config, 270.0F, 175.0F));
    // Draws column 0 of the one-column layout for the 1-based page number, with MILLIS_PER_CURVE
    // as the span.
    reportFragments.add(new RhythmLead(config, getRhythmScale(config), signalLayout.getSignalsForColumn(0), pageNumber, MILLIS_PER_CURVE));
    reportFragments.add(new WatermarkLayer(config, 270.0F, 175.0F));

    return new ReportPage(EOrientation.LANDSCAPE, reportFragments);
  }

  private WaveScale getRhythmScale(final ReportConfig config) {
    return new WaveScale(EWaveSpeed.SPEED_6p25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
  }
}
