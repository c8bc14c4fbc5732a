/*
 * Holds a patient's editable data as JavaFX properties for UI binding, copies it in from a Patient
 * and back out to one, and derives a body-mass-index from height and weight. Most properties are
 * passed to a shared DirtyFlagSupport as they are built, so dirtyBinding, isDirty and
 * revertChanges work through that support; the UUID and the data source are not passed to it, and
 * the BMI is a computed binding. reset and fillModelWithPatientData set every stored property and
 * then reset the dirty-flag support. cloneMembers copies the stored values into another
 * PatientModel.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ui.DirtyFlagSupport;

import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The Class PatientModel implementing the {@link IPatientModel} interface.
 */
public final class PatientModel implements IPatientModel {

	/** The dirty flag support for this object (skip the bmi). */
	private final DirtyFlagSupport dirtyFlagSupport = new DirtyFlagSupport();

	// property declarations

	/** The id. */
	private final StringProperty id = new SimpleStringProperty(null, "id", UUID.randomUUID().toString());

	/** The patient id. */
	private final StringProperty patientId = dirtyFlagSupport.include(new SimpleStringProperty(null, "patientId"));

	/** The firstname. */
	private final StringProperty firstname = dirtyFlagSupport.include(new SimpleStringProperty(null, "firstname"));

	/** The lastname. */
	private final StringProperty lastname = dirtyFlagSupport.include(new SimpleStringProperty(null, "lastname"));

	/** The alternate patient id. */
	private final StringProperty alternatePatientId = dirtyFlagSupport
			.include(new SimpleStringProperty(null, "alternatePatientId"));

	/** The initials. */
	private final StringProperty initials = dirtyFlagSupport.include(new SimpleStringProperty(null, "initials"));

	/** The date of birth. */
	private final ObjectProperty<LocalDate> dateOfBirth = dirtyFlagSupport
			.include(new SimpleObjectProperty<>(null, "dateOfBirth"));

	/** The height. */
	private final ObjectProperty<Integer> height = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "height"));

	/** The weight. */
	private final ObjectProperty<Integer> weight = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "weight"));

	/** The Body-Mass-Index binding. */
	private final ObjectBinding<Float> bmi = createBMIBinding();

	/** The gender. */
	private final ObjectProperty<EGender> gender = dirtyFlagSupport
			.include(new SimpleObjectProperty<>(null, "gender", EGender.Undefined));

	/** The ethnicity of the patient. */
	private final ObjectProperty<EEthnicity> ethnicity = dirtyFlagSupport
			.include(new SimpleObjectProperty<>(null, "ethnicity", EEthnicity.Undefined));

	/** The pacemaker. */
	private final ObjectProperty<EPacemaker> pacemaker = dirtyFlagSupport
			.include(new SimpleObjectProperty<>(null, "pacemaker", EPacemaker.Unknown));

	/**
	 * The data source for this model (not tracked by the dirty flag support).
	 */
	private final IntegerProperty dataSource = new SimpleIntegerProperty(0);

	/** The account number. */
	private final StringProperty accountNumber = dirtyFlagSupport
			.include(new SimpleStringProperty(null, "accountNumber"));

	/** The anamnese. */
	private final StringProperty anamnese = dirtyFlagSupport.include(new SimpleStringProperty(null, "anamnese"));

	/** The maidenname. */
	private final StringProperty maidenname = dirtyFlagSupport.include(new SimpleStringProperty(null, "maidenname"));

	/** The social security number. */
	private final StringProperty socialSecurityNumber = dirtyFlagSupport
			.include(new SimpleStringProperty(null, "socialSecurityNumber"));

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty patientUUIDProperty() {
		// The UUID is not registered with the dirty-flag support, so changing it leaves the dirty
		// binding untouched; it starts as a random UUID and a new one is drawn on every reset.
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty patientIdProperty() {
		return patientId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty firstnameProperty() {
		return firstname;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty lastnameProperty() {
		return lastname;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty alternatePatientIdProperty() {
		return alternatePatientId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty initialsProperty() {
		return initials;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectProperty<LocalDate> dateOfBirthProperty() {
		return dateOfBirth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectProperty<Integer> patientHeightProperty() {
		return height;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectProperty<Integer> patientWeightProperty() {
		return weight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectBinding<Float> patientBMIBinding() {
		// The same binding instance is returned on every call; it recomputes whenever height or
		// weight changes and holds null while either is null.
		return bmi;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectProperty<EGender> genderProperty() {
		return gender;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectProperty<EEthnicity> ethnicityProperty() {
		return ethnicity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectProperty<EPacemaker> patientPacemakerProperty() {
		return pacemaker;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegerProperty patientDatasourceProperty() {
		// The data source is not registered with the dirty-flag support, so setting it never
		// affects dirtyBinding.
		return dataSource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BooleanExpression dirtyBinding() {
		// The flag comes from the dirty-flag support, so it reflects only the properties passed to
		// include when the fields were built, not the UUID or the data source.
		return dirtyFlagSupport.dirtyFlagProperty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty accountNumberProperty() {
		return accountNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty anamneseProperty() {
		return anamnese;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty maidenNameProperty() {
		return maidenname;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringProperty socialSecurityNumberProperty() {
		return socialSecurityNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// A fresh random UUID is assigned instead of null, so a reset model gets a new identity
		// rather than an empty one.
		this.id.set(UUID.randomUUID().toString());
		this.patientId.set(null);
		this.firstname.set(null);
		this.lastname.set(null);
		this.alternatePatientId.set(null);
		this.initials.set(null);
		this.dateOfBirth.set(null);
		this.height.set(null);// height in mm
		this.weight.set(null);// weight in gram
		// The enum properties return to the same defaults their fields start with (Undefined,
		// Undefined, Unknown) rather than to null.
		this.gender.set(EGender.Undefined);
		this.ethnicity.set(EEthnicity.Undefined);
		this.pacemaker.set(EPacemaker.Unknown);
		this.dataSource.set(0);// default
		this.accountNumber.set(null);
		this.anamnese.set(null);
		this.maidenname.set(null);
		this.socialSecurityNumber.set(null);
		// The dirty-flag support is reset only after every property above has been set, so none of
		// those sets come after its reset.
		this.dirtyFlagSupport.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDirty(final Property<?> property) {
		// Delegates to the dirty-flag support, which only knows the properties registered with
		// include.
		return dirtyFlagSupport.isPropertyDirty(property);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void revertChanges() {
		dirtyFlagSupport.revertChanges();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillModelWithPatientData(final Patient patient) {
		// The patient must not be null. Its id replaces the model's current UUID, random or
		// earlier.
		id.set(patient.getId());
		patientId.set(patient.getPatientId());
		firstname.set(patient.getFirstname());
		lastname.set(patient.getLastname());
		alternatePatientId.set(patient.getAlternatePatientId());
		initials.set(patient.getInitials());
		// A null birthdate clears the property instead of being passed to LocalDate.of.
		if (patient.getBirthdate() == null) {
			dateOfBirth.set(null);
		} else {
			// A new LocalDate is built from the year, month-of-year and day fields only, so any
			// time-of-day is dropped; a birthdate with year 1970, month 3 and day 15 becomes
			// LocalDate.of(1970, 3, 15).
			dateOfBirth.set(LocalDate.of(patient.getBirthdate().getYear(),
					patient.getBirthdate().get(ChronoField.MONTH_OF_YEAR), patient.getBirthdate().getDayOfMonth()));
		}
		// Height (mm) and weight (grams) are copied without conversion; the BMI binding reacts to
		// both sets.
		height.set(patient.getHeight());// height in mm
		weight.set(patient.getWeight());// weight in gram
		gender.set(patient.getGender());
		ethnicity.set(patient.getEthnicity());
		pacemaker.set(patient.getPacemaker());
		dataSource.set(patient.getDataSourceFlag());
		accountNumber.set(patient.getAccountNumber());
		anamnese.set(patient.getAnamnese());
		maidenname.set(patient.getMaidenname());
		socialSecurityNumber.set(patient.getSocialSecurityNumber());
		// Runs after all the sets above, so the dirty-flag support is reset only once every loaded
		// value is in place.
		dirtyFlagSupport.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Patient fillPatientDataWithModel(final Patient patient) {
		// Writes every property, including the UUID and the data source, onto the given instance
		// and returns that same instance; the patient must not be null.
		patient.setId(id.get());
		patient.setPatientId(patientId.get());
		patient.setFirstname(firstname.get());
		patient.setLastname(lastname.get());
		patient.setAlternatePatientId(alternatePatientId.get());
		patient.setInitials(initials.get());
		if (dateOfBirth.get() != null) {
			// The birthdate is rebuilt from its year, month and day as a new LocalDate; a null
			// model value clears the patient's birthdate.
			patient.setBirthdate(LocalDate.of(dateOfBirth.get().getYear(), dateOfBirth.get().getMonthValue(),
					dateOfBirth.get().getDayOfMonth()));
		} else {
			patient.setBirthdate(null);
		}
		// Units pass through unchanged: millimetres for height, grams for weight.
		patient.setHeight(height.get());// height in mm
		patient.setWeight(weight.get());// weight in gram
		patient.setGender(gender.get());
		patient.setEthnicity(ethnicity.get());
		patient.setPacemaker(pacemaker.get());
		patient.setDataSourceFlag(dataSource.get());
		patient.setAccountNumber(accountNumber.get());
		patient.setAnamnese(anamnese.get());
		patient.setMaidenname(maidenname.get());
		patient.setSocialSecurityNumber(socialSecurityNumber.get());
		return patient;
	}

	/**
	 * Copies the members of this patient-model into the specified target model.
	 *
	 * @param target the target model
	 * @return the patient model
	 */
	public PatientModel cloneMembers(final PatientModel target) {
		// Every stored property is copied, including the UUID, so both models end up with the same
		// id. The BMI needs no copy because the target's binding recomputes from the copied height
		// and weight.
		target.id.set(this.id.get());
		target.patientId.set(this.patientId.get());
		target.firstname.set(this.firstname.get());
		target.lastname.set(this.lastname.get());
		target.alternatePatientId.set(this.alternatePatientId.get());
		target.initials.set(this.initials.get());
		target.dateOfBirth.set(this.dateOfBirth.get());
		target.height.set(this.height.get());
		target.weight.set(this.weight.get());
		target.gender.set(this.gender.get());
		target.ethnicity.set(this.ethnicity.get());
		target.pacemaker.set(this.pacemaker.get());
		target.dataSource.set(this.dataSource.get());
		target.accountNumber.set(this.accountNumber.get());
		target.anamnese.set(this.anamnese.get());
		target.maidenname.set(this.maidenname.get());
		target.socialSecurityNumber.set(this.socialSecurityNumber.get());
		// The target's dirty-flag support is not reset here. Returning the target allows the call
		// to be chained.
		return target;
	}

	/**
	 * Creates the {@link #bmi} binding in order to compute the body-mass-index
	 * based on the current height and weight values.
	 *
	 * @return the object binding instance created
	 */
	private ObjectBinding<Float> createBMIBinding() {
		// The binding depends on height and weight, which are declared and assigned before the bmi
		// field, so they already exist when this runs. Height in mm is divided by the EHeight.m
		// factor and weight in grams by the EWeight.kg factor. If those factors turn 1750 mm into
		// 1.75 m and 70000 g into 70 kg, the result is 70 / (1.75 * 1.75), about 22.86.
		return Bindings.createObjectBinding(() -> {
			Float _height = (height.get() == null) ? null : Float.valueOf(height.get().floatValue() / EHeight.m.getFactor());
			Float _weight = (weight.get() == null) ? null : Float.valueOf(weight.get().floatValue() / EWeight.kg.getFactor());
			if (_height != null && _weight != null) {
				float fbmi = _weight / (_height * _height);
				// A zero height divides by zero, giving Infinity (or NaN when the weight is also
				// zero); Float.isFinite turns those cases into null instead of returning a
				// non-finite BMI.
				return Float.isFinite(fbmi) ? fbmi : null;
			} else {
				// A missing height or weight yields null rather than a partial value.
				return null;
			}
		}, height, weight);
	}

}
