/*
 * Writes the ten resting-ECG values into a Sema2 message. Each field label is paired with the
 * ESema2RecgMeasurement constant that names its signal, fallback and resolution. These pairs go to
 * the inherited addMeasurementValue, which works on the measurement set passed to the constructor.
 */
package ch.schiller.recording.recg.sema2;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.recording.sema2.message.formatter.AbstractSema2MeasurementFormatter;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;

public class Sema2RestingEcgMeasurements extends AbstractSema2MeasurementFormatter {

  /**
   * The set is handed straight to the base class; this class keeps no state of its own.
   */
  public Sema2RestingEcgMeasurements(IMeasurementSet measurementSet) {
    super(measurementSet);
  }

  @Override
  public void format(Sema2MessageFormatter formatter) {
    // The calls run in this order, so the fields are passed to the formatter from heart rate down
    // to T axis.
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_HEART_RATE, ESema2RecgMeasurement.HR);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_RR_INTERVAL, ESema2RecgMeasurement.RR);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_PP_INTERVAL, ESema2RecgMeasurement.PP);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_PQ_INTERVAL, ESema2RecgMeasurement.PQ);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_QRS_INTERVAL, ESema2RecgMeasurement.QRS);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_QT_INTERVAL, ESema2RecgMeasurement.QT);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_QTC_INTERVAL, ESema2RecgMeasurement.QTC);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_P_AXIS, ESema2RecgMeasurement.AxisP);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_QRS_AXIS, ESema2RecgMeasurement.AxisQRS);
    addMeasurementValue(formatter, ESema2FieldLabel.RECG_T_AXIS, ESema2RecgMeasurement.AxisT);
  }
}
