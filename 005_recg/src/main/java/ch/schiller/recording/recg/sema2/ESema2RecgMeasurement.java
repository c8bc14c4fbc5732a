/*
 * Maps each resting-ECG value sent in a Sema2 message to the calculated signal it is read from, an
 * optional fallback signal and the resolution the value is expressed in. Formatters read these
 * three through the ISema2Measurement getters.
 */
package ch.schiller.recording.recg.sema2;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.sema2.message.formatter.ISema2Measurement;

public enum ESema2RecgMeasurement implements ISema2Measurement {
  /**
   * HR is the only constant with a fallback signal (ENumericSignal.HR); all others use the
   * two-argument constructor.
   */
  HR(ECalculatedSignal.ETM_HR, ENumericSignal.HR, EResolution.NONE),
  RR(ECalculatedSignal.ETM_RR, EResolution.MILLI),
  PP(ECalculatedSignal.P_DUR, EResolution.MILLI),
  PQ(ECalculatedSignal.PQ, EResolution.MILLI),
  QRS(ECalculatedSignal.QRS, EResolution.MILLI),
  QT(ECalculatedSignal.QT, EResolution.MILLI),
  QTC(ECalculatedSignal.QTC, EResolution.MILLI),
  AxisP(ECalculatedSignal.AXIS_P, EResolution.NONE),
  AxisQRS(ECalculatedSignal.AXIS_QRS, EResolution.NONE),
  AxisT(ECalculatedSignal.AXIS_T, EResolution.NONE);

  private final ISignal signal;
  private final ISignal fallbackSignal;
  private final EResolution resolution;

  /**
   * Leaves the fallback null, so getFallbackSignal returns null for every constant except HR.
   */
  private ESema2RecgMeasurement(final ISignal signal, final EResolution resolution) {
    this(signal, null, resolution);
  }

  private ESema2RecgMeasurement(final ISignal signal, final ISignal fallbackSignal,
      final EResolution resolution) {
    this.signal = signal;
    this.fallbackSignal = fallbackSignal;
    this.resolution = resolution;
  }

  @Override
  public ISignal getSignal() {
    return signal;
  }

  @Override
  public ISignal getFallbackSignal() {
    return fallbackSignal;
  }

  @Override
  public EResolution getResolution() {
    return resolution;
  }
}
