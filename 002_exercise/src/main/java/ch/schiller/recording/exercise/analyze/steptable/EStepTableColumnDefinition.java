package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.fx.components.configurabletable.IColumnDefinition;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Static definition of the sort of columns supported by the
 * {@link ConfigurableTable}. All columns are addressed via their column id.
 */
public enum EStepTableColumnDefinition implements IColumnDefinition {
    step,
    phaseTime,
    bikeSpeed,
    treadmillSpeed,
    elevation,
    load,
    mets,
    heartRate,
    bloodPressure,
    stAmplitude,
    stSlope,
    borg,
    pain,
    dyspnea,
    dizziness,
    respiration,
    lactate,
    ves,
    spo2;

    @Override
    public String getColumnId() {
        // The constant name is the column id, so renaming a constant changes the id that
        // configurations address.
        return name();
    }

    public StringProperty displayNameProperty() {
        // Returns a new property on each call, holding the translation made at that moment.
        return new SimpleStringProperty(EnumTranslator.translate(this));
    }

    public boolean isSortable() {
        return false;
    }
}
