/*
 * Base line chart for spirometry plots with two numeric axes. Auto-ranging is off on both, so
 * subclasses must set the bounds themselves. The constructor fixes the axis labels, integer-only
 * tick labels and unsorted series, and places a translated simulation notice in the plot's top
 * right that shows only while simulationData is true. The DPI properties, 96 by default, feed
 * millimeterInPixel, which lets configure2x2Rectangle size markers in physical millimetres and
 * centre them on a data point.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.commons.I18N;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Point2D;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

public abstract class AbstractSpirometryChart
        extends
            LineChart<Number, Number> {

    private static final int                                                          SIMULATION_TEXT_OFFSET = 10;
    private final BooleanProperty                                                     showReference          = new SimpleBooleanProperty();
    private final BooleanProperty                                                     simulationData         = new SimpleBooleanProperty();
    private final IntegerProperty                                                     dpiX         = new SimpleIntegerProperty(96);
    private final IntegerProperty                                                     dpiY         = new SimpleIntegerProperty(96);
    private final Text                                                                simulationDataLabel;

    public AbstractSpirometryChart(final String xLabel, final String yLabel) {
        super(new NumberAxis(), new NumberAxis());

        getXAxis().setAutoRanging(false);
        getXAxis().setMinorTickVisible(false);
        getXAxis().setLabel(xLabel);
        getXAxis().setTickLabelFormatter(new TickLabelConverter());

        getYAxis().setAutoRanging(false);
        getYAxis().setMinorTickVisible(false);
        getYAxis().setLabel(yLabel);
        getYAxis().setTickLabelFormatter(new TickLabelConverter());

        // Without sorting, points are joined in the order they were added, so curves that turn
        // back along X, such as loops, keep their shape.
        setAxisSortingPolicy(SortingPolicy.NONE);
        setAnimated(false);

        getStyleClass().add("spirometry-chart");

        simulationDataLabel = new Text(I18N.translate(AbstractSpirometryChart.class, "AbstractSpirometryChart.SimulationData.Text"));
        simulationDataLabel.getStyleClass().add("simulation-data-label");
        // Right-aligns the notice 10 pixels short of the X axis's right end, recomputed whenever
        // the axis width or the text bounds change.
        simulationDataLabel.layoutXProperty().bind(Bindings.createDoubleBinding(
            () -> getXAxis().getWidth() - simulationDataLabel.getBoundsInLocal().getWidth() - SIMULATION_TEXT_OFFSET,
            getXAxis().widthProperty(), simulationDataLabel.boundsInLocalProperty()));
        // Moves the notice down by its own height so that it sits below the top edge of the plot
        // instead of above it.
        simulationDataLabel.layoutYProperty().bind(Bindings.createDoubleBinding(
            () -> simulationDataLabel.getBoundsInLocal().getHeight(),
            simulationDataLabel.boundsInLocalProperty()));
        simulationDataLabel.visibleProperty().bind(simulationData);
        getPlotChildren().add(simulationDataLabel);
    }

    public final NumberAxis getXAxis() {
        return (NumberAxis) super.getXAxis();
    }

    public final NumberAxis getYAxis() {
        return (NumberAxis) super.getYAxis();
    }

    public final BooleanProperty showReferenceProperty() {
        return showReference;
    }

    public final BooleanProperty simulationDataProperty() {
        return simulationData;
    }
    
    public final IntegerProperty dpiXProperty() {
        return dpiX;
    }
    
    public final IntegerProperty dpiYProperty() {
        return dpiY;
    }
    
    /**
     * Sizes the rectangle to 2 mm by 2 mm at the current DPI, then shifts it back by half its size
     * so its centre lies on the location's display position. Display positions come from the axes'
     * current scale, so the marker is only as current as their last layout.
     */
    protected final void configure2x2Rectangle(final Rectangle rectangle, final Point2D location) {
        rectangle.setHeight(millimeterInPixel(2.0, dpiY.get()));
        rectangle.setWidth(millimeterInPixel(2.0, dpiX.get()));
        rectangle.setX(getXAxis().getDisplayPosition(location.getX()) - (rectangle.getWidth() / 2.0));
        rectangle.setY(getYAxis().getDisplayPosition(location.getY()) - (rectangle.getHeight() / 2.0));
        rectangle.toBack();
    }

    /**
     * Converts through 25.4 mm per inch, so at the default 96 dpi a 2 mm marker is 96 × 2 / 25.4 ≈
     * 7.56 pixels.
     */
    protected final double millimeterInPixel(final double millimeter, final int dpi) {
        return dpi * millimeter / 25.4;
    }

    private class TickLabelConverter
            extends
                StringConverter<Number> {

        @Override
        public String toString(final Number object) {
            // Only whole-number ticks get a label: 3.0 shows as "3", while 2.5, or a null tick,
            // returns null and gets no text.
            if (object != null && object.doubleValue() == object.intValue()) {
                return Integer.toString(object.intValue());
            } else {
                return null;
            }
        }

        @Override
        public Number fromString(final String string) {
            return Double.valueOf(string);
        }
    }
}
