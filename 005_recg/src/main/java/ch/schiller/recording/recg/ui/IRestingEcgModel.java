/*
 * Defines the state behind the resting ECG screens. It combines the patient, visit, recording,
 * interpretation editor, workflow data and dirty-tracking contracts with observable properties for
 * sample data, measurements, filters, display scale and chest-pain assessment inputs. Two methods
 * move data between the model and a RestingEcgData, and one clears the recording data. Its types
 * match what the panes consume: measurementsProperty holds the same set type that
 * MeasurementInfoPane binds to.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.Duration;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;

public interface IRestingEcgModel extends IPatientModel, IVisitModel, IRecordingModel, IInterpretationEditorModel, WorkflowDataModel, IDirtySupport
{
    /**
     * Same Boolean meaning as the bypass/stenting row in CCAAInfoPane, and a matching constant,
     * CCAABypass, exists in EReinterpretationReason.
     */
    BooleanProperty ccaaBypassProperty();

    /**
     * Holds values of EReinterpretationReason, which include the CCAAChestPainTime and CCAABypass
     * constants next to the demographic ones.
     */
    ObservableList<EReinterpretationReason> getReinterpretationReasons();

    BooleanExpression isReinterpretationRecommended();

    BooleanProperty ccaaEnabledProperty();

    BooleanProperty etmSportEnabledProperty();

    BooleanProperty etmSport2017EnabledProperty();

    /**
     * Uses the same Duration type that CCAAInfoPane displays in hours and tenths.
     */
    ObjectProperty<Duration> ccaaChestPainTimeProperty();

    ObjectProperty<ELeadConfiguration> leadconfigProperty();

    ObjectProperty<IImmutableSampleList2D> averageSampleDataProperty();

    /**
     * A second sample property of the same type as averageSampleDataProperty, so callers can hold
     * both values at once.
     */
    ObjectProperty<IImmutableSampleList2D> originalAverageSampleDataProperty();

    ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty();

    BooleanBinding rhythmSampleDataFilteredBinding();

    ObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty();

    ReadOnlyBooleanProperty filteringProperty();

    ObjectProperty<IImmutableMeasurementSet> measurementsProperty();

    /**
     * Has the same type as measurementsProperty, so either value can be assigned to a pane's
     * measurementsProperty.
     */
    ObjectProperty<IImmutableMeasurementSet> originalMeasurementsProperty();

    ObjectProperty<Integer> systolicBpProperty();

    ObjectProperty<Integer> diastolicBpProperty();

    ObjectProperty<EPowerlineFilter> powerlineFilterProperty();

    ObjectProperty<EApplicableFilter> displayFilterProperty();

    ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty();

    ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty();

    ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty();

    ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty();

    ObjectProperty<ISignal> rhythmLead1Property();

    ObjectProperty<ISignal> rhythmLead2Property();

    /**
     * Takes a RestingEcgData and returns nothing; its counterpart below takes one and returns a
     * RestingEcgData.
     */
    void fillModelWithRestingEcgData(RestingEcgData restingEcgData);

    RestingEcgData fillRestingEcgDataWithModel(RestingEcgData restingEcgData);

    void clearRecordingData();
}
