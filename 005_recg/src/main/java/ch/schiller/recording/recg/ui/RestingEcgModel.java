/*
 * Holds the editable JavaFX state of one resting ECG recording by combining a patient, visit,
 * recording and interpretation-editor model behind one interface, and adds its own properties for
 * signals, measurements and display settings. Data comes in through fillModelWithRestingEcgData
 * and goes out through fillRestingEcgDataWithModel, which keeps the original measurements and
 * average beats and stores edited ones as a timestamped remeasure entry. Listeners keep shared
 * state in step: three flags mirror the interpretation algorithm, blood pressure and CCAA fields
 * are copied both ways to the measurement set, and recording height, weight and pacemaker are
 * copied into the patient model. Changes to inputs of the automatic interpretation add a reason to
 * reinterpretationReasons. Bulk loads and reset detach those listeners first, then clear the
 * reasons and the dirty flags, so a freshly loaded state is neither flagged nor dirty.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.ImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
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
import ch.schiller.ui.DirtyFlagSupport;
import ch.schiller.ui.SampleListEqualityFunction;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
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
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class RestingEcgModel implements IRestingEcgModel {

	/**
	 * Twelve-lead set with aVR; triggerEtmRecalc treats a lead configuration holding all of these
	 * as complete.
	 */
	private static final List<ISignal> ETM_SIGNALS_AVR = Collections.unmodifiableList(
			Arrays.asList(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III, EECGSignal.ECG_aVF, EECGSignal.ECG_aVL,
					EECGSignal.ECG_aVR, EECGSignal.ECG_V1, EECGSignal.ECG_V2, EECGSignal.ECG_V3, EECGSignal.ECG_V4, EECGSignal.ECG_V5,
					EECGSignal.ECG_V6));

	/**
	 * Same twelve leads as ETM_SIGNALS_AVR except that NaVR replaces aVR, so a configuration with
	 * either variant counts as a full set.
	 */
	private static final List<ISignal> ETM_SIGNALS_NAVR = Collections.unmodifiableList(
			Arrays.asList(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III, EECGSignal.ECG_aVF, EECGSignal.ECG_aVL,
					EECGSignal.ECG_NaVR, EECGSignal.ECG_V1, EECGSignal.ECG_V2, EECGSignal.ECG_V3, EECGSignal.ECG_V4, EECGSignal.ECG_V5,
					EECGSignal.ECG_V6));

	/**
	 * Tracks the two properties registered through include below; they feed dirtyBinding, isDirty
	 * and revertChanges, and reset() marks the current values as the clean baseline.
	 */
	@SuppressWarnings("deprecation")
	private final DirtyFlagSupport dirtyFlagSupport = new DirtyFlagSupport();

	private final IPatientModel patientModel;
	private final IVisitModel   visitModel;
	private final IRecordingModel recordingModel;

	private final IInterpretationEditorModel editorModel;

	/**
	 * Current, possibly edited measurement set. It is dirty-tracked, and its change listener
	 * copies blood pressure and CCAA values into their own properties.
	 */
	private final ObjectProperty<IImmutableMeasurementSet>  measurements = dirtyFlagSupport.include(
			new SimpleObjectProperty<>(null, "measurements", new ImmutableMeasurementSet()));
	/**
	 * Measurement set as loaded, not dirty-tracked; fillRestingEcgDataWithModel compares against
	 * it and writes it back as the primary measurements.
	 */
	private final ObjectProperty<IImmutableMeasurementSet>  originalMeasurements = new SimpleObjectProperty<>(null, "originalMeasurements", new ImmutableMeasurementSet());

	/**
	 * Raw rhythm samples; this is the input bound into filteredRhythmSampleData.
	 */
	private final ObjectProperty<IImmutableSampleList2D>   rhythmSampleData = new SimpleObjectProperty<>();
	/**
	 * Produces the filtered rhythm from the raw samples, recording type, device model and both
	 * display filters, all bound in the constructor; its running state is exposed by
	 * filteringProperty.
	 */
	private final FilteredRhythmProperty filteredRhythmSampleData = new FilteredRhythmProperty();

	/**
	 * Dirty tracking for the average beat uses SampleListEqualityFunction instead of plain equals
	 * to decide whether the value changed.
	 */
	private final ObjectProperty<IImmutableSampleList2D>   averageSampleData = dirtyFlagSupport.include(
			new SimpleObjectProperty<>(null, "averageSampleData"),
			new SampleListEqualityFunction());
	/**
	 * Average beat as loaded; kept as the primary average when saving, while an edited one goes
	 * into the reinterpretation map.
	 */
	private final ObjectProperty<IImmutableSampleList2D>   originalAverageSampleData = new SimpleObjectProperty<>(null, "originalAverageSampleData");

	/**
	 * Its signal list decides in triggerEtmRecalc whether a full twelve-lead set is present.
	 */
	private final ObjectProperty<ELeadConfiguration>leadconfig = new SimpleObjectProperty<>(null, "leadconfig", ELeadConfiguration.UNDEFINED);

	private final ObjectProperty<EPowerlineFilter> displayPowerlineFilter = new SimpleObjectProperty<>(null, "displayPowerlineFilter", EPowerlineFilter.OFF);

	private final ObjectProperty<EApplicableFilter>  displayFilter    = new SimpleObjectProperty<>(null, "displayFilter", EApplicableFilter.OFF);

	/**
	 * Display defaults; reset() restores these same four values.
	 */
	private final ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV );
	private final ObjectProperty<EWaveWidgetSpeed>   rhythmSpeed     = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);
	private final ObjectProperty<EWaveWidgetAmplitude> averageAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV );
	private final ObjectProperty<EWaveWidgetSpeed>   averageSpeed     = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);

	/**
	 * Both start as null and hold ISignal.UNDEFINED after reset().
	 */
	private final ObjectProperty<ISignal> rhythmLead1       = new SimpleObjectProperty<>();
	private final ObjectProperty<ISignal> rhythmLead2       = new SimpleObjectProperty<>();

	/**
	 * Mirrors whether interpretationAlgorithm is CCAA and gates writeCCAAInfoToMeasurements.
	 */
	private final BooleanProperty         ccaaEnabled       = new SimpleBooleanProperty(null, "ccaaEnabled");
	private final BooleanProperty         ccaaBypass        = new SimpleBooleanProperty(null, "ccaaBypass");
	/**
	 * Held as a Duration here and stored in the measurement set as whole seconds.
	 */
	private final ObjectProperty<Duration> ccaaChestPainTime = new SimpleObjectProperty<>(null, "ccaaChestPainTime", Duration.ZERO);

	/**
	 * Mirror the Athlete and Athlete2017 algorithms the same way ccaaEnabled mirrors CCAA.
	 */
	private final BooleanProperty         etmSportEnabled   = new SimpleBooleanProperty(null, "etmSportEnabled");
	private final BooleanProperty etmSport2017Enabled = new SimpleBooleanProperty(null, "etmSport2017Enabled");

	/**
	 * Null means no value; writing null removes the matching NIBP entry from the measurement set.
	 */
	private final ObjectProperty<Integer> systolicBp        = new SimpleObjectProperty<>(null, "systolicBp");
	private final ObjectProperty<Integer> diastolicBp       = new SimpleObjectProperty<>(null, "diastolicBp");

	/**
	 * Each reason appears at most once because triggerEtmRecalc skips a reason that is already
	 * present.
	 */
	private final ObservableList<EReinterpretationReason> reinterpretationReasons = FXCollections.observableArrayList();

	/**
	 * True while at least one reason is recorded; clearing the list turns it false again.
	 */
	private final BooleanBinding reinterpretationRecommended = Bindings.createBooleanBinding(
			() -> !reinterpretationReasons.isEmpty(),
			reinterpretationReasons);


	/**
	 * Kept in fields so the same listener instances can be removed again; removeListener only
	 * detaches an instance that was added.
	 */
	private final InvalidationListener genderEtmRecalcListener                 = event -> triggerEtmRecalc(EReinterpretationReason.Gender);
	private final InvalidationListener ageEtmRecalcListener                    = event -> triggerEtmRecalc(EReinterpretationReason.Age);
	private final InvalidationListener digitalisEtmRecalcListener              = event -> triggerEtmRecalc(EReinterpretationReason.Digitalis);
	private final InvalidationListener intAlgoEtmRecalcListener                = event -> triggerEtmRecalc(EReinterpretationReason.InterpretationAlgorhythm);
	private final InvalidationListener measurementsEtmRecalcListener           = event -> triggerEtmRecalc(EReinterpretationReason.Measurements);
	private final InvalidationListener ccaaBypassRecalcListener                = event -> triggerEtmRecalc(EReinterpretationReason.CCAABypass);
	private final InvalidationListener ccaaChestPainTimeRecalcListener         = event -> triggerEtmRecalc(EReinterpretationReason.CCAAChestPainTime);

	/**
	 * Copy recording values into the patient model; assigned in the constructor and detached while
	 * recording or patient data is loaded.
	 */
	private final ChangeListener<Integer> recordingHeightListener;
	private final ChangeListener<Integer> recordingWeightListener;
	private final ChangeListener<EPacemaker> recordingPacemakerListener;


	/**
	 * Builds fresh sub-models; the other constructor wires them together.
	 */
	public RestingEcgModel() {
		this(new PatientModel(), new VisitModel(), new RecordingModel(), new InterpretationEditorModel());
	}

	/**
	 * The four sub-models are stored as given and are not null-checked; all delegate getters and
	 * fill methods use them directly.
	 */
	public RestingEcgModel(final IPatientModel patientModel,
	                       final IVisitModel visitModel,
	                       final IRecordingModel recordingModel,
	                       final IInterpretationEditorModel editorModel) {

		this.patientModel = patientModel;
		this.visitModel = visitModel;
		this.recordingModel = recordingModel;
		this.editorModel = editorModel;

		// Each change of a recording value overwrites the patient's value; for example setting
		// recording weight to 80 sets patient weight to 80.
		recordingHeightListener = (obs, oldValue, newValue) -> patientModel.patientHeightProperty().set(newValue);
		recordingWeightListener = (obs, oldValue, newValue) -> patientModel.patientWeightProperty().set(newValue);
		recordingPacemakerListener = (obs, oldValue, newValue) -> patientModel.patientPacemakerProperty().set(newValue);

		// Any change of recording type, device model, display filter, powerline filter or raw
		// rhythm samples reaches the filter through these bindings.
		filteredRhythmSampleData.recordingTypeProperty().bind(recordingTypeProperty());
		filteredRhythmSampleData.deviceModelProperty().bind(deviceModelProperty());
		filteredRhythmSampleData.displayFilterProperty().bind(displayFilter);
		filteredRhythmSampleData.displayPowerlineFilterProperty().bind(displayPowerlineFilter);
		filteredRhythmSampleData.rawSampleDataProperty().bind(rhythmSampleData);

		// Needs the final listener fields set above, since registerListeners attaches them.
		registerListeners();

		// Being bound, the editor's recordingEditable cannot be set directly afterwards; it
		// follows the recording model's editable binding.
		editorModel.recordingEditableProperty().bind(recordingModel.editableBinding());
		// The category is recomputed when the latest interpretation or the active interpretation's
		// category changes.
		recordingModel.interpretationCategoryProperty().bind(Bindings.createObjectBinding(() -> {
			final Interpretation latestInterpretation = editorModel.latestInterpretationProperty().get();
			final EInterpretationCategory activeCategory = editorModel.categoryOfActiveInterpretationProperty().get();
			// When the active interpretation is the latest one, the editor's live category wins.
			if (Objects.equals(activeInterpretationProperty().get(), latestInterpretation)) {
				return activeCategory;
			} else {
				// Otherwise the latest interpretation's stored category is used, or Undefined when
				// there is no interpretation yet.
				return latestInterpretation == null ? EInterpretationCategory.Undefined : latestInterpretation.getCategory();
			}
		}, editorModel.latestInterpretationProperty(), editorModel.categoryOfActiveInterpretationProperty()));

	}


	/**
	 * Every flag below mirrors whether interpretationAlgorithm equals its own value. Switching a
	 * flag on selects its algorithm and switching it off selects Normal while that algorithm is
	 * still selected. The algorithm listeners
	 * then set each flag to match, and the round trip stops once all flags agree with the
	 * algorithm.
	 */
	private void registerListeners() {
		// Attached first, so the algorithm's own recalc listener is in place before the flag-sync
		// listeners below.
		addEtmRecalcListeners();

		// Switching the flag off only falls back to Normal when CCAA is still selected, so turning
		// it off after another algorithm was chosen leaves that algorithm untouched.
		ccaaEnabled.addListener((obs, oldValue, newValue) -> {
			if (newValue || recordingModel.interpretationAlgorithmProperty().get() == EInterpretationAlgorithm.CCAA) {
				recordingModel.interpretationAlgorithmProperty().set(newValue ? EInterpretationAlgorithm.CCAA : EInterpretationAlgorithm.Normal);
			}
		});
		// For example selecting Athlete sets ccaaEnabled to false, whose listener then sees the
		// algorithm is not CCAA and changes nothing.
		recordingModel.interpretationAlgorithmProperty().addListener(
				(obs, oldValue, newValue) -> ccaaEnabled.set(newValue == EInterpretationAlgorithm.CCAA)
		);

		etmSportEnabled.addListener((obs, oldValue, newValue) -> {
			if (newValue || recordingModel.interpretationAlgorithmProperty().get() == EInterpretationAlgorithm.Athlete) {
				recordingModel.interpretationAlgorithmProperty().set(newValue ? EInterpretationAlgorithm.Athlete : EInterpretationAlgorithm.Normal);
			}
		});
		recordingModel.interpretationAlgorithmProperty().addListener(
				(obs, oldValue, newValue) -> etmSportEnabled.set(newValue == EInterpretationAlgorithm.Athlete)
		);
		etmSport2017Enabled.addListener((obs, oldValue, newValue) -> {
			if (newValue || recordingModel.interpretationAlgorithmProperty().get() == EInterpretationAlgorithm.Athlete2017) {
				recordingModel.interpretationAlgorithmProperty().set(newValue ? EInterpretationAlgorithm.Athlete2017 : EInterpretationAlgorithm.Normal);
			}
		});
		recordingModel.interpretationAlgorithmProperty().addListener(
				(obs, oldValue, newValue) -> etmSport2017Enabled.set(newValue == EInterpretationAlgorithm.Athlete2017)
		);

		addRecordingListeners();

		// Each new measurement set is read back into the CCAA and blood pressure properties; the
		// read methods set a property only when it differs, which stops the write-back loop.
		measurements.addListener((observable, oldValue, newValue) -> {
			readCCAAInfoFromMeasurements();
			readSysDiasBpFromMeasurements();
		});

		// A changed value writes a new measurement set; its listener reads back the equal value
		// and stops there.
		systolicBp.addListener((obs, oldValue, newValue) -> {
			if (!Objects.equals(oldValue, newValue)) {
				writeSysDiasBPtoMeasurements();
			}
		});
		diastolicBp.addListener((obs, oldValue, newValue) -> {
			if (!Objects.equals(oldValue, newValue)) {
				writeSysDiasBPtoMeasurements();
			}
		});
		// Both CCAA inputs write into the measurement set, but only while ccaaEnabled is true.
		ccaaBypass .addListener((obs, oldValue, newValue) -> {
			if (!Objects.equals(oldValue, newValue)) {
				writeCCAAInfoToMeasurements();
			}
		});
		ccaaChestPainTime.addListener((obs, oldValue, newValue) -> {
			if (!Objects.equals(oldValue, newValue)) {
				writeCCAAInfoToMeasurements();
			}
		});

	}

	/**
	 * Each listener calls triggerEtmRecalc with its own reason; add and remove must stay in pairs
	 * with the same seven properties.
	 */
	private void addEtmRecalcListeners() {
		patientModel.genderProperty()                     .addListener(genderEtmRecalcListener);
		recordingModel.ageProperty()                      .addListener(ageEtmRecalcListener);
		recordingModel.digitalisProperty()                .addListener(digitalisEtmRecalcListener);
		recordingModel.interpretationAlgorithmProperty()  .addListener(intAlgoEtmRecalcListener);
		measurements                                      .addListener(measurementsEtmRecalcListener);
		ccaaBypass	                                      .addListener(ccaaBypassRecalcListener);
		ccaaChestPainTime                                 .addListener(ccaaChestPainTimeRecalcListener);
	}

	/**
	 * Called before bulk loads and reset so that setting many properties does not record
	 * reinterpretation reasons.
	 */
	private void removeEtmRecalcListeners() {
		patientModel.genderProperty()                     .removeListener(genderEtmRecalcListener);
		recordingModel.ageProperty()                      .removeListener(ageEtmRecalcListener);
		recordingModel.digitalisProperty()                .removeListener(digitalisEtmRecalcListener);
		recordingModel.interpretationAlgorithmProperty()  .removeListener(intAlgoEtmRecalcListener);
		measurements                                      .removeListener(measurementsEtmRecalcListener);
		ccaaBypass	                                      .removeListener(ccaaBypassRecalcListener);
		ccaaChestPainTime                                 .removeListener(ccaaChestPainTimeRecalcListener);
	}


	/**
	 * Detached while recording data loads, so loaded recording values don't overwrite the patient
	 * values already loaded.
	 */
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

	/**
	 * True while filteredRhythmSampleData is computing a filtered rhythm.
	 */
	@Override
	public ReadOnlyBooleanProperty filteringProperty() {
		return filteredRhythmSampleData.runningProperty();
	}

	/**
	 * Expects recording, visit and patient to be non-null in the given data, since they are read
	 * without checks. The recording-type check inside fillModelWithRecordingData runs after
	 * patient and visit data were already loaded.
	 */
	@Override
	public void fillModelWithRestingEcgData(final RestingEcgData recordingData) {
		// Patient, visit and recording fill methods each detach and reattach the recalc listeners
		// themselves.
		fillModelWithPatientData(recordingData.getRecording().getVisit().getPatient());
		fillModelWithVisitData(recordingData.getRecording().getVisit());
		fillModelWithRecordingData(recordingData.getRecording());
		try {
			// The measurements change listener that reads blood pressure and CCAA values stays
			// attached, so those properties follow the loaded set.
			removeEtmRecalcListeners();
			// Edited values go into the tracked properties and the as-loaded values into the
			// original ones, mirroring how fillRestingEcgDataWithModel writes them back.
			averageSampleData.set(recordingData.getLatestAverageSampleList());
			originalAverageSampleData.set(recordingData.getAverageSampleList());
			measurements.set(recordingData.getLatestMeasurementSet());
			originalMeasurements.set(recordingData.getMeasurementMap());
			displayPowerlineFilter.set(recordingData.getDisplayedPowerlineFilter());
			rhythmSampleData.set(recordingData.getRhythmSampleList());

			leadconfig.set(recordingData.getLeadConfig());
		} finally {
			// Runs even when a setter throws, so listeners always come back and the loaded state
			// starts with no reasons and no dirty flags.
			addEtmRecalcListeners();
			reinterpretationReasons.clear();
			// Last, so writes caused by listeners during loading count as part of the clean
			// baseline.
			dirtyFlagSupport.reset();
		}
	}

	/**
	 * Writes the model into the given data object and returns that same object.
	 */
	@Override
	public RestingEcgData fillRestingEcgDataWithModel(final RestingEcgData recordingData) {
		// A remeasure is stored only when a tracked value is dirty and also differs from its
		// original; reverting an edit by hand therefore stores nothing.
		if ((isDirty(measurements) && ! originalMeasurements.get().equals(measurements.get()))
				|| (isDirty(averageSampleData) &&! new SampleListEqualityFunction().isEqual(originalAverageSampleData.get(), averageSampleData.get()))) {
			final ZonedDateTime timestamp = ZonedDateTime.now();
			// Copied into a TreeMap so entries stay sorted by time; for example an existing entry
			// at T1 plus an edit now gives two entries, T1 then now.
			final SortedMap<ZonedDateTime, RestingEcgData.RestingRemeasure> reinterpretationMap = new TreeMap<>(recordingData.getReinterpretationMap());
			// The current timestamp is the map key, so each qualifying save adds a new entry
			// rather than replacing one.
			reinterpretationMap.put(timestamp,
					new RestingEcgData.RestingRemeasure(timestamp, averageSampleData.get(), measurements.get()));
			recordingData.setReinterpretationMap(reinterpretationMap);
		}
		// Keep the original measurements; edited ones are stored in the reinterpretation map
		recordingData.setAverageSampleList(originalAverageSampleData.get());
		recordingData.setMeasurementMap   (originalMeasurements.get());

		// Rhythm samples, lead configuration and powerline filter are written as they stand,
		// without a separate original copy.
		recordingData.setRhythmSampleList(rhythmSampleData.get());
		recordingData.setLeadConfig(leadconfig.get());
		recordingData.setDisplayedPowerlineFilter(displayPowerlineFilter.get());
		// Set to true on every call regardless of the model state.
		recordingData.setAnonymous(true);

		// Missing recording, visit and patient are created and linked through addRecording and
		// addVisit so the three fill calls below have a target.
		if (recordingData.getRecording() == null) {
			recordingData.setRecording(new Recording());
		}
		if (recordingData.getRecording().getVisit() == null) {
			new Visit().addRecording(recordingData.getRecording());
		}
		if (recordingData.getRecording().getVisit().getPatient() == null) {
			new Patient().addVisit(recordingData.getRecording().getVisit());
		}

		// Recording first, which also writes the interpretations, then visit, then patient.
		fillRecordingDataWithModel(recordingData.getRecording());
		fillVisitDataWithModel(recordingData.getRecording().getVisit());
		fillPatientDataWithModel(recordingData.getRecording().getVisit().getPatient());

		return recordingData;
	}

	/**
	 * Returns every part of the model to its empty state and leaves it clean and with no
	 * reinterpretation reasons.
	 */
	@Override
	public void reset() {
		// Stops a filter run in progress before its inputs are cleared.
		filteredRhythmSampleData.cancel();
		// Without this, each reset setter below could record a reinterpretation reason.
		removeEtmRecalcListeners();

		// Each sub-model resets itself; the recording listeners stay attached while this happens.
		patientModel.reset();
		visitModel.reset();
		recordingModel.reset();
		editorModel.reset();

		// Setting an empty set fires the measurements listener, and clearing the blood pressure
		// fields writes another set through their listeners; the final dirty reset absorbs these
		// writes.
		measurements.set(new ImmutableMeasurementSet());
		originalMeasurements.set(new ImmutableMeasurementSet());
		rhythmSampleData.set(null);
		averageSampleData.set(null);
		leadconfig.set(ELeadConfiguration.UNDEFINED);
		systolicBp.set(null);
		diastolicBp.set(null);
		ccaaChestPainTime.set(Duration.ZERO);
		ccaaBypass.set(false);
		// Clearing a sport flag while its algorithm is selected switches the algorithm to Normal;
		// ccaaEnabled is not set here and follows the algorithm through its listener.
		etmSportEnabled.set(false);
		etmSport2017Enabled.set(false);
		displayPowerlineFilter.set(EPowerlineFilter.OFF);
		rhythmAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV );
		rhythmSpeed.set(EWaveWidgetSpeed._25_mm_per_s);
		averageAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV );
		averageSpeed.set(EWaveWidgetSpeed._25_mm_per_s);
		// ISignal.UNDEFINED, not null, is the reset value for both rhythm leads.
		rhythmLead1.set(ISignal.UNDEFINED);
		rhythmLead2.set(ISignal.UNDEFINED);

		addEtmRecalcListeners();
		reinterpretationReasons.clear();
		// After this the reset values are the baseline for dirty tracking.
		dirtyFlagSupport.reset();
	}

	/**
	 * Drops recording-specific signals, times, measurements and interpretations but keeps patient
	 * and visit data; unlike reset it leaves the recalc listeners attached and does not reset
	 * dirty flags.
	 */
	@Override
	public void clearRecordingData() {
		// Cancelled first so no filter run works on rhythm samples that are being removed.
		filteredRhythmSampleData.cancel();
		recordingModel.recordingStartTimeProperty().set(null);
		recordingModel.recordingEndTimeProperty().set(null);
		editorModel.getInterpretations().clear();
		leadconfig.set(ELeadConfiguration.UNDEFINED);
		rhythmSampleData.set(null);
		measurements.set(new ImmutableMeasurementSet());
		originalMeasurements.set(new ImmutableMeasurementSet());
		averageSampleData.set(null);

		// Last, so reasons recorded by the measurement and lead changes above are dropped.
		reinterpretationReasons.clear();
	}


	/**
	 * With no measurement set both fields become null; a missing NIBP entry leaves the current
	 * field value untouched.
	 */
	private void readSysDiasBpFromMeasurements() {
		if (measurements.get() == null) {
			systolicBp.set(null);
			diastolicBp.set(null);
			return;
		}

		final Measurement sysBP = measurements.get().get(ENumericSignal.NIBP_SYS);
		final Measurement diaBP = measurements.get().get(ENumericSignal.NIBP_DIA);
		// Setting only on a real difference keeps the systolic listener from writing the set
		// again.
		if (sysBP != null && !Objects.equals(systolicBp.get(), sysBP.getValue())) {
			systolicBp.set(sysBP.getValue());
		}
		if (diaBP != null && !Objects.equals(diastolicBp.get(), diaBP.getValue())) {
			diastolicBp.set(diaBP.getValue());
		}
	}

	/**
	 * With no measurement set the CCAA fields go back to their defaults, false and zero; missing
	 * entries leave the fields unchanged.
	 */
	private void readCCAAInfoFromMeasurements() {
		if (measurements.get() == null) {
			ccaaBypass.set(false);
			ccaaChestPainTime.set(Duration.ZERO);
			return;
		}

		final Measurement chestPain = measurements.get().get(ECalculatedSignal.CCAA_CHESTPAIN_INTV);
		final Measurement stenting = measurements.get().get(ECalculatedSignal.CCAA_PMI_CAB_STENTING);
		// The stored value is taken as whole seconds; for example 900 gives a chest pain time of
		// 15 minutes.
		if (chestPain != null && !Objects.equals(ccaaChestPainTime.get(), Duration.ofSeconds((long) chestPain.getValue()))) {
			ccaaChestPainTime.set(Duration.ofSeconds((long) chestPain.getValue()));
		}
		// Any non-zero value means bypass; for example 1 gives true and 0 gives false, and the
		// field is set only if it differs.
		if (stenting != null && (ccaaBypass.get() != (stenting.getValue() != 0))) {
			ccaaBypass.set(stenting.getValue() != 0);
		}
	}

	/**
	 * Does nothing without a measurement set; otherwise both NIBP entries are rewritten from the
	 * current fields.
	 */
	private void writeSysDiasBPtoMeasurements() {
		if (measurements.get() != null) {
			// The stored set is immutable, so changes go into a writable clone that then replaces
			// it.
			final IMutableMeasurementSet writableMeasurements = measurements.get().cloneWritable();
			if (systolicBp.get()!= null) {
				// For example systolic 120 and diastolic null leave NIBP_SYS at 120 and remove
				// NIBP_DIA.
				writableMeasurements.put(new Measurement(ENumericSignal.NIBP_SYS, EResolution.NONE, systolicBp.get()));
			} else {
				writableMeasurements.remove(ENumericSignal.NIBP_SYS);
			}
			if (diastolicBp.get() != null) {
				writableMeasurements.put(new Measurement(ENumericSignal.NIBP_DIA, EResolution.NONE, diastolicBp.get()));
			} else {
				writableMeasurements.remove(ENumericSignal.NIBP_DIA);
			}
			// Setting a new read-only set fires the measurements listeners, including the
			// Measurements recalc reason.
			measurements.set(writableMeasurements.cloneReadOnly());
		}
	}

	/**
	 * Skipped while CCAA is off, so bypass and chest pain edits then stay out of the measurement
	 * set.
	 */
	private void writeCCAAInfoToMeasurements() {
		if (measurements.get() != null && ccaaEnabled.get()) {
			final IMutableMeasurementSet writableMeasurements = measurements.get().cloneWritable();
			// Bypass is stored as 1 for true and 0 for false, the same encoding
			// readCCAAInfoFromMeasurements decodes.
			final Measurement bypassMeas = new Measurement(ECalculatedSignal.CCAA_PMI_CAB_STENTING, EResolution.NONE, ccaaBypass.get() ? 1 : 0);
			writableMeasurements.put(bypassMeas);
			// Seconds are narrowed to int; for example 15 minutes is stored as 900, and values
			// above Integer.MAX_VALUE seconds wrap.
			final Measurement chestpainMeas = new Measurement(ECalculatedSignal.CCAA_CHESTPAIN_INTV, EResolution.NONE,
					(int) ccaaChestPainTime.getValue().getSeconds());
			writableMeasurements.put(chestpainMeas);
			measurements.set(writableMeasurements.cloneReadOnly());
		}
	}

	/**
	 * Adds reason to reinterpretationReasons when the recording is a resting ECG, the reason is
	 * new and the input counts for this recording.
	 */
	private void triggerEtmRecalc(final EReinterpretationReason reason) {

		// Any other recording type never records a reason.
		if (recordingTypeProperty().get() != ERecordingType.RestingECG) {
			return;
		}

		// nothing to be done if recalc already triggered
		if (reinterpretationReasons.contains(reason)) {
			return;
		}

		// triggering when a full 12-lead set is present or an algorithm related input changed
		if (leadconfig.get().getSignals().containsAll(ETM_SIGNALS_AVR)
				|| leadconfig.get().getSignals().containsAll(ETM_SIGNALS_NAVR)
				|| reason == EReinterpretationReason.InterpretationAlgorhythm
						|| (reason == EReinterpretationReason.CCAABypass
						&& interpretationAlgorithmProperty().get() == EInterpretationAlgorithm.CCAA)
						|| (reason == EReinterpretationReason.CCAAChestPainTime
						&& interpretationAlgorithmProperty().get() == EInterpretationAlgorithm.CCAA)) {

			// For example reason Age with a lead set lacking V6 adds nothing, while reason
			// InterpretationAlgorhythm is added whatever the leads; CCAA reasons count without
			// full leads only while CCAA is selected.
			reinterpretationReasons.add(reason);
		}
	}


	/************************************************
	 * 
	 * UI Stuff
	 * 
	 ***********************************************/


	@Override
	public ObjectProperty<EApplicableFilter> displayFilterProperty() {
		return displayFilter;
	}

	@Override
	public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty() {
		return rhythmAmplitude;
	}

	@Override
	public ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty() {
		return rhythmSpeed;
	}

	@Override
	public ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty() {
		return averageAmplitude;
	}

	@Override
	public ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty() {
		return averageSpeed;
	}

	@Override
	public ObjectProperty<ISignal> rhythmLead1Property() {
		// The two rhythm lead properties are plain values here; nothing in this class reads them
		// except reset.
		return rhythmLead1;
	}
	@Override
	public ObjectProperty<ISignal> rhythmLead2Property() {
		return rhythmLead2;
	}

	@Override
	public BooleanProperty ccaaEnabledProperty() {
		// Setting this flag can change the interpretation algorithm through the listener in
		// registerListeners.
		return ccaaEnabled;
	}

	@Override
	public BooleanProperty ccaaBypassProperty() {
		return ccaaBypass;
	}

	@Override
	public ObjectProperty<Duration> ccaaChestPainTimeProperty() {
		return ccaaChestPainTime;
	}

	@Override
	public BooleanProperty etmSportEnabledProperty() {
		return etmSportEnabled;
	}

	@Override
	public BooleanProperty etmSport2017EnabledProperty() {
		return etmSport2017Enabled;
	}


	@Override
	public ObjectProperty<ELeadConfiguration> leadconfigProperty() {
		return leadconfig;
	}
	@Override
	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
		// Writing a new set updates the blood pressure and CCAA properties and may record a
		// Measurements reason.
		return measurements;
	}

	@Override
	public ObjectProperty<IImmutableMeasurementSet> originalMeasurementsProperty() {
		// Original values used for the remeasure comparison when saving.
		return originalMeasurements;
	}

	@Override
	public ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty() {
		return rhythmSampleData;
	}

	@Override
	public BooleanBinding rhythmSampleDataFilteredBinding() {
		// Reported by the filter property itself, not computed here.
		return filteredRhythmSampleData.filteredBinding();
	}

	/**
	 * The raw cast hands FilteredRhythmProperty out under the interface's generic return type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty() {
		return (ObjectProperty) filteredRhythmSampleData;
	}

	@Override
	public ObjectProperty<IImmutableSampleList2D> averageSampleDataProperty() {
		return averageSampleData;
	}

	@Override
	public ObjectProperty<IImmutableSampleList2D> originalAverageSampleDataProperty() {
		return originalAverageSampleData;
	}

	@Override
	public BooleanExpression isReinterpretationRecommended() {
		// Same binding instance on every call; true while any reason is recorded.
		return reinterpretationRecommended;
	}

	@Override
	public ObservableList<EReinterpretationReason> getReinterpretationReasons() {
		// The live list; callers clearing it also turn isReinterpretationRecommended false.
		return reinterpretationReasons;
	}


	/************************************************
	 * 
	 * Additional measurements/vital signs
	 * 
	 ***********************************************/

	@Override
	public ObjectProperty<Integer> diastolicBpProperty() {
		// Changing either blood pressure property rewrites the NIBP entries of the measurement
		// set.
		return diastolicBp;
	}

	@Override
	public ObjectProperty<Integer> systolicBpProperty() {
		return systolicBp;
	}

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
		// A change of age records the Age reinterpretation reason.
		return recordingModel.ageProperty();
	}


	@Override
	public ObjectProperty<Integer> recordingHeightProperty() {
		// Height, weight and pacemaker set here are also copied into the patient model by the
		// recording listeners.
		return recordingModel.recordingHeightProperty();
	}
	@Override
	public ObjectProperty<Integer> recordingWeightProperty() {
		return recordingModel.recordingWeightProperty();
	}
	@Override
	public ObjectBinding<Float> recordingBMIBinding() {
		return recordingModel.recordingBMIBinding();
	}

	@Override
	public ObjectProperty<EPacemaker> recordingPacemakerProperty() {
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
	public StringProperty applicationIdProperty() {
		return recordingModel.applicationIdProperty();
	}


	@Override
	public StringProperty deviceIdProperty() {
		return recordingModel.deviceIdProperty();
	}


	@Override
	public StringProperty deviceModelProperty() {
		// Bound into the rhythm filter in the constructor.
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
		// Read-only here, but its changes still record the Digitalis reason.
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
		// Gates triggerEtmRecalc and is an input of the rhythm filter.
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
	public StringProperty serialNrProperty() {
		return recordingModel.serialNrProperty();
	}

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
	public StringProperty alternatePatientIdProperty() {
		return patientModel.alternatePatientIdProperty();
	}

	@Override
	public StringProperty initialsProperty() {
		return patientModel.initialsProperty();
	}

	@Override
	public ObjectProperty<EGender> genderProperty() {
		// A change of gender records the Gender reinterpretation reason.
		return patientModel.genderProperty();
	}

	@Override
	public ObjectProperty<Integer> patientHeightProperty() {
		// Overwritten whenever the recording height changes, and likewise weight and pacemaker
		// below.
		return patientModel.patientHeightProperty();
	}

	@Override
	public StringProperty lastnameProperty() {
		return patientModel.lastnameProperty();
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
		return patientModel.fillPatientDataWithModel(patient);
	}


	@Override
	public Visit fillVisitDataWithModel(final Visit visit) {
		return visitModel.fillVisitDataWithModel(visit);
	}


	@Override
	public Recording fillInterpretationDataWithModel(final Recording recording) {
		return editorModel.fillInterpretationDataWithModel(recording);
	}

	@Override
	public void fillModelWithInterpretationData(final Recording recording) {
		editorModel.fillModelWithInterpretationData(recording);
	}

	/**
	 * Interpretations are written into the same recording right after the recording fields.
	 */
	@Override
	public Recording fillRecordingDataWithModel(final Recording recording) {
		recordingModel.fillRecordingDataWithModel(recording);
		editorModel.fillInterpretationDataWithModel(recording);
		return recording;
	}


	/**
	 * Both listener groups are detached while the patient loads so it neither records a Gender
	 * reason nor triggers recording copies, then reattached.
	 */
	@Override
	public void fillModelWithPatientData(final Patient patient) {
		removeEtmRecalcListeners();
		removeRecordingListeners();
		patientModel.fillModelWithPatientData(patient);
		addRecordingListeners();
		addEtmRecalcListeners();
	}


	@Override
	public void fillModelWithVisitData(final Visit visit) {
		removeEtmRecalcListeners();
		visitModel.fillModelWithVisitData(visit);
		addEtmRecalcListeners();
	}


	/**
	 * Rejects every recording type other than RestingECG with IllegalArgumentException before
	 * touching any model.
	 */
	@Override
	public void fillModelWithRecordingData(final Recording recording) {
		if (recording.getRecordingType() != ERecordingType.RestingECG) {
			throw new IllegalArgumentException("Expected recording type is resting ecg, but was: "
					+ recording.getRecordingType());
		}
		removeEtmRecalcListeners();
		// Keeps loaded recording height, weight and pacemaker from overwriting the patient values.
		removeRecordingListeners();
		recordingModel.fillModelWithRecordingData(recording);
		addRecordingListeners();
		// Interpretations load after the recording listeners are back but before the recalc
		// listeners return.
		editorModel.fillModelWithInterpretationData(recording);
		addEtmRecalcListeners();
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

	/**
	 * Returns the same property that feeds the rhythm filter, so changing it refilters the rhythm.
	 */
	@Override
	public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
		return displayPowerlineFilter;
	}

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
		return recordingModel.editableBinding();
	}

	@Override
	public BooleanExpression hasNoPdfBinding() {
		return recordingModel.hasNoPdfBinding();
	}


	@Override
	public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty() {
		// Bound in the constructor, so calling set on it throws.
		return recordingModel.interpretationCategoryProperty();
	}


	@Override
	public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
		// Shared with the CCAA and sport flags, and each change records the
		// InterpretationAlgorhythm reason.
		return recordingModel.interpretationAlgorithmProperty();
	}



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
		// Bound to the recording model's editable binding in the constructor, so it cannot be set
		// directly.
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
	public void duplicateNewestInterpretationIfNecessary(final String currentText, final Set<TextBlockRef> textBlockRefs) {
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
	public void addInterpretation(final Interpretation newInterpretation) {
		editorModel.addInterpretation(newInterpretation);
	}

	@Override
	public void switchToManual() {
		editorModel.switchToManual();
	}

	/**
	 * Builds a new binding on each call; dirty when any sub-model or this class's tracked
	 * properties are dirty.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public BooleanExpression dirtyBinding() {
		return patientModel.dirtyBinding()
				.or(visitModel.dirtyBinding())
				.or(recordingModel.dirtyBinding())
				.or(editorModel.dirtyBinding())
				.or(dirtyFlagSupport.dirtyFlagProperty());
	}

	/**
	 * True if any of the four sub-models or this class's own tracker reports the property as
	 * dirty.
	 */
	@Override
	public boolean isDirty(final Property<?> property) {
		return patientModel.isDirty(property)
				||visitModel.isDirty(property)
				||recordingModel.isDirty(property)
				||editorModel.isDirty(property)
				||dirtyFlagSupport.isPropertyDirty(property);
	}

	/**
	 * Reverts each part in turn; reverting measurements fires its listener, which reloads blood
	 * pressure and CCAA fields.
	 */
	@Override
	public void revertChanges() {
		patientModel.revertChanges();
		visitModel.revertChanges();
		recordingModel.revertChanges();
		editorModel.revertChanges();
		dirtyFlagSupport.revertChanges();
	}
}
