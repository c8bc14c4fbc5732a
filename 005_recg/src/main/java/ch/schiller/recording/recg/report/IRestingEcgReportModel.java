package ch.schiller.recording.recg.report;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.reporting.component.rhythm10s.IRhythm10sReportModel;

/**
 * Provides a limited interface to exam data which is needed for creating ECG reports. Used by the ECG report
 * implementations.
 *
 */
public interface IRestingEcgReportModel extends IRhythm10sReportModel {

  /**
   * Measurement set shown in the MeasurementHeader of the resting ECG report formats.
   */
  IImmutableMeasurementSet getLatestMeasurementSet();
}
