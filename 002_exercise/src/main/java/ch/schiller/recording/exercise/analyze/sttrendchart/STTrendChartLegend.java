/*
 * Shows a horizontal legend of two labels, amplitude and slope, coloured with the layer's colour
 * constants so they match the drawn values. Each label also has its own style class for styling.
 */
package ch.schiller.recording.exercise.analyze.sttrendchart;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.wavewidget.layer.AmplitudeSlopeLayer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Legend of the amplitude and slope values drawn over ECG curves, in the colours of
 * {@link AmplitudeSlopeLayer}. It lies over the curves in the top right corner and lets the mouse
 * through.
 */
public final class STTrendChartLegend extends HBox {

    public STTrendChartLegend() {
        // 8 pixels of spacing between the two labels.
        super(8);
        getStyleClass().add("sttrend-chart-legend");
        Label amplitude = new Label(I18N.translate(STTrendChartLegend.class, "STTrendChartLegend.Amplitude"));
        amplitude.getStyleClass().add("amplitude");
        amplitude.setTextFill(AmplitudeSlopeLayer.AMPLITUDE_COLOR);
        Label slope = new Label(I18N.translate(STTrendChartLegend.class, "STTrendChartLegend.Slope"));
        slope.getStyleClass().add("slope");
        slope.setTextFill(AmplitudeSlopeLayer.SLOPE_COLOR);
        getChildren().addAll(amplitude, slope);
        setAlignment(Pos.TOP_RIGHT);
        // Turning off pick-on-bounds and making the legend mouse-transparent together let clicks
        // reach the chart below, both on the gaps and on the labels.
        setPickOnBounds(false);
        setMouseTransparent(true);
        // The small minimum width lets the parent shrink the legend instead of forcing it to the
        // labels' full width.
        setMinWidth(10);
    }
}
