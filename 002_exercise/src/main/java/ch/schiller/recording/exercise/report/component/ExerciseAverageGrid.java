/*
 * Specializes the average grid for exercise reports. Curves are marked only at QRS onset and
 * offset. The rhythm configuration built by the superclass is given the time of the last J-point
 * found in the recording's event list.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.component.rhythm10s.AverageGrid;
import ch.schiller.reporting.data.ReportData;

import java.util.function.IntPredicate;

public final class ExerciseAverageGrid extends AverageGrid
{
  /**
   * STMaxAverage uses this same predicate for its lead curves, so both views mark the same points.
   */
  public static final IntPredicate EXERCISE_AVERAGE_MARKER = EMarker.matchAnyOf(EMarker.QRS_ONSET,
      EMarker.QRS_OFFSET);
  private final ExerciseDataProvider provider;

  public ExerciseAverageGrid(ReportConfig reportConfig, WaveScale scale, WaveScale rhythmScale, Integer numberOfGrids)
  {
    super(reportConfig, scale, EXERCISE_AVERAGE_MARKER, rhythmScale, numberOfGrids);
    this.provider = new ExerciseDataProvider(reportConfig.getLocale());
  }

  @Override
  protected RhythmConfig createRhythmConfig(ReportData reportData)
  {
    IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
    RhythmConfig result = super.createRhythmConfig(reportData);
    // The value of the last J-point replaces the J-point time in the config built by the
    // superclass; it goes into the same setter STMaxAverage uses.
    result.setJPointTimeInMs(this.provider.getLastJPoint(recordingData.getEventList()).getValue());
    return result;
  }



}
