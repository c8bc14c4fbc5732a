/*
 * Draws a mouse-transparent legend for the average curves. The bottom row holds the paper scale,
 * derived from speed and amplitude, and the J-point value. The right column stacks the amplitude
 * and slope captions, coloured with AmplitudeSlopeLayer's constants. Each text label is bound to
 * its properties, so setting speed, amplitude or J-point updates the text at once. The top row
 * takes any spare height, which pushes the labels to the bottom.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.fx.components.wavewidget.layer.AmplitudeSlopeLayer;
import ch.schiller.fx.components.wavewidget.layer.ScaleLayer;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * A legend pane that shows the current J-Point and the current speed and amplitude.
 */
public final class AverageLegendPane extends GridPane {

    /**
     * Starts at InvalidJPoint rather than null because createJPointText reads the value without a
     * null check; setting any of the three properties to null would throw when the bound text is
     * recomputed.
     */
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);
    private final ObjectProperty<EWaveWidgetAmplitude> amplitude =
            new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> speed = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);

    /**
     * Creates new instance.
     */
    public AverageLegendPane() {
        getStyleClass().add("average-legend-pane");
        // Mouse events pass through the legend to the nodes beneath it.
        setMouseTransparent(true);

        ColumnConstraints col1 = new ColumnConstraints();
        // 33.3 + 33.4 + 33.3 makes exactly 100 percent, and the slightly wider middle column
        // centres the J-point text.
        col1.setPercentWidth(33.3);
        col1.setHalignment(HPos.LEFT);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(33.4);
        col2.setHalignment(HPos.CENTER);

        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(33.3);
        col3.setHalignment(HPos.RIGHT);

        getColumnConstraints().addAll(col1, col2, col3);

        // Only this first row grows, leaving row 0 as empty filler above the two fixed label rows.
        RowConstraints row1 = new RowConstraints();
        row1.setVgrow(Priority.ALWAYS);

        RowConstraints row2 = new RowConstraints();
        row2.setVgrow(Priority.NEVER);

        RowConstraints row3 = new RowConstraints();
        row3.setVgrow(Priority.NEVER);
        getRowConstraints().addAll(row1, row2, row3);

        final Label scaleLabel = new Label();
        // Recomputed from both speed and amplitude whenever either changes.
        scaleLabel.textProperty().bind(Bindings.createStringBinding(this::createScaleText, amplitude, speed));

        final Label jPointLabel = new Label();
        jPointLabel.textProperty().bind(Bindings.createStringBinding(this::createJPointText, jPoint));

        final Label amplitudeLabel =
                new Label(I18N.translate(AverageLegendPane.class, "AverageLegendPane.AmplitudeLegend"));
        amplitudeLabel.setTextFill(AmplitudeSlopeLayer.AMPLITUDE_COLOR);

        final Label slopeLabel = new Label(I18N.translate(AverageLegendPane.class, "AverageLegendPane.SlopeLegend"));
        slopeLabel.setTextFill(AmplitudeSlopeLayer.SLOPE_COLOR);

        // GridPane.add takes the column before the row: scale bottom-left, J-point bottom-centre,
        // amplitude caption above the slope caption on the right.
        add(scaleLabel, 0, 2);
        add(jPointLabel, 1, 2);
        add(amplitudeLabel, 2, 1);
        add(slopeLabel, 2, 2);
    }

    /**
     * Retrieves the jPoint property.
     *
     * @return the jPoint.
     */
    public ObjectProperty<EJPoint> jPointProperty() {
        return jPoint;
    }

    /**
     * Retrieves the speed property.
     *
     * @return the speed.
     */
    public ObjectProperty<EWaveWidgetSpeed> speedProperty() {
        return speed;
    }

    /**
     * Retrieves the amplitude property.
     *
     * @return the amplitude.
     */
    public ObjectProperty<EWaveWidgetAmplitude> amplitudeProperty() {
        return amplitude;
    }

    private String createJPointText() {
        // The J-point's integer value is passed as the argument of the translated message.
        int jpointValue = jPoint.get().getValue();
        return I18N.translate(AverageLegendPane.class, "AverageLegendPane.JPoint", jpointValue);
    }

    private String createScaleText() {
        EWaveWidgetSpeed speedValue = speed.get();
        EWaveWidgetAmplitude ampValue = amplitude.get();
        // The scale unit is always millimetres per millivolt, formatted from the enums' numeric
        // speed and amplitude.
        return ScaleLayer.getScaleText(true, EScaleUnit.Mm_Per_Millivolt, speedValue.getSpeed(),
                ampValue.getAmplitude());
    }
}
