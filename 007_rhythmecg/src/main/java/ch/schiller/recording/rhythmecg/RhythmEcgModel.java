/*
 * Combines separate patient, visit, recording, interpretation-editor and event sub-models behind
 * one rhythm ECG model, and adds display state of its own: lead configuration, filters, raw and
 * filtered rhythm samples, trend lists, amplitude and speed, and view start times.
 * fillModelWithRhythmEcgData loads a RestingRhythmEcgData into all of them, in the order patient,
 * visit, recording with interpretations, events, then samples. fillRhythmEcgDataWithModel writes
 * everything back, creating any missing Recording, Visit or Patient first. Listeners copy
 * recording height, weight and pacemaker into the patient model, and are detached while patient or
 * recording data loads. The raw rhythm samples feed a FilteredRhythmProperty bound to recording
 * type, device model and the display filters. Dirty checks and reverts are merged across all five
 * sub-models.
 */
package ch.schiller.recording.rhythmecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.EAdditionalDisease;
import ch.schiller.ecg.pdms.model.ECardioVascularDisease;
import ch.schiller.ecg.pdms.model.EConsciousness;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.model.FilteredRhythmProperty;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.recording.model.PatientModel;
import ch.schiller.recording.model.RecordingModel;
import ch.schiller.recording.model.VisitModel;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Most accessors below only return a sub-model's property, so bindings made on them act on the
 * sub-model's state. The logic that belongs to this class is in the constructor, the fill, reset
 * and clear methods, the listener handling and HRListener.
 */
public final class RhythmEcgModel implements IRhythmEcgModel {

	/**
	 * The four sub-models below are passed in from outside, which allows them to be shared or
	 * replaced, while eventModel is always created here.
	 */
	private final IPatientModel patientModel;
	private final IVisitModel visitModel;
	private final IRecordingModel recordingModel;
	private final IInterpretationEditorModel editorModel;
	/**
	 * Event lists, event selection, event filter and recording duration; this is also the fifth
	 * source for the dirty, isDirty and revert methods.
	 */
	private final RhythmEcgEventModel eventModel = new RhythmEcgEventModel();

	/**
	 * UNDEFINED is both the starting value and the value that reset and clearRecordingData
	 * restore.
	 */
	private final ObjectProperty<ELeadConfiguration> leadconfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
	private final ObjectProperty<EPowerlineFilter> displayPowerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
	private final ObjectProperty<EApplicableFilter> displayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);
	/**
	 * Raw rhythm samples as loaded; the constructor binds filteredRhythmSampleData's raw input to
	 * this property, so setting it (including to null) is what feeds the filter.
	 */
	private final ObjectProperty<IImmutableSampleList2D> rhythmSampleData = new SimpleObjectProperty<>();
	/**
	 * Derived value whose inputs are all bound in the constructor; cancel() is called on it before
	 * data is dropped in reset and clearRecordingData.
	 */
	private final FilteredRhythmProperty filteredRhythmSampleData = new FilteredRhythmProperty();
	/**
	 * Each change to this list, whether setAll, clear or a single edit, triggers HRListener, which
	 * recomputes hrTrendSampleData.
	 */
	private final ObservableList<IImmutableSampleList2D> trendSampleLists = FXCollections.observableArrayList();
	/**
	 * Exposed only as read-only; it is written by HRListener, reset and clearRecordingData.
	 */
	private final ObjectProperty<IImmutableSampleList2D> hrTrendSampleData = new SimpleObjectProperty<>();

	/**
	 * The starting values of these four display settings must match those set again in reset, or a
	 * reset model would show a different scale from a new one.
	 */
	private final ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
	private final ObjectProperty<EWaveWidgetSpeed> rhythmSpeed = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);

	private final ObjectProperty<EWaveWidgetAmplitude> continuousAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._5_mm_per_mV);
	private final ObjectProperty<EWaveWidgetSpeed> continuousSpeed = new SimpleObjectProperty<>(EWaveWidgetSpeed._6_25_mm_per_s);

	private final ObjectProperty<ISignal> rhythmLead = new SimpleObjectProperty<>();
	private final IntegerProperty startTime = new SimpleIntegerProperty(0);
	/**
	 * Starts as null, and reset sets it back to null, unlike startTime, which returns to 0.
	 */
	private final ObjectProperty<Integer> nextViewStartTime = new SimpleObjectProperty<>(null);
 
	/**
	 * Stored in fields so that the exact same listener instances can be removed and added again
	 * around data loads; a new lambda would not match in removeListener.
	 */
	private ChangeListener<Integer> recordingHeightListener;
	private ChangeListener<Integer> recordingWeightListener;
	private ChangeListener<EPacemaker> recordingPacemakerListener;

	public RhythmEcgModel() {
		// Builds fresh, independent sub-models for standalone use; the four-argument constructor
		// lets callers share existing ones.
		this(new PatientModel(), new VisitModel(), new RecordingModel(), new InterpretationEditorModel());
	}

	public RhythmEcgModel(IPatientModel patientModel, IVisitModel visitModel, IRecordingModel recordingModel, IInterpretationEditorModel editorModel) {
		this.patientModel = patientModel;
		this.visitModel = visitModel;
		this.recordingModel = recordingModel;
		this.editorModel = editorModel;
		// The listeners are set up before the bindings; neither step reads the other's state, so
		// the order only matters if that changes.
		initializeListeners();
		// With these five bind calls, the filtered property's inputs always follow this model.
		// Under JavaFX rules, setting a bound property directly throws, so callers must change the
		// source properties instead.
		filteredRhythmSampleData.recordingTypeProperty().bind(recordingTypeProperty());
		filteredRhythmSampleData.deviceModelProperty().bind(deviceModelProperty());
		filteredRhythmSampleData.displayFilterProperty().bind(displayFilter);
		filteredRhythmSampleData.displayPowerlineFilterProperty().bind(displayPowerlineFilter);
		filteredRhythmSampleData.rawSampleDataProperty().bind(rhythmSampleData);
		// Whether the interpretation editor allows editing now follows the recording's editable
		// state; it is bound, so it cannot be set on its own.
		editorModel.recordingEditableProperty().bind(recordingModel.editableBinding());
	}

	private void initializeListeners() {
		// Each listener copies the new recording value into the patient model. For example,
		// changing the recording height from 170 to 175 sets the patient height to 175, and a null
		// value is copied as null.
		recordingHeightListener = (obs, oldValue, newValue) -> patientModel.patientHeightProperty().set(newValue);
		recordingWeightListener = (obs, oldValue, newValue) -> patientModel.patientWeightProperty().set(newValue);
		recordingPacemakerListener = (obs, oldValue, newValue) -> patientModel.patientPacemakerProperty().set(newValue);
		addRecordingListeners();
		// An InvalidationListener on an ObservableList fires for every structural change, so the
		// HR trend is found again after setAll, clear or add.
		trendSampleLists.addListener(new HRListener());
	}

	@Override
	public ReadOnlyBooleanProperty filteringProperty() {
		// Shows whether the filtered rhythm property is currently running, which a view can use to
		// show progress.
		return filteredRhythmSampleData.runningProperty();
	}

	private void addRecordingListeners() {
		recordingModel.recordingHeightProperty().addListener(recordingHeightListener);
		recordingModel.recordingWeightProperty().addListener(recordingWeightListener);
		recordingModel.recordingPacemakerProperty().addListener(recordingPacemakerListener);
	}

	private void removeRecordingListeners() {
		recordingModel.recordingHeightProperty().removeListener(recordingHeightListener);
		recordingModel.recordingWeightProperty().removeListener(recordingWeightListener);
		recordingModel.recordingPacemakerProperty().removeListener(recordingPacemakerListener);
	}

	@Override
	public void fillModelWithRhythmEcgData(RestingRhythmEcgData recordingData) {
		fillModelWithPatientData(recordingData.getRecording().getVisit().getPatient());
		fillModelWithVisitData(recordingData.getRecording().getVisit());
		fillModelWithRecordingData(recordingData.getRecording());
		eventModel.fillModelWithEventData(recordingData);
		displayPowerlineFilter.set(recordingData.getDisplayedPowerlineFilter());
		// Setting the raw samples here reaches the filtered property through the binding. The
		// display filter is not set from the data and keeps its current value.
		rhythmSampleData.set(recordingData.getRhythmSampleList());
		// setAll fires HRListener once, so hrTrendSampleData is updated before this method
		// returns.
		trendSampleLists.setAll(recordingData.getTrendSampleLists());
		leadconfig.set(recordingData.getLeadConfig());
	}

	@Override
	public RestingRhythmEcgData fillRhythmEcgDataWithModel(final RestingRhythmEcgData data) {
		data.setTrendSampleLists(trendSampleLists);
		data.setRhythmSampleList(rhythmSampleData.get());
		data.setLeadConfig(leadconfig.get());
		data.setDisplayedPowerlineFilter(displayPowerlineFilter.get());
		data.setAnonymous(true);

		// These three checks build any missing part of the Recording, Visit and Patient chain. The
		// getVisit() and getPatient() calls that follow expect addRecording and addVisit to link
		// the new parent back to the existing child.
		if (data.getRecording() == null) {
			data.setRecording(new Recording());
		}
		if (data.getRecording().getVisit() == null) {
			new Visit().addRecording(data.getRecording());
		}
		if (data.getRecording().getVisit().getPatient() == null) {
			new Patient().addVisit(data.getRecording().getVisit());
		}
		// Fills the recording first, interpretations included, then the visit, the patient and
		// last the event data, mirroring the load order in reverse.
		fillRecordingDataWithModel(data.getRecording());
		fillVisitDataWithModel(data.getRecording().getVisit());
		fillPatientDataWithModel(data.getRecording().getVisit().getPatient());
		eventModel.fillEventDataWithModel(data);
		return data;
	}

	/**
	 * Resets everything to default values.
	 */
	@Override
	public void reset() {
		// Filtering is cancelled first, before the raw samples it works on are set to null further
		// down.
		filteredRhythmSampleData.cancel();
		patientModel.reset();
		visitModel.reset();
		recordingModel.reset();
		editorModel.reset();
		eventModel.reset();
		// clear() already makes HRListener set hrTrendSampleData to null; the explicit set on the
		// next line gives the same result.
		trendSampleLists.clear();
		hrTrendSampleData.set(null);
		rhythmSampleData.set(null);
		leadconfig.set(ELeadConfiguration.UNDEFINED);
		displayPowerlineFilter.set(EPowerlineFilter.OFF);
		// These values match the field starting values. displayFilter, rhythmLead and the other
		// properties not listed here are left unchanged.
		rhythmAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
		rhythmSpeed.set(EWaveWidgetSpeed._25_mm_per_s);
		continuousAmplitude.set(EWaveWidgetAmplitude._5_mm_per_mV);
		continuousSpeed.set(EWaveWidgetSpeed._6_25_mm_per_s);
		startTime.set(0);
		nextViewStartTime.set(null);
	}

	@Override
	public void clearRecordingData() {
		// Only clears recording-level data: start and end time, a time zone offset of 0,
		// interpretations, lead configuration, samples and events. Patient, visit, display
		// settings and trendSampleLists are left as they are.
		filteredRhythmSampleData.cancel();
		recordingModel.recordingStartTimeProperty().set(null);
		recordingModel.recordingEndTimeProperty().set(null);
		recordingModel.timeZoneOffsetProperty().set(0);
		editorModel.getInterpretations().clear();
		leadconfig.set(ELeadConfiguration.UNDEFINED);
		// Because trendSampleLists is not cleared, hrTrendSampleData stays null until that list
		// changes again, even though the HR trend is still in the list.
		hrTrendSampleData.set(null);
		rhythmSampleData.set(null);
		eventModel.reset();
	}

	/**
	 * the amplitude when triggered in the recording.
	 */
	@Override
	public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty() {
		return rhythmAmplitude;
	}

	/**
	 * Notice: Multiply the {@link EWaveWidgetSpeed#getDoubleValue()} by the horizontal DPMM to get displayed pixels per second.
	 */
	@Override
	public ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty() {
		// Returns the live property; a change is seen at once by every binding on it.
		return rhythmSpeed;
	}

	/**
	 * the amplitude when no trigger (continuous display) is in the recording.
	 */
	@Override
	public ObjectProperty<EWaveWidgetAmplitude> continuousAmplitudeProperty() {
		return continuousAmplitude;
	}

	/**
	 * the speed when no trigger (continuous display) is in the recording.
	 */
	@Override
	public ObjectProperty<EWaveWidgetSpeed> continuousSpeedProperty() {
		return continuousSpeed;
	}

	/**
	 * the lead to pull out of the data.
	 */
	@Override
	public ObjectProperty<ISignal> rhythmLeadProperty() {
		// Not filled by fillModelWithRhythmEcgData and not changed by reset; only callers set it.
		return rhythmLead;
	}

	@Override
	public ObjectProperty<EApplicableFilter> displayFilterProperty() {
		// Bound into filteredRhythmSampleData in the constructor, so any change here is passed to
		// the filter inputs.
		return displayFilter;
	}

	@Override
	public ObjectProperty<ELeadConfiguration> leadconfigProperty() {
		return leadconfig;
	}

	@Override
	public ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty() {
		return rhythmSampleData;
	}

	@Override
	public BooleanBinding rhythmSampleDataFilteredBinding() {
		// Comes from the filtered property itself, which is where its value is worked out.
		return filteredRhythmSampleData.filteredBinding();
	}

	@Override
	public ObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty() {
		// Exposed as an ObjectProperty, but its value comes from its bound inputs (raw samples,
		// filters, recording type, device model), not from callers.
		return filteredRhythmSampleData;
	}

	@Override
	public ObservableList<IImmutableSampleList2D> getTrendSampleLists() {
		return trendSampleLists;
	}

	@Override
	public ReadOnlyObjectProperty<IImmutableSampleList2D> hrTrendSampleDataProperty() {
		// Read-only on purpose: its value is always derived from trendSampleLists by HRListener.
		return hrTrendSampleData;
	}

	@Override
	public IntegerProperty startTimeProperty() {
		return startTime;
	}

	@Override
	public ObjectProperty<Integer> nextViewStartTimeProperty() {
		return nextViewStartTime;
	}

	/*
	 * ===============================================================================
	 * RhythmEcgEventModel
	 * ===============================================================================
	 */
	@Override
	public ObjectProperty<IEventList> latestEventListProperty() {
		// The event accessors below all hand out eventModel's own properties, so changes to them
		// count in dirtyBinding and are undone by revertChanges.
		return eventModel.latestEventListProperty();
	}

	public ObjectProperty<IEventList> originalEventListProperty() {
		return eventModel.originalEventListProperty();
	}

	public ObjectProperty<Event> selectedEventProperty() {
		return eventModel.selectedEventProperty();
	}

	public ObservableList<EEventType> getDefaultEventTypes() {
		return eventModel.getDefaultEventTypes();
	}

	public ObservableList<EEventType> getSelectedEventTypes() {
		return eventModel.getSelectedEventTypes();
	}

	public ObjectProperty<Predicate<? super Event>> eventFilterProperty() {
		return eventModel.eventFilterProperty();
	}

	public ReadOnlyObjectProperty<Duration> recordingDurationProperty() {
		return eventModel.recordingDurationProperty();
	}

	/*
	 * ===============================================================================
	 * RecordingModel
	 * ===============================================================================
	 */

	@Override
	public StringProperty acquiringTechnicianProperty() {
		return recordingModel.acquiringTechnicianProperty();
	}

	@Override
	public StringProperty acquiringInstituteProperty() {
		return recordingModel.acquiringInstituteProperty();
	}

	@Override
	public StringProperty acquiringDepartmentProperty() {
		return recordingModel.acquiringDepartmentProperty();
	}

	@Override
	public StringProperty relatedDepartmentProperty() {
		return recordingModel.relatedDepartmentProperty();
	}

	@Override
	public StringProperty relatedInstituteProperty() {
		return recordingModel.relatedInstituteProperty();
	}

	@Override
	public ObjectProperty<Period> ageProperty() {
		return recordingModel.ageProperty();
	}

	@Override
	public ObjectProperty<Integer> recordingHeightProperty() {
		// Changes to this property, made while the listeners are attached, are copied into
		// patientHeightProperty.
		return recordingModel.recordingHeightProperty();
	}

	@Override
	public ObjectProperty<Integer> recordingWeightProperty() {
		// As with height, a change here is copied into patientWeightProperty by the recording
		// weight listener.
		return recordingModel.recordingWeightProperty();
	}

	@Override
	public ObjectBinding<Float> recordingBMIBinding() {
		return recordingModel.recordingBMIBinding();
	}

	@Override
	public ObjectProperty<EPacemaker> recordingPacemakerProperty() {
		// Changes are copied into patientPacemakerProperty by the recording pacemaker listener.
		return recordingModel.recordingPacemakerProperty();
	}

	@Override
	public BooleanProperty editRecordingEnabledProperty() {
		return recordingModel.editRecordingEnabledProperty();
	}

	@Override
	public BooleanProperty revalidateRecordingEnabledProperty() {
		return recordingModel.revalidateRecordingEnabledProperty();
	}

	@Override
	public StringProperty recordingUUIDProperty() {
		return recordingModel.recordingUUIDProperty();
	}

	@Override
	public StringProperty externalRecordingIdProperty() {
		return recordingModel.externalRecordingIdProperty();
	}

	@Override
	public StringProperty deviceIdProperty() {
		return recordingModel.deviceIdProperty();
	}

	@Override
	public StringProperty deviceModelProperty() {
		// Also an input of filteredRhythmSampleData through the binding in the constructor.
		return recordingModel.deviceModelProperty();
	}

	@Override
	public StringProperty deviceVersionProperty() {
		return recordingModel.deviceVersionProperty();
	}

	@Override
	public StringProperty indicationProperty() {
		return recordingModel.indicationProperty();
	}

	@Override
	public ObjectProperty<Long> jobIdProperty() {
		return recordingModel.jobIdProperty();
	}

	@Override
	public StringProperty roomProperty() {
		return recordingModel.roomProperty();
	}

	@Override
	public ListProperty<Medication> getMedications() {
		return recordingModel.getMedications();
	}

	@Override
	public ReadOnlyBooleanProperty digitalisProperty() {
		return recordingModel.digitalisProperty();
	}

	@Override
	public StringProperty recordingCommentProperty() {
		return recordingModel.recordingCommentProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> recordingEndTimeProperty() {
		return recordingModel.recordingEndTimeProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> recordingStartTimeProperty() {
		return recordingModel.recordingStartTimeProperty();
	}

	@Override
	public IntegerProperty timeZoneOffsetProperty() {
		return recordingModel.timeZoneOffsetProperty();
	}

	@Override
	public ObjectProperty<RecordingLock> recordingLockProperty() {
		return recordingModel.recordingLockProperty();
	}

	@Override
	public BooleanProperty readStateProperty() {
		return recordingModel.readStateProperty();
	}

	@Override
	public ReadOnlyObjectProperty<ERecordingSyncState> syncStateProperty() {
		return recordingModel.syncStateProperty();
	}

	@Override
	public ReadOnlyObjectProperty<ERecordingState> recordingStateProperty() {
		return recordingModel.recordingStateProperty();
	}

	@Override
	public ObjectProperty<ERecordingType> recordingTypeProperty() {
		// Bound into filteredRhythmSampleData; fillModelWithRecordingData accepts only
		// RestingRhythm for it.
		return recordingModel.recordingTypeProperty();
	}

	@Override
	public StringProperty studyIdProperty() {
		return recordingModel.studyIdProperty();
	}

	@Override
	public StringProperty studyDescriptionProperty() {
		return recordingModel.studyDescriptionProperty();
	}

	@Override
	public StringProperty diagnosisProperty() {
		return recordingModel.diagnosisProperty();
	}

	@Override
	public StringProperty orderingProviderProperty() {
		return recordingModel.orderingProviderProperty();
	}

	@Override
	public StringProperty applicationIdProperty() {
		return recordingModel.applicationIdProperty();
	}

	@Override
	public StringProperty serialNrProperty() {
		return recordingModel.serialNrProperty();
	}

	@Override
	public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty() {
		return recordingModel.interpretationCategoryProperty();
	}

	/*
	 * ===============================================================================
	 * VisitModel
	 * ===============================================================================
	 */

	@Override
	public StringProperty attendingPhysicianProperty() {
		return visitModel.attendingPhysicianProperty();
	}

	@Override
	public StringProperty attendingInstituteProperty() {
		return visitModel.attendingInstituteProperty();
	}

	@Override
	public StringProperty attendingDepartmentProperty() {
		return visitModel.attendingDepartmentProperty();
	}

	@Override
	public StringProperty locationProperty() {
		return visitModel.locationProperty();
	}

	@Override
	public StringProperty referringPhysicianProperty() {
		return visitModel.referringPhysicianProperty();
	}

	@Override
	public StringProperty referringInstituteProperty() {
		return visitModel.referringInstituteProperty();
	}

	@Override
	public StringProperty referringDepartmentProperty() {
		return visitModel.referringDepartmentProperty();
	}

	@Override
	public StringProperty visitUUIDProperty() {
		return visitModel.visitUUIDProperty();
	}

	@Override
	public StringProperty visitIdProperty() {
		return visitModel.visitIdProperty();
	}

	@Override
	public IntegerProperty visitDatasourceProperty() {
		return visitModel.visitDatasourceProperty();
	}

	/*
	 * ===============================================================================
	 * PatientModel
	 * ===============================================================================
	 */

	@Override
	public ObjectProperty<LocalDate> dateOfBirthProperty() {
		return patientModel.dateOfBirthProperty();
	}

	@Override
	public ObjectProperty<EEthnicity> ethnicityProperty() {
		return patientModel.ethnicityProperty();
	}

	@Override
	public StringProperty firstnameProperty() {
		return patientModel.firstnameProperty();
	}

	@Override
	public ObjectProperty<EGender> genderProperty() {
		return patientModel.genderProperty();
	}

	@Override
	public ObjectProperty<Integer> patientHeightProperty() {
		// This value can be overwritten whenever recordingHeightProperty changes, except while
		// patient or recording data is being loaded.
		return patientModel.patientHeightProperty();
	}

	@Override
	public StringProperty lastnameProperty() {
		return patientModel.lastnameProperty();
	}

	@Override
	public StringProperty alternatePatientIdProperty() {
		return patientModel.alternatePatientIdProperty();
	}

	@Override
	public StringProperty initialsProperty() {
		return patientModel.initialsProperty();
	}

	@Override
	public ObjectProperty<EPacemaker> patientPacemakerProperty() {
		return patientModel.patientPacemakerProperty();
	}

	@Override
	public StringProperty patientUUIDProperty() {
		return patientModel.patientUUIDProperty();
	}

	@Override
	public StringProperty patientIdProperty() {
		return patientModel.patientIdProperty();
	}

	@Override
	public ObjectProperty<Integer> patientWeightProperty() {
		return patientModel.patientWeightProperty();
	}

	@Override
	public ObjectBinding<Float> patientBMIBinding() {
		return patientModel.patientBMIBinding();
	}

	@Override
	public StringProperty accountNumberProperty() {
		return patientModel.accountNumberProperty();
	}

	@Override
	public StringProperty anamneseProperty() {
		return patientModel.anamneseProperty();
	}

	@Override
	public StringProperty maidenNameProperty() {
		return patientModel.maidenNameProperty();
	}

	@Override
	public StringProperty socialSecurityNumberProperty() {
		return patientModel.socialSecurityNumberProperty();
	}

	@Override
	public ObjectProperty<RecordingFile> semaFileProperty() {
		// The file properties below belong to the recording model even though they sit among the
		// patient accessors.
		return recordingModel.semaFileProperty();
	}

	@Override
	public ObjectProperty<RecordingFile> refFileProperty() {
		return recordingModel.refFileProperty();
	}

	@Override
	public ObservableList<RecordingFile> getPdfFiles() {
		return recordingModel.getPdfFiles();
	}

	@Override
	public Patient fillPatientDataWithModel(final Patient patient) {
		// Writes only patient fields; the listeners copy values from the recording to the patient
		// and never the other way.
		return patientModel.fillPatientDataWithModel(patient);
	}

	@Override
	public Visit fillVisitDataWithModel(final Visit visit) {
		return visitModel.fillVisitDataWithModel(visit);
	}

	@Override
	public Recording fillRecordingDataWithModel(final Recording recording) {
		// Recording fields and interpretations are written into the same Recording object, so one
		// call saves both.
		recordingModel.fillRecordingDataWithModel(recording);
		editorModel.fillInterpretationDataWithModel(recording);
		return recording;
	}

	@Override
	public void fillModelWithPatientData(final Patient patient) {
		// The recording listeners are detached while the patient loads and are always reattached
		// afterwards, with no try/finally, so an exception in the patient model leaves them
		// detached.
		removeRecordingListeners();
		patientModel.fillModelWithPatientData(patient);
		addRecordingListeners();
	}

	@Override
	public void fillModelWithVisitData(final Visit visit) {
		// Visit loading is not linked to any listener, so no detaching is needed here.
		visitModel.fillModelWithVisitData(visit);
	}

	@Override
	public void fillModelWithRecordingData(final Recording recording) {
		// The type is checked before any state is changed by this method. For example, a recording
		// of another type leaves the recording and editor models unchanged.
		if (recording.getRecordingType() != ERecordingType.RestingRhythm) {
			throw new IllegalArgumentException("Expected recording type is rhythm ecg, but was: " + recording.getRecordingType());
		}
		// Without detaching, loading a recording height of 175 would overwrite a patient height of
		// 180 that was just loaded from patient data.
		removeRecordingListeners();
		recordingModel.fillModelWithRecordingData(recording);
		addRecordingListeners();
		// Interpretations are loaded from the same Recording after the listeners are back, since
		// the editor model does not change height, weight or pacemaker.
		editorModel.fillModelWithInterpretationData(recording);
	}

	@Override
	public IntegerProperty patientDatasourceProperty() {
		return patientModel.patientDatasourceProperty();
	}

	@Override
	public ObjectProperty<EAdditionalDisease> additionalDisease1Property() {
		return recordingModel.additionalDisease1Property();
	}

	@Override
	public ObjectProperty<EAdditionalDisease> additionalDisease2Property() {
		return recordingModel.additionalDisease2Property();
	}

	@Override
	public ObjectProperty<EConsciousness> consciousnessProperty() {
		return recordingModel.consciousnessProperty();
	}

	@Override
	public ObjectProperty<ESmokingStatus> smokingStatusProperty() {
		return recordingModel.smokingStatusProperty();
	}

	@Override
	public ObjectProperty<ECardioVascularDisease> cardioVascularDiseaseProperty() {
		return recordingModel.cardioVascularDiseaseProperty();
	}

	@Override
	public StringProperty genericData1Property() {
		return recordingModel.genericData1Property();
	}

	@Override
	public StringProperty genericData2Property() {
		return recordingModel.genericData2Property();
	}

	@Override
	public StringProperty genericData3Property() {
		return recordingModel.genericData3Property();
	}

	@Override
	public StringProperty trialIdProperty() {
		return recordingModel.trialIdProperty();
	}

	@Override
	public StringProperty trialOIDProperty() {
		return recordingModel.trialOIDProperty();
	}

	@Override
	public StringProperty studySiteOIDProperty() {
		return recordingModel.studySiteOIDProperty();
	}

	@Override
	public StringProperty visitCodeProperty() {
		return recordingModel.visitCodeProperty();
	}

	@Override
	public StringProperty studySiteIdProperty() {
		return recordingModel.studySiteIdProperty();
	}

	@Override
	public StringProperty randomizationIdProperty() {
		return recordingModel.randomizationIdProperty();
	}

	@Override
	public BooleanProperty emergencyProperty() {
		return recordingModel.emergencyProperty();
	}

	@Override
	public StringProperty orderIdProperty() {
		return recordingModel.orderIdProperty();
	}

	@Override
	public StringProperty orderProtocolProperty() {
		return recordingModel.orderProtocolProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> visitStartTimeProperty() {
		return visitModel.visitStartTimeProperty();
	}

	@Override
	public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
		// Returns the same field as the display powerline filter, which is also the filtered
		// property's powerline input and is filled from and written back to RestingRhythmEcgData.
		return displayPowerlineFilter;
	}

	/*
	 * ===========================================================================
	 * 
	 * RecordingEditingModel
	 * 
	 * ===========================================================================
	 */

	@Override
	public BooleanProperty newRecordingProperty() {
		return recordingModel.newRecordingProperty();
	}

	@Override
	public BooleanProperty readOnlyProperty() {
		return recordingModel.readOnlyProperty();
	}

	@Override
	public BooleanExpression editableBinding() {
		// The same expression that the editor's recordingEditableProperty is bound to in the
		// constructor.
		return recordingModel.editableBinding();
	}

	@Override
	public BooleanExpression hasNoPdfBinding() {
		return recordingModel.hasNoPdfBinding();
	}
	
	@Override
	public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
		return recordingModel.interpretationAlgorithmProperty();
	}

	/*
	 * ===========================================================================
	 * 
	 * InterpretationEditorModel
	 * 
	 * ===========================================================================
	 */

	@Override
	public BooleanProperty automaticInterpretationEnabledProperty() {
		return editorModel.automaticInterpretationEnabledProperty();
	}

	@Override
	public BooleanProperty editInterpretationEnabledProperty() {
		return editorModel.editInterpretationEnabledProperty();
	}

	@Override
	public BooleanProperty validateInterpretationEnabledProperty() {
		return editorModel.validateInterpretationEnabledProperty();
	}

	@Override
	public BooleanProperty revalidateInterpretationEnabledProperty() {
		return editorModel.revalidateInterpretationEnabledProperty();
	}

	@Override
	public ObservableList<Interpretation> getInterpretations() {
		return editorModel.getInterpretations();
	}

	@Override
	public BooleanProperty recordingEditableProperty() {
		return editorModel.recordingEditableProperty();
	}

	@Override
	public ReadOnlyObjectProperty<Interpretation> latestInterpretationProperty() {
		return editorModel.latestInterpretationProperty();
	}

	@Override
	public ObjectProperty<Interpretation> editedInterpretationProperty() {
		return editorModel.editedInterpretationProperty();
	}

	@Override
	public ReadOnlyObjectProperty<Interpretation> activeInterpretationProperty() {
		return editorModel.activeInterpretationProperty();
	}

	@Override
	public ReadOnlyStringProperty counterProperty() {
		return editorModel.counterProperty();
	}

	@Override
	public ReadOnlyStringProperty headerProperty() {
		return editorModel.headerProperty();
	}
	
	@Override
	public BooleanExpression interpretationValidatableBinding() {
		return editorModel.interpretationValidatableBinding();
	}

	@Override
	public BooleanExpression interpretationEditableBinding() {
		return editorModel.interpretationEditableBinding();
	}

	@Override
	public BooleanExpression isNewestInterpretation() {
		return editorModel.isNewestInterpretation();
	}

	@Override
	public BooleanExpression isOldestInterpretation() {
		return editorModel.isOldestInterpretation();
	}

	@Override
	public ReadOnlyObjectProperty<ResponsiblePerson> describedByProperty() {
		return editorModel.describedByProperty();
	}

	@Override
	public ReadOnlyObjectProperty<ResponsiblePerson> validatedByProperty() {
		return editorModel.validatedByProperty();
	}

	@Override
	public void selectNewerInterpretation() {
		editorModel.selectNewerInterpretation();
	}

	@Override
	public void selectOlderInterpretation() {
		editorModel.selectOlderInterpretation();
	}

	@Override
	public void duplicateNewestInterpretationIfNecessary(String currentText, Set<TextBlockRef> textBlockRefs) {
		editorModel.duplicateNewestInterpretationIfNecessary(currentText, textBlockRefs);
	}

	@Override
	public void updateInterpretationCategory() {
		editorModel.updateInterpretationCategory();
	}

	@Override
	public ReadOnlyObjectProperty<EInterpretationCategory> categoryOfActiveInterpretationProperty() {
		return editorModel.categoryOfActiveInterpretationProperty();
	}

	@Override
	public void validateNewestInterpretation() {
		editorModel.validateNewestInterpretation();
	}

	@Override
	public void addInterpretation(Interpretation newInterpretation) {
		editorModel.addInterpretation(newInterpretation);
	}

	@Override
	public void switchToManual() {
		editorModel.switchToManual();
	}

	@Override
	public Recording fillInterpretationDataWithModel(Recording recording) {
		// Calling this on its own writes only interpretations; fillRecordingDataWithModel already
		// includes this step.
		return editorModel.fillInterpretationDataWithModel(recording);
	}

	@Override
	public void fillModelWithInterpretationData(Recording recording) {
		editorModel.fillModelWithInterpretationData(recording);
	}

	/*
	 * ===========================================================================
	 * 
	 * Misc
	 * 
	 * ===========================================================================
	 */

	@Override
	public BooleanExpression dirtyBinding() {
		// Builds a new OR chain on each call, so callers should keep the result instead of calling
		// this many times. It is true as soon as any one of the five sub-models is dirty.
		return patientModel.dirtyBinding().or(visitModel.dirtyBinding()).or(recordingModel.dirtyBinding()).or(editorModel.dirtyBinding()).or(eventModel.dirtyBinding());
	}

	@Override
	public boolean isDirty(Property<?> property) {
		// Asks each sub-model in turn and stops at the first one that reports the property as
		// dirty. A property owned by none of them gives false.
		return patientModel.isDirty(property) || visitModel.isDirty(property) || recordingModel.isDirty(property) || editorModel.isDirty(property)
				|| eventModel.isDirty(property);
	}

	@Override
	public void revertChanges() {
		// The recording listeners stay attached here. Any change that revertChanges makes to
		// recording height, weight or pacemaker is therefore copied to the patient model, and
		// because the patient is reverted first, the recording's values win.
		patientModel.revertChanges();
		visitModel.revertChanges();
		recordingModel.revertChanges();
		editorModel.revertChanges();
		eventModel.revertChanges();
	}

	/*
	 * ===========================================================================
	 * 
	 * HRListener
	 * 
	 * ===========================================================================
	 */

	private class HRListener implements InvalidationListener {

		@Override
		public void invalidated(Observable observable) {
			// Recomputes from the whole list on each change instead of looking at what changed, so
			// the result depends only on the current list.
			hrTrendSampleData.set(findHrTrend());
		}

		/**
		 * Returns the first trend list whose metadata signal ids include HR. For example, with
		 * three lists where only the second has HR, the second is returned; if two have HR, the
		 * earlier one wins. It returns null when no list has HR.
		 */
		private IImmutableSampleList2D findHrTrend() {
			// An empty list gives null here, the same result the loop would give.
			if (trendSampleLists.isEmpty()) {
				return null;
			}
			for (IImmutableSampleList2D trend : trendSampleLists) {
				if (trend.getMetaData().getSignalIds().contains(ENumericSignal.HR)) {
					return trend;
				}
			}
			return null;
		}
	}

}
