/*
 * Draws a step-average panel for one ExerciseReference. The base drawing runs first, then a header
 * of step values, then the averaged beat of every lead in two columns with ST values beside each.
 * A reference time is derived from the last J-point event and used to pick the step whose type
 * colours the header; the colour band is skipped on thermal printouts. Load, HR and METs come from
 * the reference's measurement map, and the curves from its average sample list.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

public class STMaxAverage extends AbstractStepAverage
{

  /**
   * Set from the constructor's start argument; it supplies both the measurement values and the
   * averaged samples.
   */
  private final ExerciseReference exerciseReference;
  private final ExerciseDataProvider provider;
  private final StepDataProvider stepProvider;

  public STMaxAverage(ReportConfig reportConfig,
      float relX, float relY,
      ExerciseReference start,
      StepAverageConfig config)
  {
    super(reportConfig, config, relX, relY);
    this.exerciseReference = start;
    this.provider = new ExerciseDataProvider(reportConfig.getLocale());
    // ExerciseDataProvider supplies the last J-point, and StepDataProvider resolves times, steps,
    // colours and formatted step values; both use the report locale.
    this.stepProvider = new StepDataProvider(reportConfig.getLocale());
  }

  @Override
  public void draw(IGraphicsContext context, ReportData reportData) throws IOException
  {
    // The base drawing comes first, so the header and curves painted afterwards lie on top of it.
    super.draw(context, reportData);
    drawStepMeasurements(context, reportData);

    drawStepAverageCurves(context, reportData);
  }

  private void drawStepMeasurements(IGraphicsContext context, ReportData reportData)
      throws IOException
  {
    IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

    // The last J-point is turned into a reference type, and that type into a time in milliseconds.
    // The time serves both to find the step and as the +time text.
    Integer time = this.stepProvider.getReferenceTime(recordingData.getEventList(),
        EExerciseReferenceType.fromJPoint(provider.getLastJPoint(recordingData.getEventList())));
    // find the associated step
    int stepIdx = this.stepProvider.findStepIndexForTime(recordingData.getStepMap(), time);

    if (!getConfig().isThermalPrintout()) // no frame and no title for thermal
    {
      // draw header for the value block, step colored
      context.setNonstrokingColor(this.stepProvider.getStepColor(this.stepProvider.getStepType(recordingData.getEventList(),
          stepIdx)));
      // Fills a full-width band from 166 to 183 above the origin, behind the title row, whose
      // baseline sits at 165 + 14 = 179.
      context.moveTo(getAbsX(), getAbsY() + 166.0f);
      context.lineTo(getAbsX() + getWidth(), getAbsY() + 166.0f);
      context.lineTo(getAbsX() + getWidth(), getAbsY() + 166.0f + 17);
      context.lineTo(getAbsX(), getAbsY() + 166.0f + 17);
      context.fill();
    }

    context.beginText();

    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY() + 165.0f);
    context.setLeading(9.6f);
    // title
    context.setFont(IGraphicsContext.EFontType.BOLD, 9);
    context.newLineAtOffset(5.0f, 14.0f);
    context.showText(this.stepAverageConfig.getTitle().get());
    // measurement values
    context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    context.newLine();
    // The left column shows a fixed "--:--" phase with its unit, then load and heart rate from the
    // reference's measurement map.
    context.showText(
        "--:-- " + I18N.translate(STMaxAverage.class, "StepMeasurements.Phase.Unit", getLocale()));
    context.newLine();
    context.showText(this.stepProvider.getLoadWattAsString(exerciseReference.getMeasurementMap())
        + " " + I18N.translate(STMaxAverage.class, "StepMeasurements.Load.Unit", getLocale()));
    context.newLine();
    context.showText(this.stepProvider.getHeartRateAsString(exerciseReference.getMeasurementMap())
        + " " + I18N.translate(STMaxAverage.class, "StepMeasurements.HR.Unit", getLocale()));
    context.endText();

    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY() + 165.0f);
    context.setLeading(9.6f);
    context.setFont(IGraphicsContext.EFontType.BOLD, 9);
    // The second block starts 25 further right at the same height and leading. Its first newLine
    // skips the title row, so +time aligns with the phase row and METs with the load row.
    context.newLineAtOffset(25.0f, 14.0f);
    // measurement values
    context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    context.newLine();
    // The millisecond time is turned into a Duration for formatting and given a leading plus sign.
    context.showText("+"
        + ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(time))
        + " " + I18N.translate(STMaxAverage.class, "StepMeasurements.Time.Unit", getLocale()));
    context.newLine();
    context.showText(
        this.stepProvider.getStepLoadMetsAsString(exerciseReference.getMeasurementMap()) + " "
            + I18N.translate(STMaxAverage.class, "StepMeasurements.METs", getLocale()));

    context.endText();
  }

  private void drawStepAverageCurves(IGraphicsContext context, ReportData reportData)
      throws IOException
  {
    IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

    // Splits the recording's lead configuration into two columns, following the report's lead
    // order.
    LeadSetLayout layout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData()
        .getLeadConfiguration(),
        reportData.getReportConfig().getLeadOrder(),
        2);

    List<ISignal> signalsCol1 = layout.getSignalsForColumn(0);
    List<ISignal> signalsCol2 = layout.getSignalsForColumn(1);
    // Each first-column lead gets an equal share of the height minus 10, and the second column
    // reuses it so rows pair by index. For example, a height of 165 with 6 leads gives a share of
    // 155 / 6 ≈ 25.8.
    float leadSectionHeight = (getHeight()-10.0f) / signalsCol1.size();

    IImmutableMeasurementSet measurementMap = exerciseReference.getMeasurementMap();
    IImmutableSampleList2D avgEcgs = exerciseReference.getAverageSampleList();
    // One limit is taken from the whole sample list and passed for every lead, so all curves share
    // a single vertical range.
    Limit avgLimit = getLimit(avgEcgs);

    RhythmConfig rhythmConfig = new RhythmConfig(this.stepAverageConfig.getScale(), 4);
    // The rhythm config carries the step scale and the last J-point time, and is shared by all
    // leads in both columns.
    rhythmConfig.setJPointTimeInMs(this.provider.getLastJPoint(recordingData.getEventList()).getValue());

    // draw signals for first column
    for (int leadIdx = 0; leadIdx < signalsCol1.size(); leadIdx++)
    {
      // A lead's centre line is height - 5 - (idx × share + share / 2); with a height of 165 and a
      // share of 25, lead 0 centres at 147.5 and lead 1 at 122.5.
      drawLeadWithLabelAndMarkers(
          context,
          ExerciseAverageGrid.EXERCISE_AVERAGE_MARKER,
          avgEcgs.getSampleList(signalsCol1.get(leadIdx)),
          avgLimit.getLower(),
          avgLimit.getUpper(),
          0.0f,
          getHeight()-5.0f - (leadIdx * leadSectionHeight + leadSectionHeight / 2.0f),
          rhythmConfig);

      // ST values are placed 24 right of the column start and 8 above the lead's centre line,
      // measured at the last J-point.
      drawSTValues(context, 24.0f, getHeight()-5.0f - (leadIdx * leadSectionHeight + leadSectionHeight / 2.0f) +8.0f,
          this.provider.getLastJPoint(recordingData.getEventList()),
          signalsCol1.get(leadIdx), measurementMap);
    }
    // draw signals for 2nd  column
    for (int leadIdx = 0; leadIdx < signalsCol2.size(); leadIdx++)
    {
      // The second column reuses the first column's vertical positions, shifted right by half the
      // width.
      drawLeadWithLabelAndMarkers(
          context,
          ExerciseAverageGrid.EXERCISE_AVERAGE_MARKER,
          avgEcgs.getSampleList(signalsCol2.get(leadIdx)),
          avgLimit.getLower(),
          avgLimit.getUpper(),
          getWidth()/2.0f,
          getHeight()-5.0f - (leadIdx * leadSectionHeight + leadSectionHeight / 2.0f),
          rhythmConfig);
      // The ST values keep the same 24 and 8 offsets, measured from the second column's start.
      drawSTValues(context, getWidth()/2.0f + 24.0f, getHeight()-5.0f - (leadIdx * leadSectionHeight + leadSectionHeight / 2.0f) +8.0f,
          this.provider.getLastJPoint(recordingData.getEventList()),
          signalsCol2.get(leadIdx), measurementMap);
    }
  }

}
