/*
 * Draws one JavaFX Path per configured layer inside an XYChart with number axes, leaving the
 * chart's own series unused. setLayerInfos creates the paths, the sample-data methods replace or
 * extend the ordered list of sample lists, and each change requests a layout. layoutPlotChildren
 * then rebuilds every path from scratch through buildLine. buildLine walks the lists in order,
 * keeping a running sample index so that later lists continue in time, and turns each valid sample
 * into a line or move element.
 */
package ch.schiller.ui.chart;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * A chart of trends kept in sample lists: one line per layer, drawn from the samples of the layer's
 * signal in every list that holds it. A sample's x is its time (index / frequency) in units of the
 * x resolution (e.g. ms), its y the value in units of the layer's resolution (by default the base
 * unit). Lists holding the same signal follow one another in time, so appended lists continue the
 * line. Invalid samples break it.
 */
public class SampleListChart extends XYChart<Number, Number> {

    /**
     * A null value is treated as Resolution.ONE when laying out.
     */
    private final ObjectProperty<Resolution> xResolution = new SimpleObjectProperty<>(this, "xResolution", Resolution.ONE);
    private final List<ISampleList2D> sampleData = new ArrayList<>();
    private final List<LayerInfo> layerInfos = new ArrayList<>();
    /**
     * Kept index-aligned with layerInfos: path i draws layer i.
     */
    private final List<Path> paths = new ArrayList<>();

    public SampleListChart() {
        super(new NumberAxis(), new NumberAxis());
        // An empty series list; the lines come from sample lists instead.
        setData(FXCollections.observableArrayList());
        setLegendVisible(false);
        // A change of x resolution moves every sample, so the lines are rebuilt.
        xResolution.addListener(o -> requestChartLayout());
    }

    @Override
    public NumberAxis getXAxis() {
        // The cast holds because the constructor passes NumberAxis instances.
        return (NumberAxis) super.getXAxis();
    }

    @Override
    public NumberAxis getYAxis() {
        return (NumberAxis) super.getYAxis();
    }

    /** The unit of the x axis for sample times, e.g. milliseconds. */
    public ObjectProperty<Resolution> xResolutionProperty() {
        return xResolution;
    }

    /** The lines to draw, replacing the earlier ones. */
    public void setLayerInfos(List<LayerInfo> infos) {
        // Only this chart's earlier paths are removed from the plot children.
        getPlotChildren().removeAll(paths);
        paths.clear();
        layerInfos.clear();
        layerInfos.addAll(infos);
        // Dashes are copied into the path here, so changing a LayerInfo's dashes later shows only
        // after setLayerInfos runs again.
        for (LayerInfo info : infos) {
            Path path = new Path();
            path.getStyleClass().add("sample-list-chart-line");
            path.setStroke(info.getColor());
            path.setStrokeWidth(1.5);
            if (info.getLineDashes() != null) {
                for (double dash : info.getLineDashes()) {
                    path.getStrokeDashArray().add(dash);
                }
            }
            paths.add(path);
            getPlotChildren().add(path);
        }
        requestChartLayout();
    }

    /** The data, replacing the earlier data. */
    public void setSampleData(List<? extends ISampleList2D> data) {
        sampleData.clear();
        // Null lists are dropped. The order given is the time order in which the lines are drawn.
        data.stream().filter(list -> list != null).forEach(sampleData::add);
        requestChartLayout();
    }

    /** The data of one list, replacing the earlier data; null clears it. */
    public void setSampleData(ISampleList2D data) {
        setSampleData(data == null ? List.of() : List.of(data));
    }

    /** Adds samples following those of the same signals already shown. */
    public void appendSampleData(ISampleList2D data) {
        // A null list is ignored and triggers no layout.
        if (data != null) {
            sampleData.add(data);
            requestChartLayout();
        }
    }

    /** Removes all data; the layers stay. */
    public void clear() {
        sampleData.clear();
        requestChartLayout();
    }

    @Override
    protected void layoutPlotChildren() {
        // index / frequency is in seconds, and xFactor turns it into x-axis units by converting 1
        // from Resolution.ONE to the chosen resolution.
        double xFactor = Resolution.ONE.convertDoubleToResolution(1d, xResolution.get() == null ? Resolution.ONE : xResolution.get());
        for (int i = 0; i < layerInfos.size() && i < paths.size(); i++) {
            // Every layout rebuilds all elements from the axes' current display positions.
            paths.get(i).getElements().setAll(buildLine(layerInfos.get(i), xFactor));
        }
    }

    private List<PathElement> buildLine(LayerInfo info, double xFactor) {
        List<PathElement> elements = new ArrayList<>();
        // Counts the samples of this layer's signal in earlier lists, so a later list continues
        // where the previous one ended. At 250 Hz, sample 500 of a second list after a first list
        // of 1000 samples lies at (1000 + 500) / 250 = 6 s.
        long index = 0;
        // Carries over from one list to the next, so consecutive lists join without a gap.
        boolean previousValid = false;
        for (ISampleList2D list : sampleData) {
            // A layer without a signal draws nothing. Lists lacking the signal neither draw nor
            // advance the index.
            if (info.getSignal() == null || !list.getMetaData().containsSignal(info.getSignal())) {
                continue;
            }
            ISampleList samples = list.getSampleList(info.getSignal());
            double hz = list.getMetaData().getSamplingFrequency().getHertz();
            Resolution target = info.getResolution() == null ? Resolution.ONE : info.getResolution();
            // Converts values from the signal's own resolution to the layer's, using the base unit
            // when the layer gives none.
            double yFactor = samples.getSignalMetaData().getResolution().convertDoubleToResolution(1d, target);
            for (int idx = 0; idx < samples.getSampleCount(); idx++) {
                // An invalid sample, or a list without a positive frequency, breaks the line; the
                // next valid sample starts a new segment with a MoveTo.
                if (!samples.isSampleValid(idx) || hz <= 0) {
                    previousValid = false;
                    continue;
                }
                double x = getXAxis().getDisplayPosition((index + idx) / hz * xFactor);
                double y = getYAxis().getDisplayPosition(samples.getValue(idx) * yFactor);
                elements.add(previousValid ? new LineTo(x, y) : new MoveTo(x, y));
                previousValid = true;
            }
            // The index advances by the whole list even where samples were skipped, which keeps
            // later times correct.
            index += samples.getSampleCount();
        }
        return elements;
    }

    @Override
    protected void dataItemAdded(Series<Number, Number> series, int itemIndex, Data<Number, Number> item) {
        // the chart draws sample lists, not series
    }

    @Override
    protected void dataItemRemoved(Data<Number, Number> item, Series<Number, Number> series) {
        // the chart draws sample lists, not series
    }

    @Override
    protected void dataItemChanged(Data<Number, Number> item) {
        // the chart draws sample lists, not series
    }

    @Override
    protected void seriesAdded(Series<Number, Number> series, int seriesIndex) {
        // the chart draws sample lists, not series
    }

    @Override
    protected void seriesRemoved(Series<Number, Number> series) {
        // the chart draws sample lists, not series
    }

    /** One line of the chart: a signal, its colour and the resolution of its y values. */
    public static class LayerInfo {

        private final String name;
        private final ISignal signal;
        private final Color color;
        private final Resolution resolution;
        private double[] lineDashes;

        public LayerInfo(String name, ISignal signal, Color color) {
            this(name, signal, color, null);
        }

        /**
         * A null resolution draws values in the base unit; a null signal gives an empty line.
         */
        public LayerInfo(String name, ISignal signal, Color color, Resolution resolution) {
            this.name = name;
            this.signal = signal;
            this.color = color;
            this.resolution = resolution;
        }

        public String getName() {
            return name;
        }

        public ISignal getSignal() {
            return signal;
        }

        public Color getColor() {
            return color;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public double[] getLineDashes() {
            return lineDashes;
        }

        /** Dash and gap lengths in pixels; none gives a solid line. */
        public void setLineDashes(double... lineDashes) {
            this.lineDashes = lineDashes;
        }
    }
}
