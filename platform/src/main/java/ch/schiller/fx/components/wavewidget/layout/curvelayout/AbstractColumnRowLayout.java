/*
 * Keeps the signal list and the grid size, and from them one curve layer per cell. Any change of
 * signals, column count or row count rebuilds the layers through createLayers, which replaces them
 * in both the curve group and curveLayers. layout only sets each layer's bounds, base line, curve
 * start and time offset. The time and coordinate queries read the layers' current bounds, so they
 * reflect the last layout.
 */
package ch.schiller.fx.components.wavewidget.layout.curvelayout;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.CurveMath;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.ICurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layout.AbstractLayerLayout;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;

/**
 * A curve layout in cells of columns and rows. Cell k lies in column k / rows and row k % rows (the
 * columns filled one after the other), and shows a signal from a time offset; subclasses choose
 * which. The curve layers are children of the curve group, created by the factory.
 */
public abstract class AbstractColumnRowLayout extends AbstractLayerLayout implements ICurveLayerLayout {

    private final CurveGroupLayer curveGroup;
    private final ICurveLayerFactory<? extends IEcgCurveLayer> factory;
    /**
     * The current layers in cell order; index k is cell k.
     */
    private final ObservableList<IEcgCurveLayer> curveLayers = FXCollections.observableArrayList();
    private final List<ISignal> signals = new ArrayList<>();
    private int columnCount;
    private int rowCount;
    private EVerticalAlign baselinePosition = EVerticalAlign.CENTER;

    protected AbstractColumnRowLayout(CurveGroupLayer curveGroup, ICurveLayerFactory<? extends IEcgCurveLayer> factory,
            int columnCount, int rowCount) {
        this.curveGroup = curveGroup;
        this.factory = factory;
        // Negative counts are stored as 0. A row count of 0 places every cell at column 0, row 0.
        this.columnCount = Math.max(0, columnCount);
        this.rowCount = Math.max(0, rowCount);
    }

    public CurveGroupLayer getCurveGroup() {
        return curveGroup;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        // The layers are rebuilt only when the clamped count differs from the stored one.
        if (this.columnCount != Math.max(0, columnCount)) {
            this.columnCount = Math.max(0, columnCount);
            createLayers();
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        if (this.rowCount != Math.max(0, rowCount)) {
            this.rowCount = Math.max(0, rowCount);
            createLayers();
        }
    }

    /** Where in a cell the base line lies: a quarter from the top, the middle, or near the bottom. */
    public void setBaselinePosition(EVerticalAlign baselinePosition) {
        // Only re-places the existing layers; no layer is recreated.
        this.baselinePosition = baselinePosition;
        layout(curveGroup);
    }

    @Override
    public void setSignalList(List<? extends ISignal> signals) {
        this.signals.clear();
        // Copied, so later changes to the caller's list have no effect until this is called again.
        this.signals.addAll(signals);
        createLayers();
    }

    @Override
    public List<ISignal> getSignalList() {
        // Returns a new copy on every call.
        return new ArrayList<>(signals);
    }

    @Override
    public ObservableList<IEcgCurveLayer> getEcgCurveLayers() {
        return curveLayers;
    }

    /** Number of cells with a curve. */
    protected abstract int getCellCount();

    /** The signal of cell k. */
    protected abstract ISignal getCellSignal(int cell);

    /** Time offset (ms after the curve group's start time) of cell k. */
    protected abstract int getCellTimeOffset(int cell);

    /** Height of a row in pixels for a curve group of the given height. */
    protected double getRowHeight(double groupHeight) {
        return rowCount == 0 ? 0 : groupHeight / rowCount;
    }

    @Override
    public void createLayers() {
        // The old layers leave the group first, so a rebuild never leaves a stale layer drawing.
        for (IEcgCurveLayer layer : curveLayers) {
            curveGroup.removeLayer(layer);
        }
        List<IEcgCurveLayer> created = new ArrayList<>();
        for (int cell = 0; cell < getCellCount(); cell++) {
            IEcgCurveLayer layer = factory.createLayer(getCellSignal(cell));
            curveGroup.addLayer(EDepthOrder.CURVE.getLayerZ(), layer);
            created.add(layer);
        }
        // Replaced in one step, so listeners of the list see a single change.
        curveLayers.setAll(created);
        curveGroup.layoutLayers();
    }

    @Override
    public void layout(IDrawingLayer drawingLayer) {
        Rect2D bounds = drawingLayer.getBounds();
        double cellWidth = columnCount == 0 ? 0 : bounds.getWidth() / columnCount;
        double rowHeight = getRowHeight(bounds.getHeight());
        // The base line is a fraction of the row height, e.g. 100 px rows give 25, 50 or 85 px
        // from the row's top.
        int baseLine = (int) Math.round(rowHeight * switch (baselinePosition) {
            case TOP -> 0.25;
            case CENTER -> 0.5;
            case BOTTOM -> 0.85;
        });
        double curveStart = curveGroup.getCurveStart();
        // Runs over the existing layers, not getCellCount, so it places whatever createLayers made
        // last.
        for (int cell = 0; cell < curveLayers.size(); cell++) {
            IEcgCurveLayer layer = curveLayers.get(cell);
            // Columns fill first: with 3 rows, cell 4 lies in column 1, row 1.
            int column = rowCount == 0 ? 0 : cell / rowCount;
            int row = rowCount == 0 ? 0 : cell % rowCount;
            layer.setCurveStart(curveStart);
            layer.setTimeOffset(getCellTimeOffset(cell));
            // Position and size are floored to whole pixels. The width goes through getCellWidth,
            // so a subclass can shorten a cell.
            layer.setBounds(new Rect2D(Math.floor(column * cellWidth), Math.floor(row * rowHeight),
                    getCellWidth(Math.floor(cellWidth)), Math.floor(rowHeight)), baseLine);
        }
    }

    /** Width in pixels of a cell's curve layer, its curve start included: by default the whole column. */
    protected double getCellWidth(double columnWidth) {
        return columnWidth;
    }

    /** The width of one cell's curve in milliseconds. */
    protected int getCurveDuration() {
        if (columnCount == 0) {
            return 0;
        }
        // The column width in whole pixels, less the curve start, taken to milliseconds. E.g. 1000
        // px over 2 columns with a 20 px curve start leaves 480 px of curve. The result is never
        // negative.
        double width = Math.floor(curveGroup.getBounds().getWidth() / columnCount) - curveGroup.getCurveStart();
        return (int) Math.max(0, curveGroup.getPixelInMilliseconds(width));
    }

    /** Duration of the curve group's data in milliseconds. */
    protected int getDataDuration() {
        return CurveMath.durationInMs(curveGroup.getSampleData());
    }

    @Override
    public int getDisplayedDuration() {
        int data = getDataDuration();
        // Without data the full displayable duration counts; with data, no more than the data
        // lasts.
        return data == 0 ? getDisplayableDuration() : Math.min(getDisplayableDuration(), data);
    }

    @Override
    public double getLayoutWidth() {
        int data = getDataDuration();
        if (data == 0) {
            return 0;
        }
        // Every column shows the whole data after its curve start; the width is 0 without data.
        return columnCount * (curveGroup.getCurveStart() + curveGroup.getMillisecondsInPixel(data));
    }

    @Override
    public Rect2D getLayoutBounds(int timeInMs, ISignal signal) {
        IEcgCurveLayer layer = findLayer(timeInMs, signal);
        return layer == null ? null : layer.getBounds();
    }

    @Override
    public Rect2D getLayoutBounds(IEcgCurveLayer layer) {
        return layer.getBounds();
    }

    @Override
    public List<IEcgCurveLayer> getLayersBySignal(ISignal signal) {
        List<IEcgCurveLayer> result = new ArrayList<>();
        for (IEcgCurveLayer layer : curveLayers) {
            // A signal can own several layers, e.g. one per time row, so all matches are returned.
            if (layer.getLead().equals(signal)) {
                result.add(layer);
            }
        }
        return result;
    }

    @Override
    public Integer getTimeForCoordinate(Point2D coordinate) {
        for (IEcgCurveLayer layer : curveLayers) {
            Rect2D bounds = layer.getBounds();
            if (bounds.contains(coordinate.getX(), coordinate.getY())) {
                // x is measured from the curve start, so a point left of it yields a time before
                // the layer's start time.
                double x = coordinate.getX() - bounds.getX() - layer.getCurveStart();
                return (int) Math.round(layer.getStartTime() + layer.getPixelInMilliseconds(x));
            }
        }
        return null;
    }

    @Override
    public Point2D getCoordinateForTime(int timeInMs, ISignal signal) {
        IEcgCurveLayer layer = findLayer(timeInMs, signal);
        if (layer == null) {
            return null;
        }
        Rect2D bounds = layer.getBounds();
        // The inverse of getTimeForCoordinate, with y on the layer's base line.
        double x = bounds.getX() + layer.getCurveStart() + layer.getMillisecondsInPixel(timeInMs - layer.getStartTime());
        return new Point2D(x, bounds.getY() + layer.getBaseLine());
    }

    private IEcgCurveLayer findLayer(int timeInMs, ISignal signal) {
        for (IEcgCurveLayer layer : curveLayers) {
            // A layer covers [start time, start time + its curve width in ms). The end belongs to
            // the next layer, so a time on a boundary matches the later layer.
            long end = Math.round(layer.getStartTime() + layer.getPixelInMilliseconds(layer.getCurveWidth()));
            if (layer.getLead().equals(signal) && timeInMs >= layer.getStartTime() && timeInMs < end) {
                return layer;
            }
        }
        return null;
    }

    @Override
    public long calcStartTimeToCenterSample(int sampleIndex) {
        double hz = curveGroup.getSampleData() == null ? 0
                : CurveMath.hertz(curveGroup.getSampleData().getMetaData().getSamplingFrequency());
        long sampleTime = Math.round(CurveMath.timeOfSample(sampleIndex, hz));
        // The start time is half the displayable duration before the sample's time and is not
        // clamped: a sample at 3000 ms with 10000 ms displayable gives -2000.
        return sampleTime - getDisplayableDuration() / 2;
    }
}
