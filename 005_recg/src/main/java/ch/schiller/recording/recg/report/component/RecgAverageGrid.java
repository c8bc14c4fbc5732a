package ch.schiller.recording.recg.report.component;

import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.rhythm10s.AverageGrid;

/**
 * An {@link AverageGrid} drawn with the average marker.
 */
public final class RecgAverageGrid extends AverageGrid {

  /**
   * Constructs the grid.
   * 
   * @param config       {@link ReportConfig}
   * @param averageScale {@link WaveScale} of the average leads
   * @param rhythmScale  {@link WaveScale} of the rhythm leads
   */
  public RecgAverageGrid(ReportConfig config, WaveScale averageScale, WaveScale rhythmScale) {

    // The average marker is fixed here, so only the two scales vary between callers.
    super(config, averageScale, AVERAGE_MARKER, rhythmScale, 0);
  }
}
