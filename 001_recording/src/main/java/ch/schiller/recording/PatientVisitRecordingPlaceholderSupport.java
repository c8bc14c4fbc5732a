/*
 * Produces the display text for a placeholder block in an interpretation text by reading the
 * matching value from a model that combines patient, visit and recording data. The constructor
 * builds one converter each for date-times, dates, heights and weights from the format settings
 * passed in. getValue maps the block's id to an ERecordingPlaceholder and reads the property for
 * that case. Dates, measurements and BMI pass through these converters or a format call, and other
 * values go straight to getDisplayString. An unknown id or an empty medication list yields "--".
 */
package ch.schiller.recording;

import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.fx.components.converter.HeightConverter;
import ch.schiller.fx.components.converter.LocalDateConverter;
import ch.schiller.fx.components.converter.WeightConverter;
import ch.schiller.fx.components.converter.ZonedAsLocalDateTimeConverter;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Placeholder support implementation for PatientInfo, Visit Info and Recording info.
 *
 * @param <T> a combined type of Patient Model, Visit Model and Recording Model.
 */
public class PatientVisitRecordingPlaceholderSupport<T extends IPatientModel & IVisitModel & IRecordingModel> extends AbstractPlaceholderSupport<T>
{
	/**
	 * Built once per instance and shared by every getValue call; the date-time converter serves
	 * both RecordingStartTime and Admitted.
	 */
	private final ZonedAsLocalDateTimeConverter dateTimeConverter;
	private final LocalDateConverter dateConverter;
	private final HeightConverter heightConverter;
	private final WeightConverter weightConverter;

	/**
	 * Constructs a new {@link PatientVisitRecordingPlaceholderSupport} object.
	 *
	 * @param showSeconds       flag, whether to show seconds in date conversions
	 * @param dateFormatSetting the date format setting
	 * @param timeFormatSetting the time format setting
	 * @param heightSetting     the height format setting
	 * @param weightSetting     the weight format setting
	 */
	public PatientVisitRecordingPlaceholderSupport(boolean showSeconds,
			ReadOnlyObjectProperty<EDateFormat> dateFormatSetting,
			ReadOnlyObjectProperty<ETimeFormat> timeFormatSetting,
			ReadOnlyObjectProperty<EHeight> heightSetting,
			ReadOnlyObjectProperty<EWeight> weightSetting)
	{
		super();
		this.dateTimeConverter = new ZonedAsLocalDateTimeConverter(showSeconds, dateFormatSetting, timeFormatSetting);
		this.dateConverter = new LocalDateConverter(dateFormatSetting, false, false);
		this.heightConverter = new HeightConverter(heightSetting);
		this.weightConverter = new WeightConverter(weightSetting);
	}

	@Override
	protected String getValue(T model, PlaceholderTextBlock placeholderTextBlock)
	{
		// fromId gives null for an id it does not map, and that case is handled here because a
		// switch on a null enum would throw NullPointerException.
		ERecordingPlaceholder placeholder = ERecordingPlaceholder.fromId(placeholderTextBlock.getId());
		if (placeholder == null)
		{
			return "--";
		}
		// Every listed case returns, and the default throws IllegalStateException. A constant
		// added to ERecordingPlaceholder without a case here therefore fails loudly instead of
		// rendering some text.
		switch (placeholder)
		{
			case PatientId:
				return getDisplayString(model.patientIdProperty().get());
			case LastName:
				return getDisplayString(model.lastnameProperty().get());
			case FirstName:
				return getDisplayString(model.firstnameProperty().get());
			case RecordingStartTime:
				// The cast fixes the function's input type so that the method reference matches
				// the type of the value being converted.
				return getDisplayString(model.recordingStartTimeProperty().get(), (Function<ZonedDateTime, String>) dateTimeConverter::toString);
			case Gender:
				return getDisplayString(model.genderProperty().get());
			case Ethnicity:
				return getDisplayString(model.ethnicityProperty().get());
			case DateOfBirth:
				return getDisplayString(model.dateOfBirthProperty().get(), (Function<LocalDate, String>) dateConverter::toString);
			case Height:
				// Height and weight are Integer values turned into text by converters that follow
				// the configured height and weight settings.
				return getDisplayString(model.recordingHeightProperty().get(), (Function<Integer, String>) heightConverter::toString);
			case Weight:
				return getDisplayString(model.recordingWeightProperty().get(), (Function<Integer, String>) weightConverter::toString);
			case BMI:
				// The BMI is formatted with one decimal in the default locale, so 23.456 becomes
				// "23.5", or "23,5" under a locale that uses a decimal comma.
				return getDisplayString(model.recordingBMIBinding().get(), (Function<Float, String>) bmi -> String.format("%.1f", bmi));
			case Pacemaker:
				return getDisplayString(model.recordingPacemakerProperty().get());
			case CardioDisease:
				return getDisplayString(model.cardioVascularDiseaseProperty().get());
			case Disease1:
				return getDisplayString(model.additionalDisease1Property().get());
			case Disease2:
				return getDisplayString(model.additionalDisease2Property().get());
			case Consciousness:
				return getDisplayString(model.consciousnessProperty().get());
			case Generic1:
				return getDisplayString(model.genericData1Property().get());
			case Generic2:
				return getDisplayString(model.genericData2Property().get());
			case Generic3:
				return getDisplayString(model.genericData3Property().get());
			case VisitId:
				return getDisplayString(model.visitIdProperty().get());
			case Admitted:
				return getDisplayString(model.visitStartTimeProperty().get(), (Function<ZonedDateTime, String>) dateTimeConverter::toString);
			case RefPhysician:
				return getDisplayString(model.referringPhysicianProperty().get());
			case AcqTechnician:
				return getDisplayString(model.acquiringTechnicianProperty().get());
			case AcqDepartment:
				return getDisplayString(model.acquiringDepartmentProperty().get());
			case AcqInstitute:
				return getDisplayString(model.acquiringInstituteProperty().get());
			case OrderId:
				return getDisplayString(model.orderIdProperty().get());
			case OrdProvider:
				return getDisplayString(model.orderingProviderProperty().get());
			case StudyId:
				return getDisplayString(model.studyIdProperty().get());
			case StudyDesc:
				return getDisplayString(model.studyDescriptionProperty().get());
			case OrderProtocol:
				return getDisplayString(model.orderProtocolProperty().get());
			case Room:
				return getDisplayString(model.roomProperty().get());
			case Medication:
				// Medication does not go through getDisplayString. An empty list gives "--", and
				// otherwise the medicine names are joined with a comma and a space, so entries "A"
				// and "B" give "A, B".
				if (model.getMedications().isEmpty())
				{
					return "--";
				}
				else
				{
					return model.getMedications().stream().map(Medication::getMedicine).collect(Collectors.joining(", "));
				}
			case Indication:
				return getDisplayString(model.indicationProperty().get());
			case Remarks:
				return getDisplayString(model.recordingCommentProperty().get());
			default:
				throw new IllegalStateException("Placeholder [" + placeholder + "] is not handled");
		}
	}

}
