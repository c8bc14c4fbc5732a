/*
 * Turns placeholder text blocks in resting ECG interpretation texts into display strings. getValue
 * maps the block id to an ERestingEcgPlaceholder and hands unknown ids to the patient/visit
 * placeholder support. For a known id it reads the matching calculated signal from the model's
 * current measurement set and formats it at a fixed resolution. The seconds flag and the date,
 * time, height and weight settings are only passed on to the base class.
 */
package ch.schiller.recording.recg.interpretation;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.recording.PatientVisitRecordingPlaceholderSupport;
import ch.schiller.recording.recg.ui.IRestingEcgModel;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Provides access to resting ECG specific data for interpretation texts.
 *
 */
public final class RestingEcgPlaceholderSupport extends PatientVisitRecordingPlaceholderSupport<IRestingEcgModel> {

  /**
   * All arguments go straight to the superclass, which uses them for the generic patient and visit
   * placeholders.
   */
  public RestingEcgPlaceholderSupport(boolean displaySeconds, ReadOnlyObjectProperty<EDateFormat> dateFormatSetting, ReadOnlyObjectProperty<ETimeFormat> timeFormatSetting, ReadOnlyObjectProperty<EHeight> heightSetting, ReadOnlyObjectProperty<EWeight> weightSetting) {
    super(displaySeconds, dateFormatSetting, timeFormatSetting, heightSetting, weightSetting);
  }
  
  @Override
  protected String getValue(IRestingEcgModel recordingData, PlaceholderTextBlock placeholderTextBlock) {
    // A null result from fromId means the id is not a resting ECG placeholder, so the superclass
    // resolves it as a generic placeholder instead.
    ERestingEcgPlaceholder placeholder = ERestingEcgPlaceholder.fromId(placeholderTextBlock.getId());
    if (placeholder == null) {
      return super.getValue(recordingData, placeholderTextBlock);
    }
    
    // The property is read on each call, so every value reflects the measurement set that is
    // current when the text is rendered.
    IImmutableMeasurementSet measurements = recordingData.measurementsProperty().get();

    // The resolution is chosen per placeholder. HeartRate, the P, QRS and T axes and RomhiltScore
    // use EResolution.NONE. The intervals, durations and the Sokolow-Lyon, Cornell and Lewis
    // values use EResolution.MILLI.
    switch (placeholder) {
      case HeartRate:
        return this.getDisplayString(measurements.get(ECalculatedSignal.ETM_HR), EResolution.NONE);
      case PAxis:
        return this.getDisplayString(measurements.get(ECalculatedSignal.AXIS_P), EResolution.NONE);
      case PDuration:
        return this.getDisplayString(measurements.get(ECalculatedSignal.P_DUR), EResolution.MILLI);
      case PQInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.PQ), EResolution.MILLI);
      case QRSAxis:
        return this.getDisplayString(measurements.get(ECalculatedSignal.AXIS_QRS), EResolution.NONE);
      case QRSInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.QRS), EResolution.MILLI);
      case QTInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.QT), EResolution.MILLI);
      case QTcBazettInterval:
        // QTcBazettInterval is backed by the plain QTC signal rather than a signal named after
        // Bazett.
        return this.getDisplayString(measurements.get(ECalculatedSignal.QTC), EResolution.MILLI);
      case QTcFraminghamInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.QTC_FRAMINGHAM), EResolution.MILLI);
      case QTcFredericiaInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.QTC_FRIDERICIA), EResolution.MILLI);
      case QTcHodgesInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.QTC_HODGES), EResolution.MILLI);
      case RRInterval:
        return this.getDisplayString(measurements.get(ECalculatedSignal.ETM_RR), EResolution.MILLI);
      case TAxis:
        return this.getDisplayString(measurements.get(ECalculatedSignal.AXIS_T), EResolution.NONE);
      case SokolowLyonIdx:
        return this.getDisplayString(measurements.get(ECalculatedSignal.SOKOLOW_LYON_IDX), EResolution.MILLI);
      case CornellVoltage:
        return this.getDisplayString(measurements.get(ECalculatedSignal.CORNELL_VOLTAGE), EResolution.MILLI);
      case LewisIdx:
        return this.getDisplayString(measurements.get(ECalculatedSignal.LEWIS_IDX), EResolution.MILLI);
      case RomhiltScore:
        return this.getDisplayString(measurements.get(ECalculatedSignal.ROMHILT_SCORE), EResolution.NONE);

      // There are 17 constants and 17 cases, so this branch is reached only if a constant is added
      // to the enum without a matching case here.
      default:
        throw new IllegalStateException("Placeholder [" + placeholder + "] is not handled");
    }
  }
}
