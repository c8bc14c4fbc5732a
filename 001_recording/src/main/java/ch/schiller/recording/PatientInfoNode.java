/*
 * Shows a patient's ID on one row and name, age and gender on a second row, separated by bar
 * labels, all driven by five properties taken either from a patient model or passed in directly.
 * The constructor only builds the labels and layout, so the labels stay empty until onResume binds
 * them to the properties. onPause releases those bindings, so calls should alternate resume and
 * pause. Gender is bound both ways through an enum string converter, while the other three labels
 * use one-way bindings.
 */
package ch.schiller.recording;

import ch.schiller.commons.EnumStringConverter;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.fx.components.converter.PeriodToAgeStringConverter;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.time.LocalDate;
import java.time.Period;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Responsible to visualize a given {@link IPatientModel} in an easy human-readable way.
 */
public final class PatientInfoNode extends VBox implements ILifecycleComponent
{
	private static final String SEPARATOR = "|";

	/**
	 * The properties are stored by reference, so changes made by the model's owner show up in the
	 * labels while they are bound.
	 */
	private final StringProperty patientId;
	private final StringProperty firstname;
	private final StringProperty lastname;
	private final ObjectProperty<EGender> gender;
	private final ObjectProperty<LocalDate> dateOfBirth;

	private final Label pidLabel;
	private final Label nameLabel;
	private final Label ageLabel;
	private final Label genderLabel;

	/**
	 * Construct a new {@link PatientInfoNode} given an {@link IPatientModel}
	 *
	 * @param patientModel the patient model to visualize in the node
	 */
	public PatientInfoNode(final IPatientModel patientModel)
	{
		// Only the five properties are taken from the model; the model itself is not kept.
		this(patientModel.patientIdProperty(),
				patientModel.firstnameProperty(),
				patientModel.lastnameProperty(),
				patientModel.genderProperty(),
				patientModel.dateOfBirthProperty());
	}

	/**
	 * Construct a new {@link PatientInfoNode} given all properties that the node shall display
	 *
	 * @param patientId   patient id
	 * @param firstname   firstname
	 * @param lastname    lastname
	 * @param gender      gender
	 * @param dateOfBirth birth date
	 */
	public PatientInfoNode(final StringProperty patientId,
			final StringProperty firstname,
			final StringProperty lastname,
			final ObjectProperty<EGender> gender,
			final ObjectProperty<LocalDate> dateOfBirth)
	{
		this.patientId = patientId;
		this.firstname = firstname;
		this.lastname = lastname;
		this.gender = gender;
		this.dateOfBirth = dateOfBirth;

		this.pidLabel = new Label();
		this.pidLabel.setId("PatientIdLabel");

		this.nameLabel = new Label();
		this.nameLabel.setId("NameLabel");

		this.ageLabel = new Label();
		this.ageLabel.setId("AgeLabel");

		this.genderLabel = new Label();
		this.genderLabel.setId("GenderLabel");

		final HBox top = new HBox(this.pidLabel);
		// The two separator labels are created inline and never referenced again, so only the four
		// named labels receive bindings.
		final HBox bottom = new HBox(this.nameLabel, new Label(SEPARATOR), this.ageLabel, new Label(SEPARATOR), this.genderLabel);
		this.getChildren().addAll(top, bottom);
		this.setId("PatientInfoNode");

		this.getStyleClass().add("patientinfo");
		top.getStyleClass().add("topbox");
		bottom.getStyleClass().add("hbox");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		// An empty ID shows "-" rather than leaving the top row blank.
		this.pidLabel.textProperty().bind(Bindings.when(this.patientId.isEmpty()).then("-").otherwise(this.patientId));
		// "-" appears only when both name parts are empty; otherwise lastname, a space and
		// firstname are joined, with an empty part turned into "". For example, lastname "Muster"
		// with an empty firstname gives "Muster " with a trailing space.
		this.nameLabel.textProperty().bind(Bindings.when(
				this.lastname.isEmpty().and(this.firstname.isEmpty()))
				.then("-")
				.otherwise(Bindings.concat(
								Bindings.when(this.lastname.isEmpty()).then("").otherwise(this.lastname),
								" ",
								Bindings.when(this.firstname.isEmpty()).then("").otherwise(this.firstname)
						)
				));
		// Because this binding runs both ways, onPause must undo it with unbindBidirectional
		// rather than unbind.
		this.genderLabel.textProperty().bindBidirectional(this.gender, new EnumStringConverter<>(EGender.class));

		// The translated text is what the converter is given to show when no birth date is set.
		final PeriodToAgeStringConverter periodConverter = new PeriodToAgeStringConverter(I18N.translate(PatientInfoNode.class, "ExtPatientInfoNode.NoBirthdate"));
		// Only dateOfBirth is listed as a dependency, so the age is recomputed when the birth date
		// changes but not as the current date advances; the next onResume rebuilds it.
		this.ageLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			final LocalDate dob = this.dateOfBirth.get();
			if (dob == null)
			{
				// dob may be null
				return periodConverter.toString(null);
			}
			else
			{
				// The age is the period from the birth date to today, so a birthday one day away
				// still counts one year less.
				return periodConverter.toString(Period.between(dob, LocalDate.now()));
			}
		}, this.dateOfBirth));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause()
	{
		// After unbind each label keeps the last text it showed.
		this.pidLabel.textProperty().unbind();
		this.nameLabel.textProperty().unbind();
		this.genderLabel.textProperty().unbindBidirectional(this.gender);
		this.ageLabel.textProperty().unbind();
	}

}
