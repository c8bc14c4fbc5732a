/*
 * Shows a patient age as separate year and month text fields next to a recalculate button, and
 * keeps the fields and the age property in sync in both directions. Typing in either field goes
 * through recalcAge into the age property. Setting age from outside, or with the button, goes
 * through AgeListener back into the fields. Each direction detaches the opposite listener while it
 * writes, so the two never feed each other. The fields can be edited only while editable is true
 * and no date of birth is set, and the button derives the age from date of birth and recording
 * start via AgeCalculator.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.model.AgeCalculator;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.validation.ValidationSupport;

/**
 * Custom component to display the age including a recalculation button.
 */
public final class RecordingAgeField extends HBox {
  /**
   * Defaults to true; together with a null dateOfBirth it gates editing of both text fields, and
   * together with the other inputs it gates the recalc button.
   */
  private final BooleanProperty editable = new SimpleBooleanProperty(Boolean.TRUE);
  /**
   * Holds the age as entered or calculated; values set by recalcAge are normalized, so their
   * months stay between 0 and 11.
   */
  private final ObjectProperty<Period> age = new SimpleObjectProperty<>();
  private final ObjectProperty<LocalDate> dateOfBirth = new SimpleObjectProperty<>();
  private final ObjectProperty<ZonedDateTime> startTime = new SimpleObjectProperty<>();

  private final ValidationSupport support = new ValidationSupport();
  private final AgeValidator yearValidator = new AgeValidator(dateOfBirth, startTime, age);
  private final AgeValidator monthValidator = new AgeValidator(dateOfBirth, startTime, age);
  /**
   * Both fields register with the same ValidationSupport instance.
   */
  private final NumberTextField yearField = new NumberTextField(support, Integer.MAX_VALUE, yearValidator);
  private final NumberTextField monthField = new NumberTextField(support, Integer.MAX_VALUE, monthValidator);
  private final Button recalcButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.REFRESH));

  private final ChangeListener<String> yearListener = (obs, oldValue, newValue) -> recalcAge();
  private final ChangeListener<String> monthListener = (obs, oldValue, newValue) -> recalcAge();

  private final ChangeListener<Period> ageListener = new AgeListener();

  public RecordingAgeField() {
    // Child ids are derived from this node's id whenever that id changes; see updateIds.
    this.idProperty().addListener((ChangeListener<String>) (obs, oldValue, newValue) -> updateIds(newValue));
    final Label yearLabel = new Label(I18N.translate(RecordingAgeField.class, "AgeField.YearAbbrev.Text"));
    final Label monthLabel = new Label(I18N.translate(RecordingAgeField.class, "AgeField.MonthAbbrev.Text"));
    // Years are whole numbers from 0 to 150 and months from 0 to 11, so the pair covers any
    // whole-month age up to 150 years 11 months.
    this.yearField.setLowerLimit(new BigDecimal(0));
    this.yearField.setUpperLimit(new BigDecimal(150));
    this.yearField.setMaxFractionsAllowed(0);
    this.yearField.setPrefWidth(20d);
    // When a date of birth is present the age is meant to come from the calculator, so manual
    // entry is locked.
    this.yearField.editableProperty().bind(editable.and(dateOfBirth.isNull()));
    this.yearField.setAlignment(Pos.CENTER_RIGHT);
    this.monthField.setLowerLimit(new BigDecimal(0));
    this.monthField.setUpperLimit(new BigDecimal(11));
    this.monthField.setMaxFractionsAllowed(0);
    this.monthField.setPrefWidth(20d);
    this.monthField.editableProperty().bind(editable.and(dateOfBirth.isNull()));
    this.monthField.setAlignment(Pos.CENTER_RIGHT);
    recalcButton.setOnAction(event -> {
      age.set(AgeCalculator.calculateAge(dateOfBirth.get(), startTime.get()));
    });
    // Re-evaluated whenever date of birth, start time, age or editable changes.
    this.recalcButton.disableProperty().bind(Bindings.createBooleanBinding(() -> isRecalcDisabled(), dateOfBirth, startTime, age, editable));

    HBox.setHgrow(yearField, Priority.ALWAYS);
    HBox.setHgrow(yearLabel, Priority.NEVER);
    HBox.setHgrow(monthField, Priority.ALWAYS);
    HBox.setHgrow(monthLabel, Priority.NEVER);
    HBox.setHgrow(recalcButton, Priority.NEVER);
    this.setAlignment(Pos.CENTER_LEFT);
    this.setSpacing(5);
    this.getChildren().addAll(yearField, yearLabel, monthField, monthLabel, recalcButton);

    // The listeners are attached last, so none of the setup above triggers a recalculation.
    this.age.addListener(ageListener);
    this.yearField.validatedTextProperty().addListener(yearListener);
    this.monthField.validatedTextProperty().addListener(monthListener);
  }

  public ObjectProperty<Period> ageProperty() {
    return age;
  }

  public ObjectProperty<LocalDate> dateOfBirthProperty() {
    return dateOfBirth;
  }

  public ObjectProperty<ZonedDateTime> recordingStartTimeProperty() {
    return startTime;
  }

  public BooleanProperty editableProperty() {
    return editable;
  }

  /**
   * Age is cleared first, so AgeListener blanks the fields if an age was set. The explicit clears
   * cover the case where age was already null but the fields still held text.
   */
  public void reset() {
    this.age.set(null);
    this.dateOfBirth.set(null);
    this.startTime.set(null);
    this.yearField.clear();
    this.monthField.clear();
  }

  /**
   * Combines both fields into a total month count. Years "2" and months "5" give 2*12+5 = 29
   * months, stored as a Period of 2 years 5 months after normalizing. Months "5" alone gives 5
   * months. Both blank, or a parse failure, gives null.
   */
  private void recalcAge() {
    Integer calculatedAge = null;
    try {
      if(!Strings.isBlank(yearField.validatedTextProperty().get())) {
        // Parses with the default locale's number format; only the integer part of the result is
        // used.
        final DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance();
        calculatedAge = nf.parse(yearField.validatedTextProperty().get()).intValue() * 12; // year to months
      }
      if(!Strings.isBlank(monthField.validatedTextProperty().get())) {
        if(calculatedAge == null) {
          calculatedAge = 0;
        }
        final DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance();
        calculatedAge += nf.parse(monthField.validatedTextProperty().get()).intValue();
      }
    } catch (ParseException pe) {
      // ignore parsing error, simply leave the age unset
      calculatedAge = null;
    }
    // Without detaching, setting age would fire AgeListener, which would rewrite the very fields
    // being typed into.
    age.removeListener(ageListener); // prevent recursion with listener
    age.set(calculatedAge == null ? null : Period.ofMonths(calculatedAge).normalized());
    age.addListener(ageListener); // restore listener
  }

  /**
   * Returns false, enabling the button, only when all of these hold: editing is allowed, a date of
   * birth is set, the calculator yields an age, and the current age is unset or differs from that
   * calculated age after normalizing. For example, a typed 30 years while the calculator gives 31
   * years enables the button, and an exact match disables it.
   */
  private boolean isRecalcDisabled() {
    final boolean edit = editable.get();
    final Period currentAge = age.get();
    final Period patientAge = AgeCalculator.calculateAge(dateOfBirth.get(), startTime.get());
    if(edit && dateOfBirth.get() != null && patientAge != null) {
      if(currentAge == null) {
        return false;
      }
      return Objects.equals(currentAge.normalized(), patientAge);
    }
    return true;
  }

  /**
   * For example, the id "Age" yields "Age.YearTextField", "Age.MonthTextField" and
   * "Age.RecalcButton".
   */
  private void updateIds(final String idPrefix) {
    this.yearField.setId(idPrefix + ".YearTextField");
    this.monthField.setId(idPrefix + ".MonthTextField");
    this.recalcButton.setId(idPrefix + ".RecalcButton");
  }

  /**
   * Pushes the age into the text fields. The text listeners are detached during the write, so
   * recalcAge does not run and set age again from the freshly written text.
   */
  private class AgeListener implements ChangeListener<Period> {

    @Override
    public void changed(ObservableValue<? extends Period> observable, Period oldValue, Period newValue) {
      yearField.validatedTextProperty().removeListener(yearListener);
      monthField.validatedTextProperty().removeListener(monthListener);
      yearField.setText(null);
      monthField.setText(null);
      if(age.get() == null) {
        yearField.setText(null);
        monthField.setText(null);
      } else {
        // Only years and months are shown: any days part of the period is dropped, and months are
        // displayed modulo 12.
        yearField.setText(String.valueOf(age.get().getYears()));
        monthField.setText(String.valueOf(age.get().getMonths() % 12));
      }
      yearField.validatedTextProperty().addListener(yearListener);
      monthField.validatedTextProperty().addListener(monthListener);
    }
  }

}
