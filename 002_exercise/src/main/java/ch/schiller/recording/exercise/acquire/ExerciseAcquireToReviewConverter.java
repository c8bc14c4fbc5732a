/*
 * Turns the state of a finished exercise acquisition into the review model in a single convert()
 * call. convert() reads out the rhythm samples and builds a working event list from the acquire
 * events. It adds record, mandatory, termination and reference events to that list, then fills the
 * review model with times, lead configuration, age, step map, references, trends, event lists and
 * global measurements. Private helpers then fill device info, acquiring technician fields and
 * interpretation text from services found through ServiceLookup. Several steps read review-model
 * values set earlier in convert(), so their order matters.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IObservableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.event.AbortCriteriaEvent;
import ch.schiller.ecg.pdms.model.event.StartRecordEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.recording.exercise.calc.ExerciseGlobalMeasurementCalculator;
import ch.schiller.recording.exercise.interpretation.ETerminationReason;
import ch.schiller.recording.exercise.interpretation.ExercisePlaceholderSupport;
import ch.schiller.recording.model.AgeCalculator;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;

import javafx.beans.property.ObjectProperty;
import javafx.util.Pair;

/**
 * The converter creates the data 'transferred' from the acquire step to the analysis / review step.
 * <p>
 * The views only interact with the models of their own step.
 * In addition to the 'direct transfer' of model properties, some
 * additional data is created during the conversion between the two steps:
 * </p>
 * <ul>
 *     <li>Device info ISerialNumber</li>
 *     <li>Acquiring technician (if the fields are still empty)</li>
 *     <li>Conversion and add Measurement map</li>
 * </ul>
 */
public class ExerciseAcquireToReviewConverter {

	/**
	 * One provider per converter instance; it supplies the record and mandatory events and builds
	 * the step map from the working event list.
	 */
	private final ExerciseDataProvider exerciseDataProvider = new ExerciseDataProvider();

	private final ExerciseEcgAcquireModel acquireModel;
	private final IExerciseEcgModel reviewModel;

	public ExerciseAcquireToReviewConverter(ExerciseEcgAcquireModel acquireModel, IExerciseEcgModel reviewModel) {
		this.acquireModel = acquireModel;
		this.reviewModel = reviewModel;
	}

	/**
	 * endTime is taken once at the start and used both for the record events and as the recording
	 * end time, so both carry the same instant.
	 */
	public void convert() {
		ZonedDateTime endTime = ZonedDateTime.now();

		//make sure everything is finished and read out
		IImmutableSampleList2D rhythmSamples = acquireModel.getAndResetRhythmEcgData();

		// Every event added in convert() and createReferenceMap goes into this mutable list, which
		// becomes the review model's original event list near the end.
		IMutableEventList eventList = acquireModel.eventListProperty().get().cloneMutable();

		//add recording events for the SMO
		exerciseDataProvider.addRecordEvents(eventList, rhythmSamples, acquireModel.leadConfigurationProperty().get(), endTime);

		//add mandatory events
		exerciseDataProvider.addMandatoryEvents(
			eventList,
			acquireModel.leadOrderProperty().get(),
			acquireModel.jPointProperty().get(),
			acquireModel.exerciseTypeProperty().get(),
			acquireModel.protocolNameStringBinding().get());

		//add the termination event if necessary
		if (acquireModel.terminationReasonProperty().get() != null) {
			// At most one abort criteria event may exist: if a termination reason is set and the
			// list already holds one, conversion stops with an exception instead of adding a
			// second.
			if (!eventList.getEvents(EEventType.ABORT_CRITERIA).isEmpty()) {
				throw new IllegalStateException("Abort event is already present!");
			}

			//the termination reason is kept in the title of the abort criteria event
			AbortCriteriaEvent ace = new AbortCriteriaEvent(
				0, (short) 1, new short[] {0}, acquireModel.terminationReasonProperty().get().name());
			eventList.add(ace);
		}

		// The review start time comes from the single START_RECORD event in the working list, not
		// from a property of the acquire model.
		StartRecordEvent startRecordEvent = eventList.getSingleEvent(EEventType.START_RECORD);

		//update model in a way that it can be saved and printed
		reviewModel.recordingStartTimeProperty().set(startRecordEvent.getDateTime());
		reviewModel.recordingEndTimeProperty().set(endTime);
		reviewModel.recordingTypeProperty().set(ERecordingType.ExerciseECG);
		reviewModel.leadconfigProperty().set(acquireModel.leadConfigurationProperty().get());
		// Age is only filled when still empty, and it needs the recording start time set just
		// above; an age already on the model is kept.
		if (reviewModel.ageProperty().get() == null) {
			reviewModel.ageProperty().set(
				AgeCalculator.calculateAge(
					reviewModel.dateOfBirthProperty().get(), reviewModel.recordingStartTimeProperty().get()));
		}

		//add rhythm
		reviewModel.rhythmSampleDataProperty().set(rhythmSamples);

		// The step map is built from the working list before createReferenceMap adds its reference
		// events, so those events are not part of what createStepMap sees.
		reviewModel.stepMapProperty().set(
			exerciseDataProvider.createStepMap(
				acquireModel.preStepProperty().get(),
				acquireModel.warmupStepProperty().get(),
				acquireModel.getLoadSteps(),
				acquireModel.getRecoverSteps(),
				eventList
			));

		// createReferenceMap both returns the reference map and appends reference events to
		// eventList, so it must run before the list is frozen into the original event list below.
		reviewModel.referencesProperty().set(
			createReferenceMap(
				acquireModel.referenceTimeProperty().getValue(),
				acquireModel.referenceRhythmProperty().getValue(),
				acquireModel.referenceAverageProperty().getValue(),
				acquireModel.referenceMeasurementsProperty().getValue(),
				eventList,
				acquireModel.getStMaxReference()
			));

		reviewModel.exerciseTypeProperty().set(acquireModel.exerciseTypeProperty().get());
		reviewModel.jPointProperty().set(acquireModel.jPointProperty().get());

		//create sample lists
		reviewModel.getTrendSampleLists().setAll(createTrendSampleLists(
			acquireModel.hrTrendProperty().get().cloneReadOnly(),
			acquireModel.ergoTrendProperty().get().cloneReadOnly(),
			acquireModel.etmTrendProperty().get().cloneReadOnly(),
			acquireModel.getBikespeedTrend()
		));

		//take the final event list
		reviewModel.originalEventListProperty().set(eventList.cloneImmutable());
		// Original and latest event lists start out as the same immutable list; only later edits
		// in the review step can make them differ.
		reviewModel.latestEventListProperty().set(reviewModel.originalEventListProperty().get());

		// createGlobalMeasurements reads the step map and the latest event list from the review
		// model, so it must stay after both are set.
		reviewModel.measurementsProperty().set(createGlobalMeasurements());

		updateDeviceInfo();
		updateAcquiringTechnician();

		// Interpretation runs last because completeAcronyms fills placeholders from the review
		// model, which is only complete at this point.
		updateInterpretation();
	}

	/**
	 * Builds one ExerciseReference per reference type and adds a matching ExerciseReferenceEvent
	 * for each, numbering the reference files from 1 upward. The pre-stress reference always gets
	 * file number 1 at referenceTime; each ST-max entry then gets the next number in the map's
	 * iteration order. Example: two J-point entries give file numbers 2 and 3, each stamped with
	 * the timestamp stored in its entry.
	 */
	private Map<EExerciseReferenceType, ExerciseReference> createReferenceMap(
		Integer referenceTime,
		IImmutableSampleList2D referenceRhythm,
		IImmutableSampleList2D referenceAverage,
		IImmutableMeasurementSet referenceMeasurements,
		IMutableEventList eventList,
		Map<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> stMaxReference) {
		// Counts up once per reference added, so event file numbers match the order in which
		// references are put into the map.
		short referenceFileCount = 1;

		// A null pre-stress rhythm, average or measurement set fails here with a
		// NullPointerException before anything is added to the map or the event list.
		Objects.requireNonNull(referenceRhythm); //It is wired up as not null
		Objects.requireNonNull(referenceAverage); //It is wired up as not null
		Objects.requireNonNull(referenceMeasurements); //It is wired up as not null

		EnumMap<EExerciseReferenceType, ExerciseReference> references
			= new EnumMap<>(EExerciseReferenceType.class);

		ExerciseReference reference = new ExerciseReference(referenceRhythm, referenceAverage);
		reference.setMeasurementMap(referenceMeasurements);
		references.put(EExerciseReferenceType.PreStressReference, reference);

		eventList.add(new ExerciseReferenceEvent(referenceTime, referenceFileCount, EExerciseReferenceType.PreStressReference, null));
		referenceFileCount++;

		// In each entry's nested pair the BigDecimal is not used here; the inner pair holds the
		// event timestamp as key and the ExerciseReference as value.
		for (var entry : stMaxReference.entrySet()) {
			references.put(
				EExerciseReferenceType.fromJPoint(entry.getKey()),
				entry.getValue().getValue().getValue()
			);

			int timestamp = entry.getValue().getValue().getKey();
			// The reference type is derived from the J-point key, so both the map key and the
			// event type match for each ST-max reference.
			eventList.add(new ExerciseReferenceEvent(timestamp, referenceFileCount, EExerciseReferenceType.fromJPoint(entry.getKey()), null));
			referenceFileCount++;
		}

		return references;
	}


	/**
	 * Collects the trends in the fixed order HR, ergometer, ETM, bike speed and skips any that are
	 * null. Example: with no ETM and no bike speed trend the result holds two lists, HR then
	 * ergometer; with all four null it is empty.
	 */
	private List<IImmutableSampleList2D> createTrendSampleLists(
		IImmutableSampleList2D hrTrend, IImmutableSampleList2D ergoTrend,
		IImmutableSampleList2D etmTrend, IImmutableSampleList2D bikespeedTrend) {

		//at the moment we simply pass through the bikespeed data
		List<IImmutableSampleList2D> trends = new ArrayList<>();
		if (hrTrend != null) {
			trends.add(hrTrend);
		}
		if (ergoTrend != null) {
			trends.add(ergoTrend);
		}
		if (etmTrend != null) {
			trends.add(etmTrend);
		}
		if (bikespeedTrend != null) {
			trends.add(bikespeedTrend);
		}

		return trends;
	}

	/**
	 * Feeds the calculator with exercise type, patient data and target formulas from the acquire
	 * model, and with the step map and latest event list already stored on the review model.
	 */
	private IImmutableMeasurementSet createGlobalMeasurements() {
		ExerciseGlobalMeasurementCalculator calculator
			= new ExerciseGlobalMeasurementCalculator(
			acquireModel.exerciseTypeProperty().get(), reviewModel.stepMapProperty().get(),
			reviewModel.latestEventListProperty().get(), acquireModel.getBikespeedTrend(),
			acquireModel.patientHeightProperty().get(), acquireModel.patientWeightProperty().get(),
			acquireModel.patientDateOfBirthProperty().get(), acquireModel.patientGenderProperty().get(),
			acquireModel.targetHRCalculationFormulaProperty().get(), acquireModel.targetLoadCalculationFormulaProperty().get()
		);
		return calculator.createMeasurements();
	}

	private void updateDeviceInfo() {
		//update device info
		IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);

		ISerialNumber serialNumber = deviceInfo.getSerialNumber();
		// A device without a serial number leaves the serial number property null instead of
		// failing.
		reviewModel.serialNrProperty().set(serialNumber != null ? serialNumber.getAsString() : null);
		reviewModel.deviceIdProperty().set(deviceInfo.getDeviceId());
		reviewModel.deviceModelProperty().set(deviceInfo.getDeviceModel());
		reviewModel.deviceVersionProperty().set(deviceInfo.getVersion().getVersionName());
		reviewModel.applicationIdProperty().set(deviceInfo.getApplicationId());
	}

	/**
	 * Technician, institute and department from the current security subject are only written into
	 * fields that are still blank, so values entered earlier are kept.
	 */
	private void updateAcquiringTechnician() {
		ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);

		if (Strings.isBlank(reviewModel.acquiringTechnicianProperty().get())) {
			reviewModel.acquiringTechnicianProperty().set(securitySubject.getPrincipal());
		}
		if (Strings.isBlank(reviewModel.acquiringInstituteProperty().get())) {
			reviewModel.acquiringInstituteProperty().set(securitySubject.getInstitute());
		}
		if (Strings.isBlank(reviewModel.acquiringDepartmentProperty().get())) {
			reviewModel.acquiringDepartmentProperty().set(securitySubject.getDepartment());
		}

		// The related department and institute always come from the device info and overwrite
		// whatever the review model held.
		reviewModel.relatedDepartmentProperty().set(ServiceLookup.lookup(IDeviceInfo.class).getDepartment());
		reviewModel.relatedInstituteProperty().set(ServiceLookup.lookup(IDeviceInfo.class).getInstitute());
	}

	/**
	 * Placeholders are completed first, then result lines are prepended, and the latest
	 * interpretation, if there is one, is added to the review model's interpretations.
	 */
	private void updateInterpretation() {
		completeAcronyms();
		addInterpretationResults();
		if (acquireModel.latestInterpretationProperty().get() != null) {
			reviewModel.getInterpretations().add(acquireModel.latestInterpretationProperty().get());
		}

	}

	/**
	 * Runs the placeholder replacement over the latest interpretation, using display and unit
	 * settings from the acquire model and values from the review model. The text is wrapped in an
	 * InterpretationDocument and converted, and the resulting HTML is written back into the same
	 * document. Without a latest interpretation nothing happens.
	 */
	private void completeAcronyms() {
		if (acquireModel.latestInterpretationProperty().get() == null) {
			return;
		}

		ExercisePlaceholderSupport templateConverter =
			new ExercisePlaceholderSupport(acquireModel.displaySecondsProperty().get(),
				acquireModel.dateFormatProperty(), acquireModel.timeFormatProperty(), acquireModel.heightUnitProperty(),
				acquireModel.weightUnitProperty());

		InterpretationDocument doc = new InterpretationDocument();
		doc.setTextBlockDocument(acquireModel.latestInterpretationProperty().get().getDocument());

		templateConverter.replacePlaceholders(reviewModel, doc);

		acquireModel.latestInterpretationProperty().get().getDocument().setText(doc.htmlTextProperty().get());
	}

	/**
	 * Prepends one translated line per result that is set on the acquire model. Because every line
	 * is inserted at offset 0, the final order is the reverse of the code order: termination
	 * reason, resting ECG, functional capacity, HR response, BP response, then the inserted
	 * newline and the earlier text.
	 */
	private void addInterpretationResults() {
		boolean anyResultAdded = acquireModel.terminationReasonProperty().get() != null ||
			acquireModel.recgResultProperty().get() != null || acquireModel.functionalCapacityProperty().get() != null ||
			acquireModel.hrResponseProperty().get() != null || acquireModel.bpResponseProperty().get() != null;

		Interpretation latest = acquireModel.latestInterpretationProperty().get();
		// A manual, unvalidated interpretation described by the current user at the current UTC
		// time is created only when there is a result to write and none exists yet.
		if (anyResultAdded && latest == null) {
			latest = new Interpretation();
			latest.setDocument(new TextBlockDocument());
			latest.setMode(EInterpretationMode.Man);
			latest.setDescribedBy(createDescribedByPersonFromCurrentUser());
			latest.setDescribedDateTime(ZonedDateTime.now(ZoneOffset.UTC));
			latest.setValidated((byte) 0);
			latest.setValidatedBy(null);
			acquireModel.getInterpretations().add(latest);
		}

		if (anyResultAdded) {
			InterpretationDocument doc = new InterpretationDocument();
			doc.setTextBlockDocument(latest.getDocument());

			// Inserted first so it ends up between the prepended result lines and any text that
			// was already there.
			doc.replace(0, 0, "\n", null);
			if (acquireModel.bpResponseProperty().get() != null) {
				String value = EnumTranslator.translate(acquireModel.bpResponseProperty().get());
				String result = I18N.translate(
					ExerciseAcquireToReviewConverter.class, "ExerciseAcquireToReviewConverter.BbResponses", value);
				doc.replace(0, 0, result, null);
			}
			if (acquireModel.hrResponseProperty().get() != null) {
				String value = EnumTranslator.translate(acquireModel.hrResponseProperty().get());
				String result = I18N.translate(
					ExerciseAcquireToReviewConverter.class, "ExerciseAcquireToReviewConverter.HrResponses", value);
				doc.replace(0, 0, result, null);
			}
			if (acquireModel.functionalCapacityProperty().get() != null) {
				String value = EnumTranslator.translate(acquireModel.functionalCapacityProperty().get());
				String result = I18N.translate(ExerciseAcquireToReviewConverter.class,
					"ExerciseAcquireToReviewConverter.FunctionalCapacity", value);
				doc.replace(0, 0, result, null);
			}
			if (acquireModel.recgResultProperty().get() != null) {
				String value = EnumTranslator.translate(acquireModel.recgResultProperty().get());
				String result = I18N.translate(ExerciseAcquireToReviewConverter.class,
					"ExerciseAcquireToReviewConverter.RestingECG", value);
				doc.replace(0, 0, result, null);
			}
			if (acquireModel.terminationReasonProperty().get() != null) {
				String value = EnumTranslator.translate(acquireModel.terminationReasonProperty().get());
				String result = I18N.translate(ExerciseAcquireToReviewConverter.class,
					"ExerciseAcquireToReviewConverter.ReasonForTermination", value);
				doc.replace(0, 0, result, null);
			}

			// The edited HTML goes into a new TextBlockDocument set on the latest interpretation,
			// replacing its previous document object.
			TextBlockDocument tbd = new TextBlockDocument();
			tbd.setText(doc.htmlTextProperty().get());
			acquireModel.latestInterpretationProperty().get().setDocument(tbd);
		}
	}

	/**
	 * Builds the described-by person from the current security subject, using the principal when
	 * the name is blank. Name, department and institute pass through Strings.left with limits of
	 * 50, 255 and 255. Without a security subject the name is "Unknown" and department and
	 * institute are left unset.
	 */
	private ResponsiblePerson createDescribedByPersonFromCurrentUser() {
		Optional<ISecuritySubject> optionalSubject = ServiceLookup.lookupOptional(ISecuritySubject.class);

		ResponsiblePerson person = new ResponsiblePerson();
		if (optionalSubject.isPresent()) {
			ISecuritySubject subject = optionalSubject.get();
			person.setName(Strings.left(Strings.isBlank(subject.getName()) ? subject.getPrincipal() : subject.getName(), 50));
			person.setDepartment(Strings.left(subject.getDepartment(), 255));
			person.setInstitute(Strings.left(subject.getInstitute(), 255));
		} else {
			person.setName("Unknown");
		}

		return person;
	}
}
