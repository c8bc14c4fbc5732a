/*
 * Declares the master model of a rescue recording by combining the patient, visit, recording,
 * event, workflow and dirty-tracking contracts. It adds JavaFX properties for display settings,
 * compression thresholds, trend and waveform data, and chest compression statistics. Writable
 * properties hold settings that callers may change. Read-only properties and bindings expose
 * values that callers can observe but not set through this interface. Data enters from the rescue
 * file format through fillModelWithRescueData and is written back through fillRescueDataWithModel.
 */
package ch.schiller.recording.rescue.ui;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.model.IEventModel;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.recording.rescue.analyze.CCIntervention;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.settings.EImpedanceAmplitude;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.Duration;
import java.time.ZonedDateTime;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;

/**
 * The master model of the rescue recording, which aggregates all
 * sub models.
 */
public interface IRescueModel extends IPatientModel, IVisitModel, IRecordingModel, IEventModel,
        WorkflowDataModel, IDirtySupport {

    ObjectProperty<ELeadConfiguration> leadConfigProperty();

    ObjectProperty<EPowerlineFilter> powerlineFilterProperty();

    ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty();

    ObjectProperty<EImpedanceAmplitude> impedanceAmplitudeProperty();

    /**
     * Lower and higher thresholds for the compression rate are separate properties, and nothing
     * declared here keeps the lower value below the higher one.
     */
    IntegerProperty lowerCcRateThresholdProperty();

    IntegerProperty higherCcRateThresholdProperty();

    /**
     * Compression depth follows the same pairing and declares no ordering check either.
     */
    IntegerProperty lowerDepthThresholdProperty();

    IntegerProperty higherDepthThresholdProperty();

    ObjectProperty<EWaveWidgetSpeed> speedProperty();

    // defibrillator trend properties
    ObservableList<IImmutableSampleList2D> getTrendDataLists();

    /**
     * This is returned as an ObservableList, so listeners see signals being added or removed.
     */
    ObservableList<ISignal> getTrendSignals();

    ObjectProperty<ISignal> rhythmLeadProperty();

    ReadOnlyObjectProperty<CCIntervention> ccInterventionProperty();

    /**
     * As a binding, its value follows its dependencies and cannot be set directly.
     */
    BooleanBinding rhythmSampleDataFilteredBinding();

    /**
     * Filtered and unfiltered rhythm samples are held in separate read-only properties.
     */
    ReadOnlyObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty();

    ReadOnlyObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty();

    ReadOnlyObjectProperty<IImmutableSampleList2D> defiSampleDataProperty();

    ReadOnlyObjectProperty<IImmutableSampleList2D> impedanceSampleDataProperty();

    ObjectProperty<EApplicableFilter> displayFilterProperty();

    ReadOnlyBooleanProperty filteringProperty();

    // chest compression properties
    ReadOnlyObjectProperty<Duration> compressionDurationProperty();

    /**
     * Each compression phase duration is a read-only property of java.time.Duration, so callers
     * get exact time spans rather than raw numbers.
     */
    ReadOnlyObjectProperty<Duration> noCompressionDurationProperty();

    ReadOnlyObjectProperty<Duration> adequateCompressionDurationProperty();

    ReadOnlyObjectProperty<Duration> inaccurateCompressionDurationProperty();

    ReadOnlyObjectProperty<Duration> badCompressionDurationProperty();

    ReadOnlyObjectProperty<Duration> analysisDurationProperty();

    ReadOnlyObjectProperty<Duration> resuscitationDurationProperty();

    ReadOnlyObjectProperty<Duration> electrodeDisconnectedDurationProperty();

    /**
     * ZonedDateTime keeps the time zone together with the start time.
     */
    ReadOnlyObjectProperty<ZonedDateTime> aedStartTimeProperty();

    /**
     * Counts are read-only integer properties, so callers of this interface can only read or
     * observe them.
     */
    ReadOnlyIntegerProperty shockAdvisedCountProperty();

    ReadOnlyIntegerProperty shockDeliveredCountProperty();

    ReadOnlyIntegerProperty interruptedAnalysisCountProperty();

    /**
     * These factors are plain doubles, and this interface fixes no range or unit for them.
     */
    ReadOnlyDoubleProperty compressionFactorProperty();

    ReadOnlyDoubleProperty noCompressionFactorProperty();

    ReadOnlyDoubleProperty analysisFactorProperty();

    ReadOnlyDoubleProperty electrodeDisconnectedFactorProperty();

    /**
     * Compression depth and rate are whole numbers here, while the thresholds above are writable
     * integer properties.
     */
    ReadOnlyIntegerProperty compressionDepthProperty();

    ReadOnlyIntegerProperty compressionRateProperty();


    /**
     * Fills the model properties with the data from the Rescue data
     * file format.
     *
     * @param rescueData The data to copy to the model properties.
     */
    void fillModelWithRescueData(RescueData rescueData);


    /**
     * Fills the RescueData structure with the model data.
     *
     * @param rescueData The Rescue data where new data will be added.
     * @return The filled Rescue data.
     */
    RescueData fillRescueDataWithModel(RescueData rescueData);
}
