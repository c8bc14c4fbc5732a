package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.LocalDate;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * The Interface IPatientModel allows access to model attributes regarding the
 * patient. The properties that are available are based on
 * {@link ch.schiller.ecg.pdms.model.Patient}. The model is based on a couple of properties. These
 * properties are used for input (data binding) to be updated, bound to UI
 * components etc.<br>
 * Each time the model is gathered for data (e.g. data transfer), the properties
 * are transformed into an object of the specified type (e.g.
 * {@link ch.schiller.ecg.pdms.model.Patient}).
 */
public interface IPatientModel extends WorkflowDataModel, IDirtySupport {

	/**
	 * The internal UUID for this patient: a unique ID for this specific
	 * patient.
	 *
	 * @return the property
	 */
	public StringProperty patientUUIDProperty();

	/**
	 * The Patient ID: the reference-ID for the patient.
	 *
	 * @return the property
	 */
	public StringProperty patientIdProperty();

	/**
	 * The First name: the first names of the patient.
	 *
	 * @return the property
	 */
	public StringProperty firstnameProperty();

	/**
	 * The Last name: the last names of the patient.
	 *
	 * @return the property
	 */
	public StringProperty lastnameProperty();

	/**
	 * The alternate-Patient ID: an additional reference-ID of the patient.
	 *
	 * @return the property
	 */
	public StringProperty alternatePatientIdProperty();

	/**
	 * The Initials: the initials of the patient.
	 *
	 * @return the property
	 */
	public StringProperty initialsProperty();

	/**
	 * The Date-of-birth: the birthdate as a {@link LocalDate}.
	 *
	 * @return the property
	 */
	public ObjectProperty<LocalDate> dateOfBirthProperty();

	/**
	 * The Height: the height in Millimeter.
	 *
	 * @return the property
	 */
	public ObjectProperty<Integer> patientHeightProperty();

	/**
	 * The Weight: the weight in Grams (divide by 1000 to receive kilograms).
	 *
	 * @return the property
	 */
	public ObjectProperty<Integer> patientWeightProperty();

	/**
	 * The Body-Mass-Index (BMI): this binding is used to calculate the BMI based
	 * on the {@link #patientHeightProperty()} and the
	 * {@link #patientWeightProperty()}.
	 *
	 * @return the property
	 */
	public ObjectBinding<Float> patientBMIBinding();

	/**
	 * The patient's account-number: an account reference number.
	 *
	 * @return the property
	 */
	public StringProperty accountNumberProperty();

	/**
	 * The Anamnese of the patient.
	 *
	 * @return the property
	 */
	public StringProperty anamneseProperty();

	/**
	 * The Gender of the patient.
	 *
	 * @return the property
	 */
	public ObjectProperty<EGender> genderProperty();

	/**
	 * The maiden-name of the patient.
	 *
	 * @return the property
	 */
	public StringProperty maidenNameProperty();

	/**
	 * The Social-Security-Number (SSN) of the patient.
	 *
	 * @return the property
	 */
	public StringProperty socialSecurityNumberProperty();

	/**
	 * This method fills in the specified {@link Patient} data as input values of
	 * the model.
	 *
	 * @param patient the {@link Patient} with raw data (input).
	 */
	public void fillModelWithPatientData(final Patient patient);

	/**
	 * This method transfers the properties of the model in the specified
	 * {@link Patient} (output).
	 *
	 * @param patient the {@link Patient} instance to fill with raw data (output).
	 *                This instance will be modified.
	 * @return the modified {@link Patient} object
	 */
	public Patient fillPatientDataWithModel(final Patient patient);

	/**
	 * The datasource of the {@link Patient} instance: information about the data
	 * source of {@link Patient} specific data, e.g. a patient manager, a medical
	 * device, an ECG recorder, etc.
	 *
	 * @return the property
	 */
	public IntegerProperty patientDatasourceProperty();

	/**
	 * The Enum describing the {@link EPacemaker} state that is associated with the
	 * {@link Patient} instance.
	 *
	 * @return the property
	 */
	public ObjectProperty<EPacemaker> patientPacemakerProperty();

	/**
	 * The Enum describing the {@link EEthnicity} of the {@link Patient} instance.
	 *
	 * @return the property
	 */
	public ObjectProperty<EEthnicity> ethnicityProperty();
}
