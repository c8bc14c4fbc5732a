/*
 * Shows the treadmill's current speed and elevation as two grid rows of value plus unit. Speed is
 * formatted through SpeedConverter in the unit held by speedUnitSetting, and elevation is shown
 * with one decimal and a percent sign. updateLoadValues overrides the base-class hook that
 * refreshes the labels from the acquire model. When either reading is missing, all four labels are
 * cleared.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;

import java.text.DecimalFormat;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public final class TreadmillLoadChangePane extends AbstractLoadChangePane {

	/**
	 * Defaults to km/h. A change here is not shown until updateLoadValues runs again.
	 */
	private final ObjectProperty<ESpeed> speedUnitSetting = new SimpleObjectProperty<>(ESpeed.kmh);

	private final Label speed = new Label();
	private final Label elevation = new Label();

	private final Label speedUnit = new Label();
	private final Label elevationUnit = new Label();

	private final DecimalFormat decimalFormat = new DecimalFormat("#0.0");

	public TreadmillLoadChangePane(ExerciseEcgAcquireModel exerciseAcquireModel) {
		super(exerciseAcquireModel);

		// Right-aligned values, with fill width set below, keep the numbers lined up against their
		// unit labels.
		speed.setAlignment(Pos.CENTER_RIGHT);
		elevation.setAlignment(Pos.CENTER_RIGHT);

		addRow(0, speed, speedUnit);
		addRow(1, elevation, elevationUnit);

		GridPane.setFillWidth(speed, true);
		GridPane.setFillWidth(elevation, true);
	}

	@Override
	protected void updateLoadValues() {
		ReadOnlyObjectProperty<LoadValue> speedValue = exerciseAcquireModel.loadValueProperty(ELoadValueType.SPEED);
		ReadOnlyObjectProperty<LoadValue> elevationValue = exerciseAcquireModel.loadValueProperty(ELoadValueType.ELEVATION);
		// Both readings must be present; one missing value blanks both rows so that speed and
		// elevation are never shown out of step.
		if (speedValue.get() != null && elevationValue.get() != null) {
			// A new converter on each update reads the current unit setting; for example, a value
			// in km/h appears in mph when the setting is mph.
			speed.setText(new SpeedConverter(speedUnitSetting).toString(speedValue.get()));
			speedUnit.setText(EnumTranslator.translate(speedUnitSetting.get()));
			// The elevation value is formatted as is, with no unit conversion, to one decimal
			// place.
			elevation.setText(decimalFormat.format(elevationValue.get().getValue()));
			elevationUnit.setText("%");
		} else {
			speed.setText(null);
			speedUnit.setText(null);
			elevation.setText(null);
			elevationUnit.setText(null);
		}
	}

	public ObjectProperty<ESpeed> speedUnitProperty() {
		return speedUnitSetting;
	}
}
