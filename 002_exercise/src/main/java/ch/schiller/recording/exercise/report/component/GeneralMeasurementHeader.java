/*
 * Draws general exercise facts as a bold label column and a plain value column, each written in
 * its own text block. Both blocks start from the same origin with 9.6 leading and issue identical
 * newLine sequences, so each value sits beside its label. Protocol, ErgoDevice and BP device come
 * from the event list, and resting HR and BP from the measurement map. The exercise and total
 * durations are added only when detailed is set. No frame or separator is drawn.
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

public final class GeneralMeasurementHeader extends AbstractReportComponent
{
  private final ExerciseDataProvider provider;
  /**
   * Controls only the two duration rows at the end; the device and resting rows are drawn either
   * way.
   */
  private final boolean detailed;

  public GeneralMeasurementHeader(ReportConfig reportConfig, boolean detailed)
  {
    // The component is fixed at relative x 105, y 150 and is 52 wide and 35 high.
    super(reportConfig, 105.0f, 150.0f, 52.0f, 35.0f);
    this.provider = new ExerciseDataProvider(reportConfig.getLocale());
    this.detailed = detailed;
  }

  /*
   * (non-Javadoc)
   * @see ch.schiller.reporting.component.AbstractReportComponent#draw(ch.schiller.reporting.IGraphicsContext,
   * ch.schiller.reporting.data.ReportData)
   */
  @Override
  public void draw(IGraphicsContext context, ReportData reportData) throws IOException
  {
    IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY());
    context.setLeading(9.6f);
    // text for general measurements
    context.setFont(IGraphicsContext.EFontType.BOLD, 8);
    context.newLineAtOffset(0.0f, 30.0f);
    context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.Protocol", getLocale()), 20.0f);
    context.newLine();
    context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.ErgoDevice", getLocale()),
        20.0f);
    context.newLine();
    context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.BPDevice", getLocale()), 20.0f);
    // The double newLine leaves an empty row between the device rows and the resting rows.
    context.newLine();
    context.newLine();
    context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.RestHR", getLocale()), 20.0f);
    context.newLine();
    context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.RestBP", getLocale()), 20.0f);
    context.newLine();
    context.newLine();
    // The gap after RestBP is emitted regardless of detailed. Counting from 30 in 9.6 steps,
    // RestHR lands at -8.4, and the Exercise and Total rows at -37.2 and -46.8.
    if (this.detailed)
    {
      context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.Exercise", getLocale()), 20.0f);
      context.newLine();
      context.showText(I18N.translate(GeneralMeasurementHeader.class, "GeneralMeasurements.Total", getLocale()), 20.0f);
    }

    context.endText();

    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY());
    context.setLeading(9.6f);
    // text and bpm data
    context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    // Values start 20 to the right, and 32 is passed with each one; 20 + 32 equals the 52 width.
    context.newLineAtOffset(20.0f, 30.0f);
    context.showText(provider.getProtocol(recordingData.getEventList()), 32.0f);
    context.newLine();
    context.showText(provider.getErgoDevice(recordingData.getEventList()), 32.0f);
    context.newLine();
    context.showText(provider.getBPDevice(recordingData.getEventList()), 32.0f);
    context.newLine();
    context.newLine();
    context.showText(provider.getRestingHrString(recordingData.getMeasurementMap()), 32.0f);
    context.newLine();
    context.showText(provider.getRestingBPString(recordingData.getMeasurementMap()), 32.0f);
    context.newLine();
    context.newLine();
    if (this.detailed)
    {
      // These are the same provider calls that DurationDataHeader uses for its Exercise and Total
      // values, so both headers show the same strings.
      context.showText(provider.getWorkDurationString(recordingData.getMeasurementMap()), 32.0f);
      context.newLine();
      context.showText(provider.getTotalDurationString(recordingData.getMeasurementMap()), 32.0f);
    }

    context.endText();

  }
}
