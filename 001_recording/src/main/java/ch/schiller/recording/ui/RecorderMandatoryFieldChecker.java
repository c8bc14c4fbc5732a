package ch.schiller.recording.ui;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Checks a given model for mandatory fields.
 */
public class RecorderMandatoryFieldChecker
{
	/**
	 * Holds no state, so one instance can serve any number of checks.
	 */
	public RecorderMandatoryFieldChecker()
	{
	}

	/**
	 * Checks if all mandatory fields are set in the given model. 
	 *
	 * @param <Model> The model type to check.
	 * @param mandatoryFields The mandatory fields to check. 
	 * @param model The model which is implementing all interfaces for all (possible) mandatory fields to check. 
	 * 
	 * @return A list (possible empty) with all unset mandatory fields but defined in the input list.
	 */
	public <Model extends IPatientModel & IVisitModel & IRecordingModel> List<EMandatoryRecordingField> checkModel(List<EMandatoryRecordingField> mandatoryFields, Model model)
	{
		List<EMandatoryRecordingField> missingFields = new ArrayList<>();

		// The list must not be null. A field listed twice is reported twice.
		for (EMandatoryRecordingField field : mandatoryFields)
		{
			checkFieldValuePresent(model, field).ifPresent(missing -> missingFields.add(missing)); // Check if value is set, otherwise add as missing.
		}
		
		// Enums sort by declaration order, so the result does not depend on the order of the input
		// list.
		Collections.sort(missingFields);

		return missingFields;
	}

	/**
	 * Checks if all mandatory fields are set in the given model. 
	 *
	 * @param <Model> The model type to check.
	 * @param origMandatoryFields The mandatory fields to check, must not be {@code null}. 
	 * @param model The model which is implementing all interfaces for all (possible) mandatory fields to check. 
	 * 
	 * @return A list (possible empty) with all unset mandatory fields but defined in the input list.
	 */
	public <Model extends IPatientModel> List<EMandatoryRecordingField> checkPatientModel(List<EMandatoryRecordingField> origMandatoryFields, Model model)
	{
		List<EMandatoryRecordingField> missingFields = new ArrayList<>();

		for (EMandatoryRecordingField field : origMandatoryFields)
		{
			// Fields outside the patient group fall into the default branch below and never count
			// as missing here.
			checkPatientFieldValuePresent(model, field).ifPresent(missing -> missingFields.add(missing)); // Check if value is set, otherwise add as missing.
		}

		Collections.sort(missingFields);
		return missingFields;
	}

	/**
	 * Each field is routed to the check for the model interface that holds it. A constant not
	 * listed here throws, so new fields must be added to this switch.
	 */
	private <Model extends IPatientModel & IVisitModel & IRecordingModel> Optional<EMandatoryRecordingField> checkFieldValuePresent(Model dataModel, EMandatoryRecordingField field)
	{
		switch(field)
		{
			case PatientId:
			case Lastname:
			case Firstname:
			case DateOfBirth:
			case Gender:
			case Height:
			case Weight:
			case Ethnicity:
			{
				return checkPatientFieldValuePresent(dataModel, field);
			}
			case ReferringPhysician:
			case AttendingPhysician:
			case VisitId:
			{
				return checkVisitFieldValuePresent(dataModel, field);
			}
			case AcquiringTechnician:
			case Remarks:
			{
				return checkRecordingFieldValuePresent(dataModel, field);
			}
			default:
			{
				throw new IllegalStateException("Unknown mandatory field: " + field);
			}
		}
	}

	private <Model extends IPatientModel> Optional<EMandatoryRecordingField> checkPatientFieldValuePresent(Model dataModel, EMandatoryRecordingField field)
	{
		switch(field)
		{
			case PatientId:
			{
				return Strings.isBlank(dataModel.patientIdProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			case Lastname:
			{
				return Strings.isBlank(dataModel.lastnameProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			case Firstname:
			{
				return Strings.isBlank(dataModel.firstnameProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			case DateOfBirth:
			{
				return dataModel.dateOfBirthProperty().get() == null ? Optional.of(field) : Optional.empty();
			}
			case Gender:
			{
				// Only Undefined counts as missing here; a null gender passes.
				return dataModel.genderProperty().get() == EGender.Undefined ? Optional.of(field) : Optional.empty();
			}
			case Height:
			{
				return dataModel.patientHeightProperty().get() == null ? Optional.of(field) : Optional.empty();
			}
			case Weight:
			{
				return dataModel.patientWeightProperty().get() == null ? Optional.of(field) : Optional.empty();
			}
			case Ethnicity:
			{
				// As with gender, only Undefined counts as missing; null passes.
				return dataModel.ethnicityProperty().get() == EEthnicity.Undefined ? Optional.of(field) : Optional.empty();
			}
			// Fields of other groups count as present, so checkPatientModel ignores them.
			default:
			{
				return Optional.empty();
			}
		}
	}

	private <Model extends IVisitModel> Optional<EMandatoryRecordingField> checkVisitFieldValuePresent(Model dataModel, EMandatoryRecordingField field)
	{
		switch(field)
		{
			case ReferringPhysician:
			{
				return Strings.isBlank(dataModel.referringPhysicianProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			case AttendingPhysician:
			{
				return Strings.isBlank(dataModel.attendingPhysicianProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			case VisitId:
			{
				return Strings.isBlank(dataModel.visitIdProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			// Non-visit fields count as present.
			default:
			{
				return Optional.empty();
			}
		}
	}

	private <Model extends IRecordingModel> Optional<EMandatoryRecordingField> checkRecordingFieldValuePresent(Model dataModel, EMandatoryRecordingField field)
	{
		switch(field)
		{
			case Remarks:
			{
				return Strings.isBlank(dataModel.recordingCommentProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			case AcquiringTechnician:
			{
				return Strings.isBlank(dataModel.acquiringTechnicianProperty().get()) ? Optional.of(field) : Optional.empty();
			}
			// Non-recording fields count as present.
			default:
			{
				return Optional.empty();
			}
		}
	}
}
