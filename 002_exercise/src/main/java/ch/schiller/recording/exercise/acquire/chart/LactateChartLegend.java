/*
 * Legend row for the lactate chart: a translated lactate label followed by the millimol-per-liter
 * unit in brackets, both styled through the shared lactate style class.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EUnit;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public final class LactateChartLegend extends HBox {
    public LactateChartLegend() {
        getStyleClass().add("lactate-chart-legend");

        final var lactate = new Label(I18N.translate(LactateChartLegend.class, "LactateChartLegend.Lactate"));
        lactate.getStyleClass().add("lactate");
        final var lactateUnit = new Label("[" + EUnit.MillimolPerLiter.getAcronym() + "]");
        lactateUnit.getStyleClass().add("lactate");

        getChildren().addAll(lactate, lactateUnit);
        // A low minimum width lets the row shrink in tight layouts.
        setMinWidth(10);
    }

}
