/*
 * Declares the observable model behind an exercise ECG recording. It combines the patient, visit,
 * recording, interpretation, event, workflow and dirty-state contracts with exercise-specific
 * state. Raw rhythm samples, filter choices and measurements are writable properties, while
 * filtered rhythm data, trend series and reference selections are exposed as read-only properties
 * or bindings. Display settings such as amplitudes, speeds, chart scales and the selected leads
 * are also properties that views can bind to. Data moves in and out through the two fill methods,
 * which pair this model with an ExerciseEcgData object.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.wavewidget.timeline.ColorSection;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.recording.exercise.analyze.summarychart.EExerciseSummaryChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
import ch.schiller.recording.model.IEventModel;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.util.Map;
import java.util.SortedMap;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.util.Pair;

/**
 * Declares accessors only, and extends seven other model interfaces, so an implementation must
 * satisfy all of them as well.
 */
public interface IExerciseEcgModel
    extends IPatientModel, IVisitModel, IRecordingModel, IInterpretationEditorModel, IEventModel, WorkflowDataModel,
    IDirtySupport
{
    ObjectProperty<ELeadConfiguration> leadconfigProperty();

    ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty();

    /**
     * Binding that will be true if the property rhythmSampleData was already filtered with the current filters.
     */
    BooleanBinding rhythmSampleDataFilteredBinding();

    /**
     * Read-only, so callers set rhythmSampleData and the filters and read this counterpart without
     * being able to overwrite it.
     */
    ReadOnlyObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty();

    ObjectProperty<EPowerlineFilter> powerlineFilterProperty();

    ObjectProperty<EApplicableFilter> displayFilterProperty();

    /**
     * Exposed read-only, so only the implementation can change this flag.
     */
    ReadOnlyBooleanProperty filteringProperty();

    ObjectProperty<IImmutableMeasurementSet> measurementsProperty();

    ObjectBinding<IImmutableSampleList2D> amplitudeTrendDataBinding();

    ObjectBinding<IImmutableSampleList2D> slopeTrendDataBinding();

    ObjectBinding<IImmutableSampleList2D> hrTrendDataBinding();

    ObjectBinding<IImmutableSampleList2D> loadTrendDataBinding();

    ObjectBinding<IImmutableSampleList2D> metsTrendDataBinding();

    /**
     * A SortedMap iterates in ascending key order; the step printer keys such maps by step start
     * time in milliseconds.
     */
    ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty();

    ObjectProperty<Map<EExerciseReferenceType, ExerciseReference>> referencesProperty();

    ObjectBinding<ExerciseReference> preStressReferenceBinding();

    ObjectBinding<Pair<Integer, ExerciseReference>> stMaxReferenceBinding();

    ObjectProperty<EExerciseType> exerciseTypeProperty();

    ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty();

    ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty();

    ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty();

    ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty();
    
    ObjectProperty<ESTTrendChartScale> stTrendChartScaleProperty();
    
    ObjectProperty<EExerciseSummaryChartScale> summaryChartScaleProperty();

    IntegerProperty startTimeProperty();

    /**
     * Unlike startTimeProperty, the next view start time is a plain getter and setter pair holding
     * a boxed Integer, so it can be null and is not observable.
     */
    void setNextViewStartTime(Integer nextViewStartTime);

    Integer getNextViewStartTime();

    ObjectProperty<ISignal> rhythmLead1Property();

    ObjectProperty<ISignal> rhythmLead2Property();

    ObjectProperty<ISignal> exerciseDefaultLeadProperty();

    ObjectProperty<EWaveWidgetAmplitude> continuousAmplitudeProperty();

    ObjectProperty<EWaveWidgetSpeed> continuousSpeedProperty();

    ObjectProperty<EHRxBPUnit> hrXbpUnitProperty();

    ObjectProperty<EJPoint> jPointProperty();

    ObservableList<IImmutableSampleList2D> getTrendSampleLists();

    BooleanProperty compactAverageViewProperty();

    IntegerProperty averageViewStartStepIndexProperty();

    ObservableList<EJPoint> getJPoints();

    ObservableList<ExerciseStepModel> getStepModels();

    ExerciseStepModel getStepModel();

    ObservableList<ColorSection> getTimelineColors();

    /**
     * The fill methods are the model's import and export path; the export variant takes a target
     * object and returns an ExerciseEcgData, like the fillPatientDataWithModel-style calls the
     * step printer uses with fresh objects.
     */
    void fillModelWithExerciseEcgData(ExerciseEcgData exerciseEcgData);

    ExerciseEcgData fillExerciseEcgDataWithModel(ExerciseEcgData exerciseEcgData);

    /**
     * Takes no argument and returns nothing, so it acts only on the model's own state.
     */
    void clearRecordingData();
}
