/*
 * Holds the observable state shown for one exercise-test step: ten display strings, the step label
 * and position, a background colour, average and rhythm waveforms, measurements and zoom levels.
 * fillModelWithStepData pulls the displayed values from a step map and event list through
 * StepDataProvider, and reset clears most of them. The fillPreTestData, fillMaxLoadData,
 * fillFirstRecovery and fillLastRecovery variants reuse it, then relabel the result as a fixed
 * slot out of five. The constructor wires derived bindings: the ST-max flag, step names and noData
 * follow the stored properties, and filtered rhythm data follows the raw rhythm data and filter
 * settings.
 */
package ch.schiller.recording.exercise;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.converter.AwtToFxColorConverter;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.model.FilteredRhythmProperty;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class ExerciseStepModel {

    /**
     * Turns the step map and event list into the display strings, colour, step name and map keys
     * this model uses; the model keeps only the results.
     */
    private final StepDataProvider provider;

    // left side data box
    private final StringProperty phaseTime;
    /**
     * Each of these ten text fields is null after reset and set by fillModelWithStepData; the
     * noData binding is true only while all of them are empty.
     */
    private final StringProperty load;
    private final StringProperty hr;
    private final StringProperty spo2;
    private final StringProperty borg;
    private final StringProperty stepTime;
    private final StringProperty mets;
    private final StringProperty bp;
    private final StringProperty lactate;
    private final StringProperty ves;

    // step name & level
    private final StringProperty stepNameWithIndex;
    private final StringProperty stepName;
    /**
     * Stored one-based for display (1 = first step) and 0 after reset; every lookup subtracts 1 to
     * get the zero-based position the provider expects.
     */
    private final IntegerProperty stepIndex;
    /**
     * Number of entries in the step map after a normal fill, or the fixed 5 set by the slot fill
     * methods.
     */
    private final IntegerProperty stepCount;

    private final ObjectProperty<Color> backgroundColor;
    /**
     * Bound in the constructor to isStMax, so it must not be set directly; JavaFX throws when a
     * bound property is set.
     */
    private final BooleanProperty stMax;
    /**
     * Integer and reference pair handed to the provider's ST-max check; null makes isStMax return
     * false, and the slot fill methods always pass null.
     */
    private final ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReference;

    private final ObjectProperty<IEventList> eventList;
    /**
     * Sorted by an integer time key, so the provider can map a zero-based step position to a key;
     * fill and reset replace the whole map rather than mutating it.
     */
    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;

    private final ObjectProperty<IImmutableSampleList2D> rhythmSampleData;
    /**
     * Derives filtered waveform data from rhythmSampleData; its inputs are bound in the
     * constructor, and filteringProperty exposes whether that work is running.
     */
    private final FilteredRhythmProperty filteredRhythmSampleData;

    private final ObjectProperty<EPowerlineFilter> powerlineFilter;
    private final ObjectProperty<EApplicableFilter> displayFilter;
    private final ObjectProperty<IImmutableSampleList2D> averageSampleData;

    private final StringProperty deviceModel;

    private final ObjectProperty<IImmutableMeasurementSet> measurements;

    // step wave form zoom level
    private final ObjectProperty<EWaveWidgetAmplitude> averageAmplitude;
    private final ObjectProperty<EWaveWidgetSpeed> averageSpeed;

    /**
     * Null for a regular step; when set, stepName shows the translated enum constant instead of
     * the provider's step name.
     */
    private final ObjectProperty<EExerciseArtificialStepType> artificialStepType;

    private final BooleanBinding noData;


    public ExerciseStepModel() {

        provider = new StepDataProvider();

        phaseTime = new SimpleStringProperty();
        load = new SimpleStringProperty();
        hr = new SimpleStringProperty();
        spo2 = new SimpleStringProperty();
        borg = new SimpleStringProperty();
        stepTime = new SimpleStringProperty();
        mets = new SimpleStringProperty();
        bp = new SimpleStringProperty();
        lactate = new SimpleStringProperty();
        ves = new SimpleStringProperty();

        stepNameWithIndex = new SimpleStringProperty();
        stepName = new SimpleStringProperty();
        stepIndex = new SimpleIntegerProperty(0);
        stepCount = new SimpleIntegerProperty(0);
        backgroundColor = new SimpleObjectProperty<>(Color.WHITE);

        stMax = new SimpleBooleanProperty();
        stMaxReference = new SimpleObjectProperty<>();

        // Starts as the shared empty event list rather than null, so getStepName and isStMax can
        // query it before the first fill.
        eventList = new SimpleObjectProperty<>(EventListUtils.EMPTY_EVENTLIST);
        // Starts as an empty map rather than null for the same reason; getStepName calls isEmpty
        // on it.
        stepMap = new SimpleObjectProperty<>(new TreeMap<>());
        rhythmSampleData = new SimpleObjectProperty<>();
        filteredRhythmSampleData = new FilteredRhythmProperty();
        powerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
        displayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);
        averageSampleData = new SimpleObjectProperty<>();

        deviceModel = new SimpleStringProperty();

        measurements = new SimpleObjectProperty<>();

        averageAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
        averageSpeed = new SimpleObjectProperty<>(EWaveWidgetSpeed._50_mm_per_s);

        artificialStepType = new SimpleObjectProperty<>();

        // JavaFX isEmpty treats a null string as empty, so after reset sets all ten fields to
        // null, noData is true; any one non-empty field makes it false.
        noData = phaseTime.isEmpty().and(load.isEmpty()).and(hr.isEmpty()).and(spo2.isEmpty()).and(borg.isEmpty())
                          .and(stepTime.isEmpty()).and(mets.isEmpty()).and(bp.isEmpty()).and(lactate.isEmpty()).and(ves.isEmpty());

        // Recomputed when stepIndex or stMaxReference changes; isStMax reads the current stepMap
        // and eventList at that moment as well.
        stMax.bind(Bindings.createBooleanBinding(this::isStMax, stepIndex, stMaxReference));
        // Always built from getStepName, so for an artificial step this label carries the
        // provider's name for the filled step plus the fixed slot numbers, while stepName shows
        // the enum translation.
        stepNameWithIndex.bind(Bindings.createStringBinding(this::getStepNameWithIndex, stepMap, stMax, stepIndex, stepCount));
        // Switches source on artificialStepType: the provider-based name while it is null,
        // otherwise EnumTranslator's text for the constant.
        stepName.bind(Bindings.when(artificialStepType.isNull())
                              .then(Bindings.createStringBinding(this::getStepName, stepIndex, stMax))
                              .otherwise(Bindings.createStringBinding(() -> EnumTranslator.translate(artificialStepType.get()), artificialStepType)));

        // The recording type is fixed once; the other inputs are bound so the filtered property
        // sees every change to the device model, both filters and the raw rhythm data.
        filteredRhythmSampleData.recordingTypeProperty().set(ERecordingType.ExerciseECG);
        filteredRhythmSampleData.deviceModelProperty().bind(deviceModelProperty());
        filteredRhythmSampleData.displayFilterProperty().bind(displayFilter);
        filteredRhythmSampleData.displayPowerlineFilterProperty().bind(powerlineFilter);
        filteredRhythmSampleData.rawSampleDataProperty().bind(rhythmSampleData);

    }

    /**
     * Exposes the running state of filteredRhythmSampleData read-only, so callers can observe it
     * but not change it.
     */
    public ReadOnlyBooleanProperty filteringProperty() {
        return filteredRhythmSampleData.runningProperty();
    }

    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return powerlineFilter;
    }

    public ObjectProperty<EApplicableFilter> displayFilterProperty() {
        return displayFilter;
    }

    public ObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty() {
        return filteredRhythmSampleData;
    }

    public StringProperty deviceModelProperty() {
        return deviceModel;
    }

    public StringProperty phaseTimeProperty() {
        return phaseTime;
    }

    public StringProperty loadProperty() {
        return load;
    }

    public StringProperty hrProperty() {
        return hr;
    }

    public StringProperty spo2Property() {
        return spo2;
    }

    public StringProperty borgProperty() {
        return borg;
    }

    public StringProperty stepTimeProperty() {
        return stepTime;
    }

    public StringProperty metsProperty() {
        return mets;
    }

    public StringProperty bpProperty() {
        return bp;
    }

    public StringProperty lactateProperty() {
        return lactate;
    }

    public StringProperty vesProperty() {
        return ves;
    }

    public ReadOnlyStringProperty stepNameWithIndexProperty() {
        return stepNameWithIndex;
    }

    public ReadOnlyStringProperty stepNameProperty() {
        return stepName;
    }

    public ObjectProperty<Color> backgroundColorProperty() {
        return backgroundColor;
    }

    public IntegerProperty stepIndexProperty() {
        return stepIndex;
    }

    public IntegerProperty stepCountProperty() {
        return stepCount;
    }

    /**
     * Converts the one-based stepIndex back to zero-based and asks for the next position's key;
     * with stepIndex 3, currentIndex is 2 and position 3 is converted.
     */
    public int getStartTimeForNextStep() {
        int currentIndex = stepIndex.get() - 1;
        return provider.convertStepIndexToTimeKey(stepMap.get(), currentIndex + 1);
    }

    /**
     * Same conversion one position back: stepIndex 3 gives position 1, and on the first step
     * (stepIndex 1) position -1 is passed to the provider.
     */
    public int getStartTimeForPreviousStep() {
        int currentIndex = stepIndex.get() - 1;
        return provider.convertStepIndexToTimeKey(stepMap.get(), currentIndex - 1);
    }

    public ObjectProperty<IImmutableSampleList2D> averageSampleDataProperty() {
        return averageSampleData;
    }

    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements;
    }

    public ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty() {
        return averageAmplitude;
    }

    public ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty() {
        return averageSpeed;
    }

    public ObjectProperty<EExerciseArtificialStepType> artificialStepTypeProperty() {
        return artificialStepType;
    }

    public BooleanBinding noDataBinding() {
        return noData;
    }

    public ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReferenceProperty() {
        return stMaxReference;
    }

    /**
     * stepIndex here is zero-based. An empty step map or event list resets the whole model;
     * otherwise the display fields, the one-based index, the count, the colour and the step's
     * waveforms and measurements are replaced.
     */
    public void fillModelWithStepData(int stepIndex, SortedMap<Integer, ExerciseStep> stepMap, IEventList eventList,
                                      Pair<Integer, ExerciseReference> stMaxReference) {

        if (stepMap.isEmpty() || eventList.isEmpty()) {
            reset();
        } else {

            // These are stored before stepIndex changes below, so the bindings that recompute on
            // stepIndex read the new map, events and ST-max reference.
            this.stepMap.set(stepMap);
            this.eventList.set(eventList);
            this.stMaxReference.set(stMaxReference);

            phaseTime.set(provider.getPhaseTime(stepMap, stepIndex, eventList));
            load.set(provider.getStepLoadWattAsString(stepMap, stepIndex));
            hr.set(provider.getHeartRateAsString(provider.getStepMeasurements(stepMap, stepIndex)));
            spo2.set(provider.getSPO2asString(provider.getStepMeasurements(stepMap, stepIndex)));
            borg.set(provider.getBorgAsString(stepMap, stepIndex, eventList));
            stepTime.set(provider.getStepEndTimeAsString(stepMap, stepIndex, eventList));
            mets.set(provider.getStepLoadMetsAsString(stepMap, stepIndex));
            NIBPEvent nibpEvent = provider.getLatestNIBPEvent(stepMap, stepIndex, eventList);
            // Without an NIBP event for the step the field shows "--" rather than null, which also
            // keeps noData false.
            bp.set(null == nibpEvent ? "--" : nibpEvent.getBPDisplayString(false));
            lactate.set(provider.getLactateAsString(stepMap, stepIndex, eventList));
            ves.set(provider.getVESCountAsString(provider.getStepMeasurements(stepMap, stepIndex)));

            this.stepIndex.set(stepIndex + 1); // step index is zero based, but displayed from 1..x
            // Count is the map size, so zero-based index 2 in an eight-entry map is labelled
            // (3/8).
            this.stepCount.set(stepMap.size());

            // The colour comes from the step type the event list gives for this index, converted
            // from an AWT colour to a JavaFX one.
            backgroundColor.set(AwtToFxColorConverter.convert(provider.getStepColor(provider.getStepType(eventList, stepIndex))));

            // Maps the zero-based index to its time key; the lines below assume that key exists in
            // the map, since a null step would throw.
            ExerciseStep step = stepMap.get(provider.convertStepIndexToTimeKey(stepMap, stepIndex));

            averageSampleData.set(step.getAverageSampleList());
            // Setting the raw rhythm data feeds filteredRhythmSampleData through the constructor
            // binding.
            rhythmSampleData.set(step.getRhythmSampleList());
            measurements.set(step.getMeasurementMap());

        }

    }

    /**
     * Fills from the step containing preTestStartTime, then relabels the model as slot 1 of 5. A
     * null time skips the fill, so the data fields keep what they held before and only the label,
     * index and count change.
     */
    public ExerciseStepModel fillPreTestData(Integer preTestStartTime, SortedMap<Integer, ExerciseStep> stepMap, IEventList exerciseEventList) {

        // render last pre-test value
        if (null != preTestStartTime) {
            int preTestStepIndex = provider.findStepIndexForTime(stepMap, preTestStartTime);
            fillModelWithStepData(preTestStepIndex, stepMap, exerciseEventList, null); // no st-max visualisation here
        }
        // Set after the fill because an empty map or event list makes fillModelWithStepData call
        // reset, which clears artificialStepType.
        artificialStepTypeProperty().set(EExerciseArtificialStepType.LastPreTest);
        // Overwrites the index and count set by the fill, so stepNameWithIndex shows (1/5)
        // whatever the real step position was.
        stepIndexProperty().set(1);
        stepCountProperty().set(5);

        return this;

    }

    /**
     * Same pattern for stressStartTime, labelled as slot 2 of 5.
     */
    public ExerciseStepModel fillMaxLoadData(Integer stressStartTime, SortedMap<Integer, ExerciseStep> stepMap, IEventList exerciseEventList) {

        // render stress data
        if (null != stressStartTime) {
            int stepIndexStress = provider.findStepIndexForTime(stepMap, stressStartTime);
            fillModelWithStepData(stepIndexStress, stepMap, exerciseEventList, null); // no st-max visualisation here
        }
        artificialStepTypeProperty().set(EExerciseArtificialStepType.MaxLoad);
        stepIndexProperty().set(2);
        stepCountProperty().set(5);

        return this;

    }

    /**
     * Same pattern for firstRecoveryStartTime, labelled as slot 4 of 5; no method here assigns
     * slot 3.
     */
    public ExerciseStepModel fillFirstRecovery(Integer firstRecoveryStartTime, SortedMap<Integer, ExerciseStep> stepMap, IEventList exerciseEventList) {

        // render first recovery data
        if (null != firstRecoveryStartTime) {
            int stepIndexFirstRecovery = provider.findStepIndexForTime(stepMap, firstRecoveryStartTime);
            fillModelWithStepData(stepIndexFirstRecovery, stepMap, exerciseEventList, null); // no st-max visualisation here
        }
        artificialStepTypeProperty().set(EExerciseArtificialStepType.FirstRecovery);
        stepIndexProperty().set(4);
        stepCountProperty().set(5);

        return this;

    }

    /**
     * Same pattern for lastRecoveryStartTime, labelled as slot 5 of 5.
     */
    public ExerciseStepModel fillLastRecovery(Integer lastRecoveryStartTime, SortedMap<Integer, ExerciseStep> stepMap, IEventList exerciseEventList) {

        // render last recovery data
        if (null != lastRecoveryStartTime) {
            int stepIndexLastRecovery = provider.findStepIndexForTime(stepMap, lastRecoveryStartTime);
            fillModelWithStepData(stepIndexLastRecovery, stepMap, exerciseEventList, null); // no st-max visualisation here
        }
        artificialStepTypeProperty().set(EExerciseArtificialStepType.LastRecovery);
        stepIndexProperty().set(5);
        stepCountProperty().set(5);

        return this;

    }

    /**
     * Clears the data fields, index, count, waveforms, measurements and artificial type and
     * restores the default zoom levels; backgroundColor, stMaxReference, both filter settings and
     * deviceModel keep their values.
     */
    public void reset() {
        // Cancels any filtering of the current rhythm data before that data is cleared on the next
        // line.
        filteredRhythmSampleData.cancel();
        rhythmSampleData.set(null);
        phaseTime.set(null);
        load.set(null);
        hr.set(null);
        spo2.set(null);
        borg.set(null);
        stepTime.set(null);
        mets.set(null);
        bp.set(null);
        lactate.set(null);
        ves.set(null);
        stepMap.set(new TreeMap<>());
        stepIndex.set(0);
        stepCount.set(0);
        averageSampleData.set(null);
        measurements.set(null);
        averageAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
        averageSpeed.set(EWaveWidgetSpeed._50_mm_per_s);
        artificialStepType.set(null);
        eventList.set(EventListUtils.EMPTY_EVENTLIST);
    }

    /**
     * Converts the stored one-based index to zero-based and passes it with the current map and
     * events to the provider, copying the JavaFX Pair into the commons Pair type the provider
     * takes; no reference yields false.
     */
    private boolean isStMax() {
        int stepIdx = stepIndex.get() - 1;
        IEventList events = eventList.get();
        Pair<Integer, ExerciseReference> stMaxRef = stMaxReference.get();
        if (null == stMaxRef) {
            return false;
        }
        return provider.stepContainsSTMax(stepMap.get(),
                                          stepIdx,
                                          events,
                                          ch.schiller.commons.Pair.of(stMaxRef.getKey(), stMaxRef.getValue()));
    }

    /**
     * Formats the result as name (index/count); stepIndex 3 and count 8 give e.g. name (3/8).
     */
    private String getStepNameWithIndex() {
        return "%s (%d/%d)".formatted(getStepName(), stepIndex.get(), stepCount.get());
    }

    /**
     * Returns "" while the map or event list is empty, as after reset; otherwise asks the provider
     * for the zero-based position and appends "*" when stMax is true.
     */
    private String getStepName() {
        if (!stepMap.get().isEmpty() && !eventList.get().isEmpty() && stepIndex.get() >= 0) {
            // step index is zero based
            String stepName = provider.getStepName(eventList.get(), stepMap.get(), stepIndex.get() - 1, true);
            if (stMax.get()) {
                stepName += "*";
            }
            return stepName;
        } else {
            return "";
        }
    }

    /**
     * Labels used by the slot fill methods; STMax is a constant that none of this class's fill
     * methods assigns.
     */
    public enum EExerciseArtificialStepType {
        LastPreTest,
        MaxLoad,
        STMax,
        FirstRecovery,
        LastRecovery
    }

}
