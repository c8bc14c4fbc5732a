/*
 * Sets up an ETM measuring worker with patient and recording values, taken either from the live
 * resting ECG UI model or from loaded resting ECG data, and then writes the results back into one
 * of those. Both constructors turn on automatic interpretation only when the caller asks for it
 * and the license service also reports the ETMInterpretation option. The caller builds the worker,
 * runs the measuring (RecgRecordingTask calls doETMMeasuring), and then calls the matching
 * applyResultToModel overload.
 */
package ch.schiller.recording.recg;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.recg.analyze.worker.MeasureETMWorker;
import ch.schiller.recording.recg.ui.IRestingEcgModel;

/**
 * The worker for doing the ETM analysis after the recording has been stopped.
 */
public class RecgMeasureWorker extends MeasureETMWorker {

  /**
   * C'tor. Creates a new instance.
   * 
   * @param dataModel
   *        the current recording data model. Must not be {@code null}
   * @param rhythmSamples
   *        the rhythm sample data to use as source for the waveform analysis. Must not be {@code null}
   * @param powerlineFilter
   *        the powerline filter used
   * @param useAutomaticInterpretation
   *        {@code true} if and only if automatic interpretation should be used. May be {@code true} depending on
   *        license
   */
  public RecgMeasureWorker(final IRestingEcgModel dataModel, final IImmutableSampleList2D rhythmSamples,
      final EPowerlineFilter powerlineFilter, final boolean useAutomaticInterpretation) {
    // The && short-circuits, so when the caller passes false, the license service is never looked
    // up.
    super(rhythmSamples, powerlineFilter,
        useAutomaticInterpretation && ServiceLookup.lookup(ILicenseService.class).hasOption(EOption.ETMInterpretation));

    setInterpretationAlgorithm(dataModel.interpretationAlgorithmProperty().get());
    setCcaaBypass(dataModel.ccaaBypassProperty().get());
    setCcaaChestPainTime(dataModel.ccaaChestPainTimeProperty().get());
    setDigitalis(dataModel.digitalisProperty().get());
    // The age comes from the birth date, the recording start time and the model's stored age, all
    // handed to the inherited calculateAge.
    setAge(calculateAge(dataModel.dateOfBirthProperty().get(), dataModel.recordingStartTimeProperty().get(),
        dataModel.ageProperty().get()));
    setGender(dataModel.genderProperty().get());
    // Height and weight are set only when the model holds a value, so a missing value is never
    // passed to the setter.
    if (dataModel.recordingHeightProperty().get() != null) {
      setHeight(dataModel.recordingHeightProperty().get());
    }
    if (dataModel.recordingWeightProperty().get() != null) {
      setWeight(dataModel.recordingWeightProperty().get());
    }
  }

  /**
   * Unlike the model-based constructor, this one sets no CCAA bypass, chest pain time or digitalis
   * value.
   */
  public RecgMeasureWorker(final RestingEcgData restingEcgData, final boolean useAutomaticInterpretation) {
    super(restingEcgData.getRhythmSampleList(), restingEcgData.getDisplayedPowerlineFilter(),
        useAutomaticInterpretation && ServiceLookup.lookup(ILicenseService.class).hasOption(EOption.ETMInterpretation));

    final Recording recording = restingEcgData.getRecording();
    // Gender falls back to EGender.Undefined when the recording has no visit or the visit has no
    // patient.
    setGender(recording.getVisit() != null && recording.getVisit().getPatient() != null
        ? recording.getVisit().getPatient().getGender() : EGender.Undefined);
    if (recording.getVisit() != null && recording.getVisit().getPatient() != null) {
      setAge(calculateAge(recording.getVisit().getPatient().getBirthdate(), recording.getStartTime(),
          recording.getAgeAsPeriod()));
    } else {
      // Without a patient there is no birth date, so only the recording's stored age period is
      // passed, with null birth date and start time.
      setAge(calculateAge(null, null, recording.getAgeAsPeriod()));
    }
    if (recording.getHeight() != null) {
      setHeight(recording.getHeight());
    }
    if (recording.getWeight() != null) {
      setWeight(recording.getWeight());
    }
    setInterpretationAlgorithm(recording.getInterpretationAlgorithm());

  }

  public void applyResultToModel(final RestingEcgData restingEcgData) {
    // Merges rather than replaces: the latest set is copied writable, and the new measurements
    // overwrite any equal keys. For example, existing {A, B} plus measured {B, C} gives A, the new
    // B, and C. A read-only copy of the result is stored.
    final IMutableMeasurementSet currentMeasurements = restingEcgData.getLatestMeasurementSet().cloneWritable();
    currentMeasurements.putAll(getMeasuredMeasurements());
    restingEcgData.setMeasurementMap(currentMeasurements.cloneReadOnly());
    restingEcgData.setAverageSampleList(getMeasuredSampleData());
    if (getInterpretation() != null) {
      restingEcgData.getRecording().addInterpretation(getInterpretation());
    }
  }

  /**
   * Does the same merge as the overload above, on the UI model's properties. RecgRecordingTask
   * calls it inside a runAndWait block.
   */
  public void applyResultToModel(final IRestingEcgModel dataModel) {
    final IMutableMeasurementSet currentMeasurements =
        dataModel.measurementsProperty().get().cloneWritable();
    currentMeasurements.putAll(getMeasuredMeasurements());
    dataModel.measurementsProperty().set(currentMeasurements.cloneReadOnly());
    dataModel.averageSampleDataProperty().set(getMeasuredSampleData());
    if (getInterpretation() != null) {
      dataModel.addInterpretation(getInterpretation());
    }
  }
}
