/*
 * Defines the ST amplitude column, whose header text is bound to the J point and lead and is
 * recomputed whenever either changes. Its id equals the stAmplitude enum name, so
 * ExerciseStepTable gives it a right-aligned read-only renderer and reads
 * ExerciseStepTableRow.getStAmplitude.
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

public class STAmplitudeColumnDefinition implements IColumnDefinition
{

   private final StringProperty title = new SimpleStringProperty();

   public STAmplitudeColumnDefinition(ReadOnlyObjectProperty<EJPoint> jPoint, ReadOnlyObjectProperty<ISignal> lead)
   {
      // The header is the translated J point, then the lead's name, then a line break and the
      // translated unit in brackets. A null lead leaves the name empty.
      this.title.bind(Bindings.createStringBinding(() ->
                    String.format("%s %s%n[%s]", EnumTranslator.translate(jPoint.get()), lead.get() != null ? lead.get().getDisplayName() : "",
                          I18N.translate(STAmplitudeColumnDefinition.class, "STAmplitudeColumnDefinition.st-amplitude.unit")),
                    jPoint, lead));
   }

   public StringProperty displayNameProperty()
   {
      return title;
   }

   @Override
   public String getColumnId()
   {
      return EStepTableColumnDefinition.stAmplitude.name();
   }

   /**
    * Header sorting is turned off for this column.
    */
   public boolean isSortable()
   {
      return false;
   }
}
