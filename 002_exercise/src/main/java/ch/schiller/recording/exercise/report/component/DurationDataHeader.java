/*
 * Draws the exercise duration figures as two columns: bold translated labels and plain values.
 * Each column is its own text block started from the same origin with the same 9.6 leading, so
 * rows pair up by the order of newLine calls. Values come from an ExerciseDataProvider built for
 * the report locale. Durations are read from the recording's measurement map and the abort reason
 * from its event list. Unless the printout is thermal, a separator is stroked first, and the abort
 * row is added to both columns only when the config enables it.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;

public final class DurationDataHeader extends AbstractReportComponent
{
  private final ExerciseDataProvider provider;

  public DurationDataHeader(ReportConfig reportConfig)
  {
    // The component sits at relative x 0, y 116 and is 165 wide and 35 high; the text offsets in
    // draw are measured from this origin.
    super(reportConfig, 0.0f, 116.0f, 165.0f, 35.0f);
    // The provider is built once per component for the config's locale, so every duration string
    // follows the report language.
    provider = new ExerciseDataProvider(reportConfig.getLocale());
  }

  /*
   * (non-Javadoc)
   * @see ch.schiller.reporting.component.AbstractReportComponent#draw(ch.schiller.reporting.IGraphicsContext,
   * ch.schiller.reporting.data.ReportData)
   */
  @Override
  public void draw(IGraphicsContext context, ReportData reportData) throws IOException
  {
    // draw a separator line at the top of the duration data
    if (!getConfig().isThermalPrintout()) // no frame and no title for thermal
    {
      context.setLineWidth(0.5F);
      context.setStrokingColor(Color.BLACK);
      context.setLineCapStyle(0);
      context.setLineJoinStyle(0);
      // The rule spans the full width at absY + height, which is the edge opposite the text
      // origin.
      context.moveTo(getAbsX(), getAbsY() + getHeight());
      context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
      context.stroke();
    }

    // The cast requires exercise recording data; any other model throws here, after the separator
    // may already have been stroked.
    IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY());
    context.setLeading(9.6f);
    // labels for the duration data
    context.setFont(IGraphicsContext.EFontType.BOLD, 8);
    // The first row starts 30 above the origin, and each newLine steps by the 9.6 leading, so the
    // five rows land at 30, 20.4, 10.8, 1.2 and -8.4.
    context.newLineAtOffset(0.0f, 30.0f);
    // The 20 passed with each label equals the x offset at which the value column starts below.
    context.showText(I18N.translate(DurationDataHeader.class, "DurationData.Prephase", getLocale()), 20.0f);
    context.newLine();
    context.showText(I18N.translate(DurationDataHeader.class, "DurationData.WarmUp", getLocale()), 20.0f);
    context.newLine();
    context.showText(I18N.translate(DurationDataHeader.class, "DurationData.Exercise", getLocale()), 20.0f);
    context.newLine();
    context.showText(I18N.translate(DurationDataHeader.class, "DurationData.Recovery", getLocale()), 20.0f);
    context.newLine();
    context.showText(I18N.translate(DurationDataHeader.class, "DurationData.Total", getLocale()), 20.0f);
    if (getConfig().isShowAbortReason())
    {
      // Four newLine calls put the abort row 4 × 9.6 = 38.4 below Total; the value block repeats
      // exactly four so both columns stay aligned.
      context.newLine();
      context.newLine();
      context.newLine();
      context.newLine();
      context.showText(I18N.translate(DurationDataHeader.class, "DurationData.Abort", getLocale()), 20.0f);
    }
    context.endText();

    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY());
    context.setLeading(9.6f);
    // duration values
    context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    context.newLineAtOffset(20.0f, 30.0f);
    context.showText(provider.getPrePhaseDurationString(recordingData.getMeasurementMap()));
    context.newLine();
    context.showText(provider.getWarmupDurationString(recordingData.getMeasurementMap()));
    context.newLine();
    context.showText(provider.getWorkDurationString(recordingData.getMeasurementMap()));
    context.newLine();
    context.showText(provider.getRecoveryDurationString(recordingData.getMeasurementMap()));
    context.newLine();
    context.showText(provider.getTotalDurationString(recordingData.getMeasurementMap()));
    if (getConfig().isShowAbortReason())
    {
      context.newLine();
      context.newLine();
      context.newLine();
      context.newLine();
      // The 20-unit start plus the 145 passed here add up to the component's 165 width.
      context.showText(provider.getAbortReason(recordingData.getEventList()), 145.0f);
    }
    context.endText();

  }
}
