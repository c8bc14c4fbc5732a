/*
 * Abstract spirometry controller that keeps exam settings and patient demographics as JavaFX
 * properties, re-initializes the shared SPDI exam whenever any of them or the step's maneuver
 * changes, and replays earlier trials into it. A subclass-validated trial from postProcessSPDI is
 * then published as samples, measurements, quality grades and an interpretation. The usual order
 * is to set the step type, call loadPreviousTrials, let a trial be processed, and then call
 * updateModel to write it back. Every step-type switch except the maneuver mapping throws while
 * the step type is still InvalidStepType.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.dataprocessor.spdi.ISPDIExam;
import ch.schiller.ecg.dataprocessor.spdi.impl.SPDIExam;
import ch.schiller.ecg.dataprocessor.spdi.impl.SPDINative;
import ch.schiller.ecg.dataprocessor.spdi.model.ESPDIManeuver;
import ch.schiller.ecg.dataprocessor.spdi.model.SpirometryTrial;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryEthnicity;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGender;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryStandard;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryQualityGradeEvent;
import ch.schiller.ecg.utils.IntegerList;
import ch.schiller.recording.spiro.ISpirometryModel;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.analyze.SpiroAcronymProvider;
import ch.schiller.recording.ui.EMandatoryRecordingField;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.Dialogs;
import ch.schiller.utils.InterpretationUtils;

import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Subclasses supply only the measurement check; the SPDI hooks below are overrides of the base
 * class and run on the exam passed to its constructor.
 */
public abstract class SpirometryDataController extends SpirometryControllerBase<ISPDIExam> {

    // mandatory data
    public static final List<EMandatoryRecordingField> MANDATORY_FIELDS = Collections.unmodifiableList(
            Arrays.asList(EMandatoryRecordingField.Gender, EMandatoryRecordingField.Ethnicity, EMandatoryRecordingField.Height,
                    EMandatoryRecordingField.Weight, EMandatoryRecordingField.DateOfBirth));

    /**
     * Goes true only at the very end of a postProcessSPDI call that passed both checks, and back
     * to false in reset.
     */
    private final BooleanProperty dataAvailable = new SimpleBooleanProperty();
    /**
     * Starts as InvalidStepType, which only getManeuver accepts; it must be set to a real step
     * before loadPreviousTrials, updateModel or isPostMode is used.
     */
    private final ObjectProperty<ESpirometryStepType> stepType = new SimpleObjectProperty<>(ESpirometryStepType.InvalidStepType);
    /**
     * Each of these four settings re-initializes the exam on every change, so changing several in
     * a row re-initializes once per change.
     */
    private final ObjectProperty<ESpirometryGuideline> guideline = new SimpleObjectProperty<>(ESpirometryGuideline.Undefined);
    private final ObjectProperty<ESpirometryNormals> normals = new SimpleObjectProperty<>(ESpirometryNormals.Undefined);
    private final ObjectProperty<ESpirometryStandard> measurementStandard = new SimpleObjectProperty<>(ESpirometryStandard.Undefined);
    private final IntegerProperty ethnicCorrection = new SimpleIntegerProperty(0);

    // - patient demographic
    private final ObjectProperty<EGender> gender = new SimpleObjectProperty<>(EGender.Undefined);
    private final ObjectProperty<EEthnicity> ethnicity = new SimpleObjectProperty<>(EEthnicity.Undefined);
    /**
     * Height and weight may be null, in which case preInitSPDI does not pass them to the exam;
     * they hold scaled values that are divided by the unit factor there.
     */
    private final ObjectProperty<Integer> height = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> weight = new SimpleObjectProperty<>();
    private final ObjectProperty<Period> age = new SimpleObjectProperty<>();
    // - reference and prediction measurements
    private final ObjectProperty<IImmutableMeasurementSet> referenceMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
    private final ObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
    // - trial samples and measurements
    private final ObjectProperty<IImmutableSampleList2D> rawTrialSamples = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableSampleList2D> trialSamples = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableMeasurementSet> trialMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
    // - quality grades
    private final ObjectProperty<ESpirometryQualityGrade> preQualityGrade = new SimpleObjectProperty<>(ESpirometryQualityGrade.Undefined);
    private final ObjectProperty<ESpirometryQualityGrade> postQualityGrade = new SimpleObjectProperty<>(ESpirometryQualityGrade.Undefined);
    // - interpretation
    private final ObjectProperty<Interpretation> interpretation = new SimpleObjectProperty<>();

    // computed from step type
    private final ObjectBinding<ESPDIManeuver> maneuver;

    // previous manoeuvres
    private final Map<ESPDIManeuver, List<SpirometryTrial>> preTrials = new EnumMap<>(ESPDIManeuver.class);
    private final Map<ESPDIManeuver, List<SpirometryTrial>> postTrials = new EnumMap<>(ESPDIManeuver.class);

    /**
     * Registers one listener per input so that any change rebuilds the exam from current values;
     * the maneuver binding is created last and its listener forces it to evaluate right away with
     * the initial InvalidStepType.
     */
    public SpirometryDataController() {
        super(new SPDIExam());

        // guideline, normals, ... changed
        guideline.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        normals.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        measurementStandard.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        ethnicCorrection.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());

        // patient demographic changed
        gender.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        ethnicity.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        height.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        weight.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
        age.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());

        // live manoeuvre selection
        maneuver = Bindings.createObjectBinding(this::getManeuver, stepType);
        maneuver.addListener((obs, oldValue, newValue) -> resetAndInitSPDI());
    }

    // #####################################################################################################################
    // Properties

    public final ObjectProperty<ESpirometryStepType> stepTypeProperty() {
        return stepType;
    }

    public final ObjectProperty<ESpirometryStandard> measurementStandardProperty() {
        return measurementStandard;
    }

    public final ObjectProperty<ESpirometryGuideline> guidelineProperty() {
        return guideline;
    }

    public final ObjectProperty<ESpirometryNormals> normalsProperty() {
        return normals;
    }

    public final IntegerProperty ethnicCorrectionProperty() {
        return ethnicCorrection;
    }

    public final ObjectProperty<EGender> genderProperty() {
        return gender;
    }

    public final ObjectProperty<EEthnicity> ethnicityProperty() {
        return ethnicity;
    }

    public final ObjectProperty<Integer> heightProperty() {
        return height;
    }

    public final ObjectProperty<Integer> weightProperty() {
        return weight;
    }

    public final ObjectProperty<Period> ageProperty() {
        return age;
    }

    public final ReadOnlyBooleanProperty dataAvailableProperty() {
        return dataAvailable;
    }

    public final ReadOnlyObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty() {
        return referenceMeasurements;
    }

    public final ReadOnlyObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurementsProperty() {
        return lowerLimitMeasurements;
    }

    /**
     * Both maps are cleared first, so trials from an earlier step never carry over. A pre step
     * loads only the pre trials of its maneuver; a post step also loads the pre trials of the same
     * maneuver, for example Post_SVC loads the pre SVC and the post SVC lists. An invalid step
     * type throws after the maps are cleared and before the exam is rebuilt. The final reset and
     * init replays the loaded trials.
     */
    public final void loadPreviousTrials(ISpirometryModel dataModel) {
        preTrials.clear();
        postTrials.clear();

        switch (stepType.get()) {
            case Pre_FVC:
                preTrials.put(ESPDIManeuver.FVC, createTrials(dataModel.getPreFvcSamples(), dataModel.getPreFvcMeasurements()));
                break;
            case Pre_SVC:
                preTrials.put(ESPDIManeuver.SVC, createTrials(dataModel.getPreSvcSamples(), dataModel.getPreSvcMeasurements()));
                break;
            case Pre_MVV:
                preTrials.put(ESPDIManeuver.MVV, createTrials(dataModel.getPreMvvSamples(), dataModel.getPreMvvMeasurements()));
                break;
            case Post_FVC:
                preTrials.put(ESPDIManeuver.FVC, createTrials(dataModel.getPreFvcSamples(), dataModel.getPreFvcMeasurements()));
                postTrials.put(ESPDIManeuver.FVC, createTrials(dataModel.getPostFvcSamples(), dataModel.getPostFvcMeasurements()));
                break;
            case Post_SVC:
                preTrials.put(ESPDIManeuver.SVC, createTrials(dataModel.getPreSvcSamples(), dataModel.getPreSvcMeasurements()));
                postTrials.put(ESPDIManeuver.SVC, createTrials(dataModel.getPostSvcSamples(), dataModel.getPostSvcMeasurements()));
                break;
            case Post_MVV:
                preTrials.put(ESPDIManeuver.MVV, createTrials(dataModel.getPreMvvSamples(), dataModel.getPreMvvMeasurements()));
                postTrials.put(ESPDIManeuver.MVV, createTrials(dataModel.getPostMvvSamples(), dataModel.getPostMvvMeasurements()));
                break;
            default:
                throw new IllegalStateException("Invalid step type: " + stepType.get());
        }

        // initialize SPDI
        resetAndInitSPDI();
    }

    /**
     * Appends the current trial to the lists of the current step, stamps recording type, events,
     * interpretation and device data, and returns the same model it was given.
     */
    public ISpirometryModel updateModel(ISpirometryModel dataModel) {
        // #################################################################################################################
        // Samples and measurement of the recorded trial

        dataModel.addOriginSamples(stepType.get(), rawTrialSamples.get());

        switch (stepType.get()) {
            case Pre_FVC:
                dataModel.getPreFvcSamples().add(trialSamples.get());
                dataModel.getPreFvcMeasurements().add(trialMeasurements.get());
                break;
            case Pre_SVC:
                dataModel.getPreSvcSamples().add(trialSamples.get());
                dataModel.getPreSvcMeasurements().add(trialMeasurements.get());
                break;
            case Pre_MVV:
                dataModel.getPreMvvSamples().add(trialSamples.get());
                dataModel.getPreMvvMeasurements().add(trialMeasurements.get());
                break;
            case Post_FVC:
                dataModel.getPostFvcSamples().add(trialSamples.get());
                dataModel.getPostFvcMeasurements().add(trialMeasurements.get());
                break;
            case Post_SVC:
                dataModel.getPostSvcSamples().add(trialSamples.get());
                dataModel.getPostSvcMeasurements().add(trialMeasurements.get());
                break;
            case Post_MVV:
                dataModel.getPostMvvSamples().add(trialSamples.get());
                dataModel.getPostMvvMeasurements().add(trialMeasurements.get());
                break;
            default:
                throw new IllegalStateException("Invalid step type: " + stepType.get());
        }

        // #################################################################################################################
        // Meta data of recorded trial

        dataModel.recordingTypeProperty().set(ERecordingType.Spirometry);
        // Replaces the quality grade event of the current step rather than adding a second one.
        dataModel.eventsProperty().set(updateEventList(dataModel.eventsProperty().get()));
        // Without a new interpretation the model's existing interpretations stay untouched.
        if (interpretation.get() != null) {
            dataModel.addInterpretation(interpretation.get());
        }

        final IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
        final ISerialNumber serialNumber = deviceInfo.getSerialNumber();
        // A device without a serial number stores null instead of failing.
        dataModel.serialNrProperty().set(serialNumber != null ? serialNumber.getAsString() : null);
        dataModel.deviceIdProperty().set(deviceInfo.getDeviceId());
        dataModel.deviceModelProperty().set(deviceInfo.getDeviceModel());
        dataModel.deviceVersionProperty().set(deviceInfo.getVersion().getVersionName());
        dataModel.applicationIdProperty().set(deviceInfo.getApplicationId());

        final ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);
        // The technician, institute and department are filled from the logged-in subject only when
        // blank, so values already in the model are kept.
        if (Strings.isBlank(dataModel.acquiringTechnicianProperty().get())) {
            dataModel.acquiringTechnicianProperty().set(securitySubject.getPrincipal());
        }
        if (Strings.isBlank(dataModel.acquiringInstituteProperty().get())) {
            dataModel.acquiringInstituteProperty().set(securitySubject.getInstitute());
        }
        if (Strings.isBlank(dataModel.acquiringDepartmentProperty().get())) {
            dataModel.acquiringDepartmentProperty().set(securitySubject.getDepartment());
        }

        // Unlike the acquiring fields, the related department and institute are always overwritten
        // with the device's values.
        dataModel.relatedDepartmentProperty().set(ServiceLookup.lookup(IDeviceInfo.class).getDepartment());
        dataModel.relatedInstituteProperty().set(ServiceLookup.lookup(IDeviceInfo.class).getInstitute());

        return dataModel;
    }

    /**
     * Builds a new event list from the given one, swaps in the quality grade of the current step
     * and returns an immutable clone.
     */
    public IEventList updateEventList(IEventList eventList) {
        final MutableEventList events = new MutableEventList(eventList);

        // remove pre/post quality grade if exists
        events.getEvents(EEventType.SPIROMETRY_QUALITY_GRADE).stream()
                .map(event -> (SpirometryQualityGradeEvent) event)
                .filter(event -> event.getStepType() == stepType.get())
                .findFirst()
                .ifPresent(event -> events.remove(event));

        // add current pre/post quality grade
        events.add(new SpirometryQualityGradeEvent(0, stepType.get(), isPostMode() ? postQualityGrade.get() : preQualityGrade.get()));

        // The grade comes from the post or pre property according to the step, so a Post_FVC step
        // writes postQualityGrade.
        return events.cloneImmutable();
    }

    /**
     * Runs the base reset first, then clears only trial output and grades; the interpretation, the
     * reference and lower-limit sets and the loaded previous trials are left as they are.
     */
    @Override
    public void reset() {
        super.reset();

        dataAvailable.set(false);
        rawTrialSamples.set(null);
        trialSamples.set(null);
        trialMeasurements.set(MeasurementUtils.EMPTY_SET);
        preQualityGrade.set(ESpirometryQualityGrade.Undefined);
        postQualityGrade.set(ESpirometryQualityGrade.Undefined);
    }

    // #####################################################################################################################
    // Specialized SDPI initialization

    @Override
    protected void preInitSPDI(ISPDIExam spdi) {
        spdi.setManeuver(maneuver.get());
        spdi.setGuideline(guideline.get());
        spdi.setMaxTrialNumber(guideline.get().getMaxTrials());
        spdi.setNormals(normals.get());
        spdi.setMeasurementStandard(measurementStandard.get());
        spdi.setEthnicCorrection(ethnicCorrection.get());
        spdi.setGender(ESpirometryGender.fromGender(gender.get()));
        spdi.setEthnicity(ESpirometryEthnicity.fromEthnicity(ethnicity.get()));
        if (height.get() != null) {
            // Integer division truncates the stored height before it is handed to SPDI, for
            // example 17550 becomes 175. The value is only set when a height is present, so a null
            // height leaves the exam's previous height in place.
            spdi.setHeight(height.get() / EHeight.cm.getFactor());
        }
        if (weight.get() != null) {
            // Same truncation as for height, for example 725000 becomes 72. A null weight is
            // skipped.
            spdi.setWeight(weight.get() / EWeight.kg.getFactor());
        }
        // A null age is skipped like height and weight.
        if (age.get() != null) {
            spdi.setAge(age.get());
        }

        // clear output properties
        interpretation.set(null);
    }

    /**
     * Reference and lower-limit sets are read before any trial is added; pre trials are replayed
     * before post trials.
     */
    @Override
    protected void postInitSPDI(ISPDIExam spdi) {
        // get measurements from SPDI
        referenceMeasurements.set(spdi.getReferenceMeasurements());
        lowerLimitMeasurements.set(spdi.getLowerLimitMeasurements());

        // re-add pre-trials
        addPreTrials(spdi, preTrials);

        // re-add post-trials
        addPostTrials(spdi, postTrials);
    }

    // #####################################################################################################################

    @Override
    protected void postProcessSPDI(ISPDIExam spdi) {
        // Processes the recording and turns it into a trial; an empty sample list or a rejected
        // measurement set returns early, leaving all published properties and dataAvailable
        // unchanged.
        spdi.processData(true);
        final SpirometryTrial trial = spdi.createTrial();
        final IImmutableSampleList2D samples = trial.getOutputSampleList();
        final IImmutableMeasurementSet measurements = trial.getMeasurements();

        // verify data
        if (samples.getSampleCount() == 0) {
            // The error dialog is the only feedback for an empty recording; nothing is added to
            // the exam.
            Dialogs.showError(I18N.translate(SpirometryDataController.class,"SpirometryDataController.InvalidDataErrorDialog.Title"),
                    I18N.translate(SpirometryDataController.class,"SpirometryDataController.InvalidDataErrorDialog.Text"),
                    "InvalidDataErrorDialog");
            return;
        }
        // The subclass decides here; returning false drops the trial silently from this method's
        // point of view.
        if (!postProcessMeasurements(measurements)) {
            return;
        }

        // publish new data
        rawTrialSamples.set(trial.getInputSampleList());
        trialSamples.set(samples);
        trialMeasurements.set(measurements);

        // add latest trial as pre or post trial
        final Map<ESPDIManeuver, List<SpirometryTrial>> trialMap = new HashMap<>();
        trialMap.put(maneuver.get(), Arrays.asList(trial));
        if (isPostMode()) {
            addPostTrials(spdi, trialMap);
        } else {
            addPreTrials(spdi, trialMap);
        }

        // get interpretation
        final IntegerList interpretationCodes = isPostMode() ? spdi.getPostInterpretationCodes() : spdi.getPreInterpretationCodes();
        if (interpretationCodes.size() > 0) {
            interpretation.set(InterpretationUtils.createInterpretation(SPDINative.getVersionStringStatic(), interpretationCodes, new SpiroAcronymProvider()));
        }

        // Set last, so listeners on dataAvailable see the trial, grades and interpretation already
        // updated.
        dataAvailable.set(true);
    }

    // #####################################################################################################################

    /**
     * Post-processes and validates the given <code>measurements</code> and returns whether they are acceptable for further
     * processing.
     *
     * @param measurements the measurements to be post-processed/validated
     *
     * @return <code>true</code> if they can be processed; <code>false</code> otherwise
     */
    protected abstract boolean postProcessMeasurements(IImmutableMeasurementSet measurements);

    // #####################################################################################################################
    // Helper

    private ESPDIManeuver getManeuver() {
        switch (stepType.get()) {
            case Pre_FVC:
            case Post_FVC:
                return ESPDIManeuver.FVC;
            case Pre_SVC:
            case Post_SVC:
                return ESPDIManeuver.SVC;
            case Pre_MVV:
            case Post_MVV:
                return ESPDIManeuver.MVV;
            case InvalidStepType:
                return ESPDIManeuver.Undefined;
            default:
                throw new IllegalStateException("Invalid step type: " + stepType.get());
        }
    }

    /**
     * Walks the maneuvers in SpirometryUtils order, not map order, so for example FVC trials are
     * added before SVC trials whenever that order says so; maneuvers missing from the map add
     * nothing and an empty map leaves the pre grade unchanged.
     */
    private void addPreTrials(ISPDIExam spdi, final Map<ESPDIManeuver, List<SpirometryTrial>> maneuvers) {
        // pre: add all FVC, SVC and MVV
        for (final ESPDIManeuver man : SpirometryUtils.getManeuverOrder()) {
            maneuvers.getOrDefault(man, Collections.emptyList()).forEach(trial -> {
                spdi.addPreTrial(man, trial);
                preQualityGrade.set(spdi.getPreQualityGrade());
            });
        }
    }

    /**
     * Mirrors addPreTrials for post trials and the post quality grade.
     */
    private void addPostTrials(ISPDIExam spdi, final Map<ESPDIManeuver, List<SpirometryTrial>> maneuvers) {
        // post: add all FVC, SVC and MVV
        for (final ESPDIManeuver man : SpirometryUtils.getManeuverOrder()) {
            maneuvers.getOrDefault(man, Collections.emptyList()).forEach(trial -> {
                spdi.addPostTrial(man, trial);
                postQualityGrade.set(spdi.getPostQualityGrade());
            });
        }
    }

    /**
     * Tells post steps from pre steps; InvalidStepType and any other value throw.
     */
    protected final boolean isPostMode() {
        switch (stepType.get()) {
            case Pre_FVC:
            case Pre_SVC:
            case Pre_MVV:
                return false;
            case Post_FVC:
            case Post_SVC:
            case Post_MVV:
                return true;
            default:
                throw new IllegalStateException("Invalid step type: " + stepType.get());
        }
    }

    /**
     * Pairs sample list and measurement set by index, so the measurement list must be at least as
     * long as the sample list; the first trial argument is always null here.
     */
    private List<SpirometryTrial> createTrials(List<IImmutableSampleList2D> sampleLists, List<IImmutableMeasurementSet> measurementLists) {
        final List<SpirometryTrial> trials = new ArrayList<>();
        for (int idx = 0; idx < sampleLists.size(); idx++) {
            trials.add(new SpirometryTrial(null, sampleLists.get(idx), measurementLists.get(idx)));
        }
        return trials;
    }
}
