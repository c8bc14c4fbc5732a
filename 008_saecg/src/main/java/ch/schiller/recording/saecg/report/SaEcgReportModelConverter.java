/*
 * Builds the report model from the UI model by reading the current value of each property once. It
 * passes these values, with the recording from the inherited loadRecording, to the field-wise
 * SaEcgReportModel constructor, so later property replacements do not reach the returned model.
 */
package ch.schiller.recording.saecg.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.recording.AbstractReportModelConverter;
import ch.schiller.recording.saecg.ISaEcgModel;

public final class SaEcgReportModelConverter extends AbstractReportModelConverter<ISaEcgModel, ISaEcgReportModel> {

   @Override
   public ISaEcgReportModel convert(ISaEcgModel uiModel) {

      Recording recording = loadRecording(uiModel);
      ELeadConfiguration leadConfig = uiModel.leadConfigProperty().get();
      ESaMasterlead masterlead = uiModel.masterleadProperty().get();
      ESaPolarity polarity = uiModel.polarityProperty().get();
      IImmutableSampleList2D averageData = uiModel.averageDataProperty().get();
      IImmutableSampleList2D filteredData = uiModel.filteredDataProperty().get();
      IImmutableMeasurementSet measurements = uiModel.measurementsProperty().get();

      // Values are passed through unchanged, so a null property yields a null field in the report
      // model.
      return new SaEcgReportModel(recording, leadConfig, masterlead, polarity, averageData, filteredData, measurements);
   }
}
