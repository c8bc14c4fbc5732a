/*
 * Supplies the Sema2 layer with resting-ECG data: the recording types it serves, a formatter over
 * the report's latest measurement set, and the NIBP systolic and diastolic measurements. A null
 * report model is handled everywhere by substituting MeasurementUtils.EMPTY_SET.
 */
package ch.schiller.recording.recg.sema2;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.recg.report.IRestingEcgReportModel;
import ch.schiller.recording.sema2.ISema2MeasurementProvider;
import ch.schiller.recording.sema2.message.formatter.ISema2RecordingMeasurements;

import java.util.EnumSet;
import java.util.Set;

public class Sema2RestingEcgMeasurementProvider
    implements ISema2MeasurementProvider<IRestingEcgReportModel> {

  @Override
  public Set<ERecordingType> getRecordingTypes() {
    // Only RestingECG recordings are served by this provider.
    return EnumSet.of(ERecordingType.RestingECG);
  }

  @Override
  public ISema2RecordingMeasurements getRecordingMeasurements(
      IRestingEcgReportModel restingEcgData) {
    // A null model still yields a formatter, built over the empty set, so callers always get an
    // object back.
    if (restingEcgData == null) {
      return new Sema2RestingEcgMeasurements(MeasurementUtils.EMPTY_SET);
    }

    return new Sema2RestingEcgMeasurements(restingEcgData.getLatestMeasurementSet());
  }

  @Override
  public Measurement getSystolicBP(IRestingEcgReportModel restingEcgData) {
    IImmutableMeasurementSet measurements = MeasurementUtils.EMPTY_SET;
    if (restingEcgData != null) {
      measurements = restingEcgData.getLatestMeasurementSet();
    }
    // With a null model the lookup runs on EMPTY_SET, so the result is whatever that set returns
    // for NIBP_SYS.
    return measurements.get(ENumericSignal.NIBP_SYS);
  }

  @Override
  public Measurement getDiastolicBP(IRestingEcgReportModel restingEcgData) {
    IImmutableMeasurementSet measurements = MeasurementUtils.EMPTY_SET;
    if (restingEcgData != null) {
      measurements = restingEcgData.getLatestMeasurementSet();
    }
    // Same fallback as getSystolicBP, applied to NIBP_DIA.
    return measurements.get(ENumericSignal.NIBP_DIA);
  }

}
