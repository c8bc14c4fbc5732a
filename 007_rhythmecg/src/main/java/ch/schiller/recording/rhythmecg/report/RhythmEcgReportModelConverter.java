/*
 * Turns the rhythm ECG UI model into the report model by reading its properties once and passing
 * them to RhythmEcgReportModel. If the model's binding says the rhythm samples are already
 * filtered, the filtered list is handed over. Otherwise the raw list is wrapped in
 * LazyFilteredSampleList2D with the recording and the powerline and display filter settings.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.AbstractReportModelConverter;
import ch.schiller.recording.rhythmecg.IRhythmEcgModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class RhythmEcgReportModelConverter extends AbstractReportModelConverter<IRhythmEcgModel, IRhythmEcgReportModel> {

  @Override
  public IRhythmEcgReportModel convert(final IRhythmEcgModel uiModel) {

    final Recording recording = loadRecording(uiModel);
    final ELeadConfiguration leadConfig = uiModel.leadconfigProperty().get();

    // A null hrTrendSampleDataProperty value becomes an empty list; otherwise it becomes a
    // one-element list.
    final List<IImmutableSampleList2D> trendData = uiModel.hrTrendSampleDataProperty().get() == null ? Collections
      .<IImmutableSampleList2D> emptyList() : Arrays.<IImmutableSampleList2D> asList(uiModel.hrTrendSampleDataProperty().get());

    final IEventList eventList = uiModel.latestEventListProperty().get();

    IImmutableSampleList2D rhythmSampleList;
    if (uiModel.rhythmSampleDataFilteredBinding().get()) {
      rhythmSampleList = uiModel.filteredRhythmSampleDataProperty().get();
    }
    else {
      // Wraps the unfiltered samples with the recording and the current powerline and display
      // filter values.
      rhythmSampleList = new LazyFilteredSampleList2D(uiModel.rhythmSampleDataProperty().get(), recording, uiModel.powerlineFilterProperty()
        .get(), uiModel.displayFilterProperty().get());
    }
    return new RhythmEcgReportModel(recording, leadConfig, rhythmSampleList, trendData, eventList);
  }
}
