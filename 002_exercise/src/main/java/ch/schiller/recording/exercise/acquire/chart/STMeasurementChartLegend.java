/*
 * Shows the ST measurement chart's legend as two columns side by side, each with a translated
 * caption above a translated unit. The style classes "reference-amplitude" and "amplitude" link
 * each column to the matching chart styling.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.commons.I18N;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class STMeasurementChartLegend extends HBox {

    public STMeasurementChartLegend() {
        getStyleClass().add("st-bar-chart-legend");

        final Label referenceAmplitude = new Label(I18N.translate(STMeasurementChartLegend.class, "STMeasurementChartLegend.ReferenceAmplitude.Text"));
        referenceAmplitude.getStyleClass().add("reference-amplitude");

        final Label amplitudeUnit = new Label(I18N.translate(STMeasurementChartLegend.class, "STMeasurementChartLegend.Millimeter.Unit"));
        amplitudeUnit.getStyleClass().add("reference-amplitude");

        final Label amplitude = new Label(I18N.translate(STMeasurementChartLegend.class, "STMeasurementChartLegend.Amplitude.Text"));
        amplitude.getStyleClass().add("amplitude");

        // Uses the same translation key as amplitudeUnit, so both columns show the same unit text.
        final Label slopeUnit = new Label(I18N.translate(STMeasurementChartLegend.class, "STMeasurementChartLegend.Millimeter.Unit"));
        slopeUnit.getStyleClass().add("amplitude");


        getChildren().addAll(
                new VBox(referenceAmplitude, amplitudeUnit),
                new VBox(amplitude, slopeUnit));

        // A small minimum width lets the HBox shrink below the width its labels would need.
        setMinWidth(10);
    }
}
