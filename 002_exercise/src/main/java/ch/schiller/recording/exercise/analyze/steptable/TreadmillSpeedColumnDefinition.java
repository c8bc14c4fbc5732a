/*
 * Describes the step table's treadmill speed column, whose title is rebound whenever the selected
 * speed unit changes; the column id comes from the matching enum constant and sorting is off.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.configurabletable.IColumnDefinition;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class TreadmillSpeedColumnDefinition implements IColumnDefinition {

  private final StringProperty title = new SimpleStringProperty();

  public TreadmillSpeedColumnDefinition(ReadOnlyObjectProperty<ESpeed> speedUnit) {
    title.bind(Bindings.createStringBinding(() -> getColumnTitle(speedUnit.get()), speedUnit));
  }

  public StringProperty displayNameProperty() {
    return title;
  }

  @Override
  public String getColumnId() {
    return EStepTableColumnDefinition.treadmillSpeed.name();
  }

  public boolean isSortable() {
    return false;
  }

  /**
   * Puts the translated column name above the translated unit in brackets, with a dash in the
   * brackets when no unit is set.
   */
  private String getColumnTitle(ESpeed speedUnit) {
    return String.format("%s%n[%s]",
        EnumTranslator.translate(EStepTableColumnDefinition.treadmillSpeed),
        speedUnit == null ? "-" : EnumTranslator.translate(speedUnit));
  }

}
