/*
 * Load overlay for bicycle ergometers that shows the current watt value with its translated unit,
 * or blank labels when no watt value is present.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Class showing the current exercise load on bicycle ergometers.
 */
public final class BikeLoadChangePane extends AbstractLoadChangePane
{
    private final Label load;
    private final Label loadUnit;

    public BikeLoadChangePane( ExerciseEcgAcquireModel exerciseAquireModel )
    {
        super( exerciseAquireModel );

        this.load = new Label();
        this.loadUnit = new Label();

        // The value is right-aligned so it sits next to its unit label in the single grid row.
        load.setAlignment( Pos.CENTER_RIGHT );
        addRow( 0, load, loadUnit );
        GridPane.setFillWidth( load, Boolean.TRUE );
    }

    @Override
    protected void updateLoadValues()
    {
        // Reads the value when the delayed refresh fires rather than binding to it, so the labels
        // show a snapshot until the next step change.
        ReadOnlyObjectProperty<LoadValue> wattValue = exerciseAcquireModel.loadValueProperty( ELoadValueType.WATT );
        if ( wattValue.get() != null )
        {
            // The int cast drops any fractional part, so a value of 149.7 would show as 149.
            load.setText( String.valueOf( (int) wattValue.get().getValue() ) );
            loadUnit.setText( EnumTranslator.translate( EUnit.Watt, "Name" ) );
        } else
        {
            // Null texts clear both labels so no earlier load stays visible.
            load.setText( null );
            loadUnit.setText( null );
        }
    }
}
