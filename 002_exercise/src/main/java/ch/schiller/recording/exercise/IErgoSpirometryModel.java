/*
 * Defines the contract for an ergo-spirometry recording model, combining the patient, visit,
 * recording, interpretation, event, workflow and dirty-tracking model interfaces with
 * exercise-specific observable state. Callers read and write JavaFX properties for lead
 * configuration, rhythm data and filters, measurements, steps, references, exercise type, zoom
 * levels, the HR×BP unit and the J point. Trend curves and the pre-stress and ST-max references
 * are exposed as bindings, which are derived rather than set. Two methods move data between an
 * ErgoSpirometryData object and the model.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.ErgoSpirometryData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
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

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.util.Pair;

public interface IErgoSpirometryModel extends IPatientModel, IVisitModel, IRecordingModel, IInterpretationEditorModel, IEventModel, WorkflowDataModel, IDirtySupport {

    ObjectProperty<ELeadConfiguration> leadconfigProperty();
    ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty();
    /**
     * Read-only, unlike the raw rhythm property above, so callers supply raw samples and only
     * observe the filtered result.
     */
    ReadOnlyObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty();
    ObjectProperty<EPowerlineFilter> powerlineFilterProperty();
    ObjectProperty<EApplicableFilter> displayFilterProperty();
    ReadOnlyBooleanProperty filteringProperty();

    ObjectProperty<IImmutableMeasurementSet> measurementsProperty();

    /**
     * Trend series exposed as bindings rather than properties, so callers can observe them but not
     * set them.
     */
    ObjectBinding<IImmutableSampleList2D> amplitudeTrendDataBinding();
    ObjectBinding<IImmutableSampleList2D> slopeTrendDataBinding();
    ObjectBinding<IImmutableSampleList2D> hrTrendDataBinding();
    ObjectBinding<IImmutableSampleList2D> loadTrendDataBinding();
    ObjectBinding<IImmutableSampleList2D> metsTrendDataBinding();


    /**
     * Same map type that ExerciseStepModel and ExerciseVesUpdater work on: sorted, with integer
     * keys.
     */
    ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty();

    ObjectProperty<Map<EExerciseReferenceType, ExerciseReference>> referencesProperty();
    ObjectBinding<ExerciseReference> preStressReferenceBinding();
    /**
     * Integer and reference pair in the form that ExerciseStepModel's stMaxReferenceProperty
     * accepts.
     */
    ObjectBinding<Pair<Integer, ExerciseReference>> stMaxReferenceBinding();

    ObjectProperty<EExerciseType> exerciseTypeProperty();

    // rhythm graph zoom level
    ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty();
    ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty();

    // step data average sample graph zoom level
    ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty();
    ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty();

    // continuous event sample data graph zoom level
    ObjectProperty<EWaveWidgetAmplitude> continuousAmplitudeProperty();
    ObjectProperty<EWaveWidgetSpeed> continuousSpeedProperty();

    ObjectProperty<EHRxBPUnit> hrXbpUnitProperty();
    ObjectProperty<EJPoint> jPointProperty();

    /**
     * Observable list of EJPoint values, separate from the single value held by jPointProperty.
     */
    ObservableList<EJPoint> getJPoints();

    void fillModelWithErgoSpirometryData(ErgoSpirometryData spiroEcgData);

    /**
     * Takes and returns an ErgoSpirometryData, so callers should use the returned object rather
     * than assume the argument was filled.
     */
    ErgoSpirometryData fillErgoSpirometryDataWithModel(ErgoSpirometryData data);

    void clearRecordingData();

}
