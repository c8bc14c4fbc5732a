package ch.schiller.recording.rhythmecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.model.IEventModel;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.WorkflowDataModel;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;

/**
 * One model instance backs the whole rhythm ECG workflow: patient, visit, recording,
 * interpretation, events, workflow data and dirty tracking.
 */
public interface IRhythmEcgModel extends IPatientModel, IVisitModel, IRecordingModel,
    IInterpretationEditorModel, IEventModel, WorkflowDataModel, IDirtySupport {

  /**
   * RhythmEcgDataController.updateDataModel sets this from the signal ids of the recorded rhythm
   * samples.
   */
  public ObjectProperty<ELeadConfiguration> leadconfigProperty();
  /**
   * Set by RhythmEcgDataController.updateDataModel after the controller has stopped. The recording
   * start time is derived from this list's sample count.
   */
  public ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty();

  public BooleanBinding rhythmSampleDataFilteredBinding();

  //EKG-Filter
  public ObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty();
  /**
   * updateDataModel replaces the content with one heart-rate list, but only when heart-rate
   * samples were recorded. Otherwise the earlier content stays.
   */
  public ObservableList<IImmutableSampleList2D> getTrendSampleLists();

  /**
   * This property contains the last heart-rate sample list.
   * It is either updated directly from the acquisition-device, or from the
   * loaded recording.
   */
  public ReadOnlyObjectProperty<IImmutableSampleList2D> hrTrendSampleDataProperty();

  public ObjectProperty<EPowerlineFilter> powerlineFilterProperty();
  public ObjectProperty<EApplicableFilter> displayFilterProperty();
  public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty();
  public ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty();
  public ObjectProperty<EWaveWidgetAmplitude> continuousAmplitudeProperty();
  public ObjectProperty<EWaveWidgetSpeed> continuousSpeedProperty();
  public ObjectProperty<ISignal> rhythmLeadProperty();
  public ReadOnlyBooleanProperty filteringProperty();

  /**
   * This gets updated with the start-time if recording or loading
   * started. Holds always the start time of the current recording,
   * respectively the first measurement.
   */
  public IntegerProperty startTimeProperty();

  /**
   * This gets updated with the recording start time if the user chooses to look at
   * the next page.
   * Views are responsible for updating this property (reading and setting)
   */
  public ObjectProperty<Integer> nextViewStartTimeProperty();

  /**
   * Fill this model with the given {@link RestingRhythmEcgData}
   * @param data
   */
  public void fillModelWithRhythmEcgData(RestingRhythmEcgData data);
  /**
   * Fills the given {@link RestingRhythmEcgData} with the data of this model.
   * @param data
   */
  public RestingRhythmEcgData fillRhythmEcgDataWithModel(RestingRhythmEcgData data);
  /**
   * This clears the recording relevant data of the model.
   */
  public void clearRecordingData();

}
