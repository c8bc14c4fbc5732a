/*
 * Runs the ETM analysis again on a recording that already exists. It feeds in the stored rhythm
 * samples, the original average samples and the current measurements, plus the same patient values
 * as RecgMeasureWorker. Its results replace the average data and measurements in either model
 * type.
 */
package ch.schiller.recording.recg;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.recg.analyze.worker.RemeasureETMWorker;
import ch.schiller.recording.recg.ui.IRestingEcgModel;

public final class RecgRemeasureWorker extends RemeasureETMWorker {

  public RecgRemeasureWorker(final IRestingEcgModel dataModel, final boolean useAutomaticInterpretation) {
    // Passes the original average samples rather than the current ones, so earlier remeasures do
    // not feed into this run. The license check works as in RecgMeasureWorker.
    super(dataModel.rhythmSampleDataProperty().get(),
        dataModel.powerlineFilterProperty().get(), dataModel.originalAverageSampleDataProperty().get(),
        dataModel.measurementsProperty().get(), useAutomaticInterpretation
            && ServiceLookup.lookup(ILicenseService.class).hasOption(EOption.ETMInterpretation));
    setInterpretationAlgorithm(dataModel.interpretationAlgorithmProperty().get());
    setCcaaBypass(dataModel.ccaaBypassProperty().get());
    setCcaaChestPainTime(dataModel.ccaaChestPainTimeProperty().get());
    setAge(calculateAge(dataModel.dateOfBirthProperty().get(), dataModel.recordingStartTimeProperty().get(),
        dataModel.ageProperty().get()));
    // The digitalis flag is not set here, unlike the model-based RecgMeasureWorker constructor.
    setGender(dataModel.genderProperty().get());
    if (dataModel.recordingHeightProperty().get() != null) {
      setHeight(dataModel.recordingHeightProperty().get());
    }
    if (dataModel.recordingWeightProperty().get() != null) {
      setWeight(dataModel.recordingWeightProperty().get());
    }
  }
  
  /**
   * Replaces the measurement map outright instead of merging it, as RecgMeasureWorker does, and
   * adds no interpretation.
   */
  public void applyResultToModel(final RestingEcgData model) {
    model.setAverageSampleList(getRemeasuredSampleData());
    model.setMeasurementMap(getRemeasuredMeasurements());
  }

  /**
   * Same replacement on the UI model's properties; the interpretation is left for the caller to
   * read from the worker.
   */
  public void applyResultToModel(final IRestingEcgModel model) {
    model.averageSampleDataProperty().set(getRemeasuredSampleData());
    model.measurementsProperty().set(getRemeasuredMeasurements());
  }
}
