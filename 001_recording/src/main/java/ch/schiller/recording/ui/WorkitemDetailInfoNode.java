/*
 * Shows a two-line summary of the selected work item in a data model: a title with the patient and
 * visit ids, and a detail line with name, age and gender. onResume binds both label texts to
 * bindings built from the model's properties, and onPause unbinds them, so the labels follow the
 * model only between those calls. While the model's job id is null, both lines show translated "no
 * item selected" texts instead.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.fx.components.converter.PeriodToAgeStringConverter;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;

import java.time.LocalDate;
import java.time.Period;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class WorkitemDetailInfoNode<T extends IRecordingModel & IPatientModel & IVisitModel> extends VBox implements IInfoNode<T> {

  private static final String SEPARATOR = " | ";
  private final Label pidAndVidLabel;
  private final Label patientDetailLabel;
  private final T dataModel;

  public WorkitemDetailInfoNode(final T dataModelArg) {
    this.dataModel = dataModelArg;
    this.pidAndVidLabel = new Label();
    this.pidAndVidLabel.setId("PatientIdLabel");
    this.pidAndVidLabel.getStyleClass().add("title");
    this.patientDetailLabel = new Label();
    this.patientDetailLabel.setId("NameLabel");
    this.patientDetailLabel.getStyleClass().add("detail");
    this.setId("WorkitemInfoNode");
    this.getStyleClass().add("patientinfo");
    this.getChildren().addAll(pidAndVidLabel, patientDetailLabel);
  }

  public void onResume() {
    // Selection is judged by the job id alone, so patient or visit data present with a null job id
    // still shows the placeholder.
    final BooleanBinding noWorkitemSelected = dataModel.jobIdProperty().isNull();
    // Depends only on the patient id and visit id, so other model changes do not rebuild the
    // title.
    StringBinding pidAndVidProperty = Bindings.createStringBinding(() -> buildPatientAndVisitIdString(dataModel),
        dataModel.patientIdProperty(), dataModel.visitIdProperty());
    StringBinding title = Bindings.when(noWorkitemSelected)
        .then(I18N.translate(WorkitemDetailInfoNode.class, "WorkitemDetailInfoNode.NoItemSelected.Title"))
        .otherwise(pidAndVidProperty);
    pidAndVidLabel.textProperty().bind(title);
    // The age inside uses today's date, which is not a dependency, so it is refreshed only when a
    // listed property changes or onResume runs again.
    StringBinding detailProperty = Bindings.createStringBinding(() -> buildPatientDetailString(dataModel),
        dataModel.lastnameProperty(), dataModel.firstnameProperty(), dataModel.dateOfBirthProperty(), dataModel.genderProperty());
    StringBinding detail = Bindings.when(noWorkitemSelected)
        .then(I18N.translate(WorkitemDetailInfoNode.class, "WorkitemDetailInfoNode.NoItemSelected.Detail"))
        .otherwise(detailProperty);
    patientDetailLabel.textProperty().bind(detail);
  }

  /**
   * After unbinding, the labels keep their last text.
   */
  public void onPause() {
    pidAndVidLabel.textProperty().unbind();
    patientDetailLabel.textProperty().unbind();
  }

  /**
   * "P1" and "V2" give "P1 | V2", a visit id alone gives "- | V2", a patient id alone gives "P1",
   * and neither gives an empty string.
   */
  private String buildPatientAndVisitIdString(T dataModel) {
    final StringBuilder builder = new StringBuilder();
    if(Strings.isNotBlank(dataModel.patientIdProperty().get())) {
      builder.append(dataModel.patientIdProperty().get());
    }
    if(Strings.isNotBlank(dataModel.visitIdProperty().get())) {
      if(builder.length() == 0) {
        builder.append('-');
      }
      builder.append(SEPARATOR);
      builder.append(dataModel.visitIdProperty().get());
    }
    return builder.toString();
  }

  @Override
  public Node getNode() {
    return this;
  }

  /**
   * Name, age and gender are appended in that order, each preceded by " | " only when text comes
   * before it; if all are missing the detail line is empty.
   */
  private String buildPatientDetailString(final IPatientModel patientModel) {
    final StringBuilder builder = new StringBuilder();
    addPatientNameIfAvailable(patientModel, builder);
    addAgeIfAvailable(patientModel, builder);
    addGenderIfAvailable(patientModel, builder);
    return builder.toString();
  }

  private void addPatientNameIfAvailable(final IPatientModel patientModel, final StringBuilder builder) {
    if(Strings.isNotBlank(patientModel.lastnameProperty().get())) {
      builder.append(patientModel.lastnameProperty().get());
    }
    // The first name follows the last name after a space, or stands alone when no last name is
    // set.
    if(Strings.isNotBlank(patientModel.firstnameProperty().get())) {
      if(builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(patientModel.firstnameProperty().get());
    }
  }

  private void addAgeIfAvailable(final IPatientModel patientModel, final StringBuilder builder) {
    // The age is the period from the birth date to the current date as formatted by the converter;
    // it is skipped when no birth date is set or the result is blank.
    if(patientModel.dateOfBirthProperty().get() != null) {
      final PeriodToAgeStringConverter periodConverter = new PeriodToAgeStringConverter(null);
      final String ageString = periodConverter.toString(Period.between(patientModel.dateOfBirthProperty().get(), LocalDate.now()));
      if(Strings.isNotBlank(ageString)) {
        if(builder.length() > 0) {
          builder.append(SEPARATOR);
        }
        builder.append(ageString);
      }
    }
  }

  private void addGenderIfAvailable(final IPatientModel patientModel, final StringBuilder builder) {
    // Null and Undefined genders are omitted; any other value is appended as its translated enum
    // name.
    if(patientModel.genderProperty().get() != null && patientModel.genderProperty().get() != EGender.Undefined) {
      if(builder.length() > 0) {
        builder.append(SEPARATOR);
      }
      builder.append(EnumTranslator.translate(patientModel.genderProperty().get()));
    }
  }

}
