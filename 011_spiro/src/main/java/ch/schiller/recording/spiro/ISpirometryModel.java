/*
 * Contract for the state behind a spirometry recording, combining patient, visit, recording,
 * interpretation-editor, workflow and dirty-tracking models. It exposes observable settings
 * (reference display, report type, PEF unit, volume and time scales), per-step trial data for FVC,
 * SVC and MVV in pre and post phases, and bindings for reference and lower-limit values. Callers
 * observe these properties instead of polling them; the methods at the end change trial data or
 * copy the state to and from the file-format SpirometryData.
 */
package ch.schiller.recording.spiro;

import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.workflow.WorkflowDataModel;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.collections.ObservableList;

public interface ISpirometryModel
        extends
        IPatientModel,
        IVisitModel,
        IRecordingModel,
        IInterpretationEditorModel,
        WorkflowDataModel,
        IDirtySupport {

    // events
    ObjectProperty<IEventList> eventsProperty();

    // reference values

    BooleanProperty showReferenceProperty();

    /**
     * Reference and lower-limit values come both as whole measurement sets here and as
     * single-parameter DoubleBindings further down.
     */
    ObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty();

    ObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurementsProperty();

    ObjectProperty<ESpirometryReportType> reportTypeProperty();

    ObjectProperty<EUnit> pefUnitProperty();

    /**
     * Volume and time scales come in two pairs, one for FVC and one shared by SVC and MVV, taking
     * values from ESpirometryVolume and ESpirometryTime.
     */
    ObjectProperty<ESpirometryVolume> fvcVolumeProperty();

    ObjectProperty<ESpirometryTime> fvcTimeProperty();

    ObjectProperty<ESpirometryVolume> svcMvvVolumeProperty();

    ObjectProperty<ESpirometryTime> svcMvvTimeProperty();

    // best indexes
    ReadOnlyIntegerProperty bestPreFvcTrialIndexProperty();

    /**
     * Best-trial indexes are read-only to callers, so only the implementation can change them.
     */
    ReadOnlyIntegerProperty bestPostFvcTrialIndexProperty();

    ReadOnlyIntegerProperty bestPreSvcTrialIndexProperty();

    ReadOnlyIntegerProperty bestPostSvcTrialIndexProperty();

    ReadOnlyIntegerProperty bestPreMvvTrialIndexProperty();

    ReadOnlyIntegerProperty bestPostMvvTrialIndexProperty();

    // measurements

    ObservableList<IImmutableMeasurementSet> getPreFvcMeasurements();

    /**
     * Each step and phase has an observable list of measurement sets and, further down, a list of
     * sample curves, so views can follow additions and removals.
     */
    ObservableList<IImmutableMeasurementSet> getPostFvcMeasurements();

    ObservableList<IImmutableMeasurementSet> getPreSvcMeasurements();

    ObservableList<IImmutableMeasurementSet> getPostSvcMeasurements();

    ObservableList<IImmutableMeasurementSet> getPreMvvMeasurements();

    ObservableList<IImmutableMeasurementSet> getPostMvvMeasurements();

    // trials

    ObservableList<IImmutableSampleList2D> getPreFvcSamples();

    ObservableList<IImmutableSampleList2D> getPostFvcSamples();

    ObservableList<IImmutableSampleList2D> getPreSvcSamples();

    ObservableList<IImmutableSampleList2D> getPostSvcSamples();

    ObservableList<IImmutableSampleList2D> getPreMvvSamples();

    ObservableList<IImmutableSampleList2D> getPostMvvSamples();

    // reference bindings

    DoubleBinding fvcReferenceBinding();

    /**
     * DoubleBinding values recompute when their dependencies change; callers should read them
     * again rather than keep a copied number.
     */
    DoubleBinding fev10ReferenceBinding();

    DoubleBinding pefReferenceBinding();

    DoubleBinding mef75ReferenceBinding();

    DoubleBinding mef50ReferenceBinding();

    DoubleBinding mef25ReferenceBinding();

    DoubleBinding svcReferenceBinding();

    // lower limit bindings

    DoubleBinding fvcLowerLimitBinding();

    DoubleBinding fev10LowerLimitBinding();

    DoubleBinding pefLowerLimitBinding();

    DoubleBinding mef75LowerLimitBinding();

    DoubleBinding mef50LowerLimitBinding();

    DoubleBinding mef25LowerLimitBinding();

    DoubleBinding svcLowerLimitBinding();

    // methods

    void deleteTrial(final ESpirometryStepType stepType,
            final int trialIndex);

    void addOriginSamples(ESpirometryStepType stepType, IImmutableSampleList2D origin);

    void fillModelWithSpirometryData(SpirometryData data);

    /**
     * Writes the model's state into the given destination and returns a SpirometryData, the
     * reverse direction of fillModelWithSpirometryData.
     */
    SpirometryData fillSpirometryDataWithModel(SpirometryData destination);

}
