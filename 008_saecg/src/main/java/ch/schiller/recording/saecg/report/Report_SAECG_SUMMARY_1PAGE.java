/*
 * Defines a one-page landscape summary report for signal averaged ECG recordings in lead group 09
 * or 15. attach adds one page per call, built by createPage from the recording's
 * ISaEcgReportModel. That page stacks headers, two grids, three waveform layers and a watermark in
 * list order. needsCoverPage decides whether the interpretation text is too long for this page.
 */
package ch.schiller.recording.saecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.saecg.report.component.AverageLayer;
import ch.schiller.recording.saecg.report.component.FilteredLayer;
import ch.schiller.recording.saecg.report.component.MagnitudeLayer;
import ch.schiller.recording.saecg.report.component.MeasurementHeader;
import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_SAECG_SUMMARY_1PAGE extends AbstractReportFormat {

   /**
    * Serves both as the format key passed to the superclass and as the translation key for the
    * display name.
    */
   public static final String KEY = "SAECG_SUMMARY_1PAGE";

   public Report_SAECG_SUMMARY_1PAGE() {
      super(KEY);

      supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
      supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
   }

   @Override
   public String getDisplayName(Locale locale) {
      return I18N.translate(Report_SAECG_SUMMARY_1PAGE.class, getKey(), locale);
   }

   @Override
   public void attach(IReportContext context, ReportData reportData) {
      context.addPage(createPage(reportData));
   }

   @Override
   public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData) {

      // A cover page is requested when doesInterpretationFit reports that the interpretation
      // exceeds 7 lines of 100 characters each.
      final int maxNumLines = 7;
      final int maxNumChars = 100;

      return !doesInterpretationFit(gfxContext, reportData, maxNumLines, maxNumChars);
   }

   @Override
   public boolean supportsRecordingType(ERecordingType recordingType) {
      return (recordingType == ERecordingType.SaECG);
   }

   @Override
   public boolean supportsLeadGroup(ELeadGroup leadGroup) {

      // Null is rejected explicitly; otherwise only the two groups added in the constructor are
      // accepted.
      if (leadGroup == null) {
         return false;
      }

      return supportedLeadGroups.contains(leadGroup);
   }

   @Override
   public boolean supportsReportData(ReportData reportData) {
      // Every report data is accepted here; the format filters by recording type and lead group
      // instead.
      return true;
   }

   private ReportPage createPage(ReportData reportData) {

      // Precondition: the recording data must implement ISaEcgReportModel, otherwise this cast
      // throws ClassCastException.
      ISaEcgReportModel recordingData = (ISaEcgReportModel) reportData.getRecordingData();

      List<AbstractReportComponent> fragments = new ArrayList<>();

      fragments.add(new DefaultHeader(reportData.getReportConfig()));
      fragments.add(new PatientRecordingInformation(reportData.getReportConfig()));
      fragments.add(new InterpretationHeader(reportData.getReportConfig()));
      fragments.add(new MeasurementHeader(reportData.getReportConfig(), recordingData));

      // The second grid's first coordinate, 95, equals the offset given to the magnitude layer
      // below; the average and filtered layers take 0 and 40.
      fragments.add(new GridLayer(reportData.getReportConfig(), 0, 0, 90, 150));
      fragments.add(new GridLayer(reportData.getReportConfig(), 95, 0, 175, 150));

      // Each waveform layer gets its own scale; the filtered and magnitude layers use larger
      // amplitude constants than the average, and only the magnitude layer uses the faster speed
      // constant.
      fragments.add(new AverageLayer(reportData.getReportConfig(), new WaveScale(EWaveSpeed.SPEED_50MMS, ERhythmAmplitude.AMPL_10MMV), 0));
      fragments.add(new FilteredLayer(reportData.getReportConfig(), new WaveScale(EWaveSpeed.SPEED_50MMS, ERhythmAmplitude.AMPL_100MMV), 40));
      fragments.add(new MagnitudeLayer(reportData.getReportConfig(), new WaveScale(EWaveSpeed.SPEED_200MMS, ERhythmAmplitude.AMPL_1000MMV), 95));
      fragments.add(new WatermarkLayer(reportData.getReportConfig()));

      return new ReportPage(EOrientation.LANDSCAPE, fragments);
   }

}
