/*
 * Shows six interval measurements in two logical columns, all at MILLI resolution with the same
 * translated unit. Five use fixed signals. The sixth row's name and value follow the selected QTc
 * formula: its label and value are built by hand, then placed with the label-based addMeasurement.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ui.settings.ecg.EQtcCalculation;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

public class IntervalInfoPane extends MeasurementInfoPane
{
    /**
     * Starts at Bazett; setting another formula relabels the row and reselects the measurement.
     */
    private final ObjectProperty<EQtcCalculation> qtcCalculation = new SimpleObjectProperty<>(EQtcCalculation.Bazett);

    public IntervalInfoPane()
    {
        super(2);
        this.setTitle(I18N.translate(IntervalInfoPane.class, "IntervalInfoPane.Title"));

        String unitText = I18N.translate(IntervalInfoPane.class, "IntervalInfoPane.Unit");
        this.addMeasurement(ECalculatedSignal.ETM_RR, EResolution.MILLI, unitText, 0, 0);
        this.addMeasurement(ECalculatedSignal.P_DUR, EResolution.MILLI, unitText, 0, 1);
        this.addMeasurement(ECalculatedSignal.PQ, EResolution.MILLI, unitText, 0, 2);

        this.addMeasurement(ECalculatedSignal.QRS, EResolution.MILLI, unitText, 1, 0);
        this.addMeasurement(ECalculatedSignal.QT, EResolution.MILLI, unitText, 1, 1);

        // The cast selects the String overload, because a bare null would be ambiguous with the
        // ISignal overload; the text is then supplied by the binding.
        Label qtcLabel = this.createNameLabel((String)null);
        qtcLabel.textProperty().bind(Bindings.createStringBinding(this::getQtcDisplayName, qtcCalculation));
        // Depends on both the measurement set and the formula, so the value refreshes when either
        // changes.
        ObjectBinding<Measurement> measurementBinding = Bindings.createObjectBinding(this::getQtcMeasurement, measurementsProperty(), qtcCalculation);
        Label qtcValue = this.createValueLabel(measurementBinding, EResolution.MILLI);
        // Unlike the units made by the signal-based addMeasurement, this unit label is not bound
        // to the value's presence, so it stays visible next to "--".
        Label qtcUnit = createUnitLabel(unitText);
        this.addMeasurement(qtcLabel, qtcValue, qtcUnit, 1, 2);
    }

    private String getQtcDisplayName()
    {
        // A null formula gives an empty name.
        return qtcCalculation.get() != null ? qtcCalculation.get().getSignal().getDisplayName() : "";
    }

    private Measurement getQtcMeasurement()
    {
        IImmutableMeasurementSet measurements = Optional.ofNullable(measurementsProperty().get()).orElse(MeasurementUtils.EMPTY_SET);
        // A null formula falls back to Bazett for the value, even though the name is then empty.
        EQtcCalculation qtcType = Optional.ofNullable(qtcCalculation.get()).orElse(EQtcCalculation.Bazett);
        return measurements.get(qtcType.getSignal());
    }

    public ObjectProperty<EQtcCalculation> qtcCalculationProperty()
    {
        return this.qtcCalculation;
    }
}
