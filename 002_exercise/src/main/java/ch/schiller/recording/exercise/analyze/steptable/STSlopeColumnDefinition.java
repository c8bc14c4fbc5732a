/*
 * Describes the step table's ST slope column: its id, that it cannot be sorted, and a two-line
 * title that follows the J point and lead properties. The first title line holds the translated J
 * point and the lead's display name, and the second holds the translated unit in brackets.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.fx.components.configurabletable.IColumnDefinition;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class STSlopeColumnDefinition implements IColumnDefinition {

  private final StringProperty title = new SimpleStringProperty();

  public STSlopeColumnDefinition(ReadOnlyObjectProperty<EJPoint> jPoint, ReadOnlyObjectProperty<ISignal> lead) {
    // An absent lead leaves its part of the title empty, and a change to either property rebuilds
    // the title.
    title.bind(Bindings.createStringBinding(
        () -> String.format("%s %s%n[%s]",
            EnumTranslator.translate(jPoint.get()),
            lead.get() != null ? lead.get().getDisplayName() : "",
            I18N.translate(STSlopeColumnDefinition.class, "STSlopeColumnDefinition.st-slope.unit")),
        jPoint, lead));

  }

  public StringProperty displayNameProperty() {
    return title;
  }

  @Override
  public String getColumnId() {
    return EStepTableColumnDefinition.stSlope.name();
  }

  public boolean isSortable() {
    return false;
  }

}
