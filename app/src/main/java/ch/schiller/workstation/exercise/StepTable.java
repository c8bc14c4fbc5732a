/*
 * Configures the exercise step table for one ergometer type, with its column layout stored in a
 * settings file named after that type. createColumnDefinitions, called by the base table, supplies
 * every enum column except three, and appends for those three definitions tied to the speed unit,
 * J point and lead properties. When the stored layout has no columns yet, the constructor reorders
 * the columns into enum order and hides the columns that belong to the other ergometer.
 */
package ch.schiller.workstation.exercise;

import static ch.schiller.recording.exercise.analyze.steptable.EStepTableColumnDefinition.bikeSpeed;
import static ch.schiller.recording.exercise.analyze.steptable.EStepTableColumnDefinition.elevation;
import static ch.schiller.recording.exercise.analyze.steptable.EStepTableColumnDefinition.stAmplitude;
import static ch.schiller.recording.exercise.analyze.steptable.EStepTableColumnDefinition.stSlope;
import static ch.schiller.recording.exercise.analyze.steptable.EStepTableColumnDefinition.treadmillSpeed;

import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.fx.components.configurabletable.IColumnDefinition;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.recording.exercise.analyze.steptable.EStepTableColumnDefinition;
import ch.schiller.recording.exercise.analyze.steptable.ExerciseStepTable;
import ch.schiller.recording.exercise.analyze.steptable.STAmplitudeColumnDefinition;
import ch.schiller.recording.exercise.analyze.steptable.STSlopeColumnDefinition;
import ch.schiller.recording.exercise.analyze.steptable.TreadmillSpeedColumnDefinition;
import ch.schiller.services.settings.XMLSettingsProperty;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.control.TableColumn;

/**
 * The step table of 002: every column of {@link EStepTableColumnDefinition}, where the treadmill speed and the ST
 * amplitude and slope take the definitions whose titles follow the speed unit, the J point and the lead. Its layout is
 * kept per ergometer ({@code exerciseStepTableBicycle.xml}, {@code ...Treadmill.xml}); a new layout shows the columns
 * in the definitions' order and hides those of the other ergometer.
 */
final class StepTable extends ExerciseStepTable {

    StepTable(EExerciseType type) {
        // The settings name is built from the type name, so Treadmill gives
        // "exerciseStepTableTreadmill", and each type keeps its own layout.
        this(new XMLSettingsProperty<>("exerciseStepTable" + type.name(), TableConfig.class, TableConfig::new), type);
    }

    private StepTable(XMLSettingsProperty<TableConfig> layout, EExerciseType type) {
        super(layout);
        // An empty stored layout means no saved arrangement exists yet, so the defaults are
        // applied only then, and a saved layout is left as it is.
        if (layout.get().getColumns().isEmpty()) {
            // Sorting by enum constant puts the three appended definitions back into their enum
            // position. Every column id must therefore be an enum constant name, or valueOf
            // throws.
            getColumns().sort(Comparator.comparing(c -> EStepTableColumnDefinition.valueOf(c.getId())));
            (type == EExerciseType.Treadmill ? EnumSet.of(bikeSpeed) : EnumSet.of(treadmillSpeed, elevation))
                    .forEach(hidden -> ((TableColumn<?, ?>) getColumnForConfig(hidden.name())).setVisible(false));
        }
    }

    @Override
    protected Set<IColumnDefinition> createColumnDefinitions() {
        // The LinkedHashSet keeps the enum order of the remaining constants, and the three
        // replacements are added after them.
        Set<IColumnDefinition> columns = new LinkedHashSet<>(
                EnumSet.complementOf(EnumSet.of(treadmillSpeed, stAmplitude, stSlope)));
        columns.add(new TreadmillSpeedColumnDefinition(speedUnitProperty()));
        columns.add(new STAmplitudeColumnDefinition(jPointProperty(), leadProperty()));
        columns.add(new STSlopeColumnDefinition(jPointProperty(), leadProperty()));
        return columns;
    }
}
