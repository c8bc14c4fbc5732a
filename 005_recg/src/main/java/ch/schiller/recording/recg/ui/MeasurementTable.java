/*
 * Shows a grid of ECG lead measurements, with one column per lead signal and one row per entry of
 * LEAD_MEASUREMENTS, under a header row of lead names and beside a title column of measurement
 * names and units. Setting the lead configuration clears and rebuilds the whole grid, using the
 * lead order to pick and order the signals, so the order must already be set at that point. Each
 * value cell is bound to the measurement set property, so assigning a new set refreshes every text
 * without a rebuild.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;

import javax.annotation.Nonnegative;

public class MeasurementTable extends GridPane{

	/**
	 * Values are converted to this resolution before formatting, which is why the unit labels
	 * carry an m prefix.
	 */
	private static final EResolution RESOLUTION = EResolution.MILLI;
	/**
	 * Order of this list is the row order of the table, and the parity of each index drives the
	 * alternating row background.
	 */
	public static final List<ELeadMeasurement> LEAD_MEASUREMENTS = Collections.unmodifiableList(Arrays.asList(
			ELeadMeasurement.PPOS_AMPL,
			ELeadMeasurement.PNEG_AMPL,
			ELeadMeasurement.Q_AMPL,
			ELeadMeasurement.Q_DUR,
			ELeadMeasurement.R_AMPL,
			ELeadMeasurement.R_DUR,
			ELeadMeasurement.S_AMPL,
			ELeadMeasurement.S_DUR,
			ELeadMeasurement.RPR_AMPL,
			ELeadMeasurement.RPR_DUR,
			ELeadMeasurement.SPR_AMPL,
			ELeadMeasurement.SPR_DUR,
			ELeadMeasurement.J_AMPL,
			ELeadMeasurement.ST_INTEG,
			ELeadMeasurement.TPOS_AMPL,
			ELeadMeasurement.TNEG_AMPL));
	
	/**
	 * Fraction digits for volt values (two) and second values (none), applied in the constructor,
	 * e.g. 1.256 prints as 1.26 and 96.4 prints as 96 in a locale using a dot.
	 */
	private static final int VOLT_DECIMAL_DIGITS = 2;
	private static final int SECOND_DECIMAL_DIGITS = 0;
	
	private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>();
	private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>();
	private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>();
	
	/**
	 * Integer instances round half-even; raising the fraction digits lets voltFormat keep two
	 * decimals while secondFormat stays whole.
	 */
	private final NumberFormat voltFormat = NumberFormat.getIntegerInstance();
	private final NumberFormat secondFormat = NumberFormat.getIntegerInstance();
	
	public MeasurementTable() {
		// Only a lead configuration change rebuilds; changes to leadOrder or measurements do not
		// trigger a rebuild here.
		this.leadConfig.addListener((obs, oldVal, newVal) -> this.rebuildGrid());
		
		this.voltFormat.setMinimumFractionDigits(VOLT_DECIMAL_DIGITS);
		this.voltFormat.setMaximumFractionDigits(VOLT_DECIMAL_DIGITS);
		this.secondFormat.setMinimumFractionDigits(SECOND_DECIMAL_DIGITS);
		this.secondFormat.setMaximumFractionDigits(SECOND_DECIMAL_DIGITS);
		
		this.getStyleClass().add("measurement-table");
	}
	
	/**
	 * Returns with the grid untouched while either the configuration or the order is unset;
	 * otherwise all cells are replaced.
	 */
	private void rebuildGrid() {
		if(this.leadConfig.get() == null || this.leadOrder.get() == null) {
			return;
		}
		
		this.getChildren().clear();
		List<ISignal> leads = this.leadConfig.get().getSignals(this.leadOrder.get());
		
		int rowIdx = 0;
		int colIdx = 1;
		
		// Top-left corner gets an empty header label so the lead names start at column 1.
		this.add(this.createSignalLabel(null), 0, 0);
		for(ISignal leadSignal : leads) {
			this.add(this.createSignalLabel(leadSignal), colIdx++, rowIdx);
		}
		rowIdx++;
		
		// Grid row is measIdx + 1 because row 0 holds the lead headers.
		for(int measIdx = 0; measIdx < LEAD_MEASUREMENTS.size(); ++measIdx) {
			ELeadMeasurement measurement = LEAD_MEASUREMENTS.get(measIdx);
			colIdx = 0;
			this.add(this.createLeadMeasurementTitle(measurement), colIdx++, rowIdx);
			for(ISignal leadSignal : leads) {
				this.add(this.createMeasurementValueLabel(measurement, measIdx, leadSignal), colIdx++, rowIdx);
			}
			rowIdx++;
		}
	}
	
	private Label createSignalLabel(ISignal signal) {
		Label signalLabel = new Label(signal == null ? null : signal.getDisplayName());
		signalLabel.getStyleClass().add("signal-label");
		GridPane.setHgrow(signalLabel, Priority.ALWAYS);
		GridPane.setVgrow(signalLabel, Priority.ALWAYS);
		return signalLabel;
	}
	
	private Node createLeadMeasurementTitle(ELeadMeasurement leadMeasurement) {
		Label signalName = new Label(leadMeasurement.getDisplayName());
		signalName.getStyleClass().add("signal");
		signalName.setTextAlignment(TextAlignment.LEFT);
		
		Label signalUnit = new Label();
		// Unit comes from the measurement's signal for lead I, which stands for all leads in the
		// title column, prefixed with m to match RESOLUTION.
		signalUnit.setText("[m" + leadMeasurement.getSignalForLead(EECGSignal.ECG_I).getBaseUnit().getAcronym() + "]");
		signalUnit.getStyleClass().add("unit");

		// Name sits on the left and unit on the right of the border pane.
		BorderPane node = new BorderPane(null, null, signalUnit, null, signalName);
		node.getStyleClass().add("measurementtitle-label");
		
		GridPane.setHgrow(node, Priority.ALWAYS);
		GridPane.setVgrow(node, Priority.ALWAYS);
		
		return node;
	}
	
	private Label createMeasurementValueLabel(ELeadMeasurement measurement, @Nonnegative int measIdx, ISignal signal) {
		Label label = new Label();
		
		// Binding depends only on the measurements property, so the text recomputes whenever a new
		// set is assigned.
		label.textProperty().bind(
				Bindings.createStringBinding(
						() -> MeasurementTable.this.getMeasurementForSignal(measurement, signal),
						this.measurements));
		label.getStyleClass().add("measurement-value");
		// Odd measurement indexes, which are grid rows 2, 4 and so on, get the striped background
		// class.
		if(measIdx % 2 == 1) {
			label.getStyleClass().add("rowbackground");
		}
		GridPane.setHgrow(label, Priority.ALWAYS);
		GridPane.setVgrow(label, Priority.ALWAYS);
		return label;
	}
	
	/**
	 * Looks up the measurement by the lead-specific signal; a missing set or missing entry gives
	 * "--". Otherwise the value is scaled to milli resolution by the measurement's factor and
	 * formatted by its unit, and any unit other than volt or second throws
	 * IllegalArgumentException while the binding evaluates.
	 */
	private String getMeasurementForSignal(ELeadMeasurement leadMeasurement, ISignal signal) {
		Measurement measurement = this.measurements.get() == null ? 
				null 
				: this.measurements.get().get(leadMeasurement.getSignalForLead(signal));
		
		if(measurement == null) {
			return "--";
		}
		
		double measValue = measurement.getFactor().convertToResolution(RESOLUTION, measurement.getValue());
		
		switch (measurement.getSignal().getBaseUnit()) {
		case Volt:
			return this.voltFormat.format(measValue);
		case Second:
			return this.secondFormat.format(measValue);
		default:
			throw new IllegalArgumentException("Only measurements for unit [s] or unit [V] are supported");
		}
	}
	
	public ObjectProperty<ELeadConfiguration> leadConfigProperty(){
		return this.leadConfig;
	}
	
	public ObjectProperty<ELeadOrder> leadOrderProperty(){
		return this.leadOrder;
	}
	
	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty(){
		return this.measurements;
	}
}
