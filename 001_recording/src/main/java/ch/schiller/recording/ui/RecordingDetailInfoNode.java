/*
 * Displays a two-line summary of the patient and visit held in a data model: a title with the
 * patient and visit ids, and a detail line with name, age and gender. The labels stay blank until
 * onResume builds bindings from the model's properties, and onPause unbinds them, so the two calls
 * belong in pairs around the time the node is shown. When the node is created with the emergency
 * default and both patient id and visit id are empty, both lines show translated emergency ECG
 * texts instead.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.fx.components.converter.PeriodToAgeStringConverter;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IVisitModel;

import java.time.LocalDate;
import java.time.Period;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class RecordingDetailInfoNode<T extends IPatientModel & IVisitModel> extends VBox implements IInfoNode<T> {

  private static final String SEPARATOR = " | ";
  private final Label pidAndVidLabel;
  private final Label patientDetailLabel;
  /**
   * A fixed input to the emergency condition; when it is false the emergency texts never appear.
   */
  private final boolean defaultToEmergencyPatient;
  private final T dataModel;

  public RecordingDetailInfoNode(final T dataModelArg, final boolean defaultToEmergencyPatientArg) {
    this.dataModel = dataModelArg;
    this.defaultToEmergencyPatient = defaultToEmergencyPatientArg;
    this.pidAndVidLabel = new Label();
    this.pidAndVidLabel.setId("PatientIdLabel");
    this.pidAndVidLabel.getStyleClass().add("title");
    this.patientDetailLabel = new Label();
    this.patientDetailLabel.setId("NameLabel");
    this.patientDetailLabel.getStyleClass().add("detail");
    this.setId("PatientInfoNode");
    this.getStyleClass().add("patientinfo");
    this.getChildren().addAll(pidAndVidLabel, patientDetailLabel);
  }

  public void onResume() {
    // True only while the default flag is set and both ids are empty; entering either id switches
    // both lines back to patient data.
    final BooleanBinding emergencyRecording = new SimpleBooleanProperty(defaultToEmergencyPatient)
      .and(dataModel.patientIdProperty().isEmpty().and(dataModel.visitIdProperty().isEmpty()));

    // Recomputed only when the patient id or visit id changes.
    StringBinding pidAndVidProperty = Bindings.createStringBinding(() -> buildPatientAndVisitIdString(dataModel),
        dataModel.patientIdProperty(), dataModel.visitIdProperty());
    StringBinding title = Bindings.when(emergencyRecording)
        .then(I18N.translate(RecordingDetailInfoNode.class, "RecordingDetailInfoNode.EmergencyEcg.Title"))
        .otherwise(pidAndVidProperty);
    pidAndVidLabel.textProperty().bind(title);

    // The age depends on today's date, which is not a dependency, so it is only recomputed when
    // one of the listed properties changes or onResume builds new bindings.
    StringBinding detailProperty = Bindings.createStringBinding(() -> buildPatientDetailString(dataModel),
        dataModel.lastnameProperty(), dataModel.firstnameProperty(), dataModel.dateOfBirthProperty(), dataModel.genderProperty());
    StringBinding detail = Bindings.when(emergencyRecording)
        .then(I18N.translate(RecordingDetailInfoNode.class, "RecordingDetailInfoNode.EmergencyEcg.Detail"))
        .otherwise(detailProperty);
    patientDetailLabel.textProperty().bind(detail);
  }

  public void onPause() {
    pidAndVidLabel.textProperty().unbind();
    patientDetailLabel.textProperty().unbind();
  }

  @Override
  public Node getNode() {
    return this;
  }

  /**
   * Joins the non-blank ids. "P1" and "V2" give "P1 | V2", a visit id alone gives "- | V2", a
   * patient id alone gives "P1", and neither gives an empty string.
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

  /**
   * Appends the parts in a fixed order, last name, first name, then age, then gender, with each
   * later part preceded by the separator only when something came before it.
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
    if(Strings.isNotBlank(patientModel.firstnameProperty().get())) {
      // Last and first name are joined by a single space rather than by the separator.
      if(builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(patientModel.firstnameProperty().get());
    }
  }

  private void addAgeIfAvailable(final IPatientModel patientModel, final StringBuilder builder) {
    if(patientModel.dateOfBirthProperty().get() != null) {
      final PeriodToAgeStringConverter periodConverter = new PeriodToAgeStringConverter(null);
      // The age is the period from the birth date to the current local date, turned into text by
      // the converter; a blank result is skipped.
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
    // A null or Undefined gender adds nothing; otherwise the translated enum name is appended.
    if(patientModel.genderProperty().get() != null && patientModel.genderProperty().get() != EGender.Undefined) {
      if(builder.length() > 0) {
        builder.append(SEPARATOR);
      }
      builder.append(EnumTranslator.translate(patientModel.genderProperty().get()));
    }
  }

}
