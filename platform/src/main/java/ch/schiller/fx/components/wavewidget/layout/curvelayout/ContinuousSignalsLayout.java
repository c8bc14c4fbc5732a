/*
 * Arranges the signals in one column of fixed-height rows that continue in time. layout derives
 * the row count from the height. A changed count goes through setRowCount and rebuilds the layers;
 * an unchanged one only places them. Cells cycle through the signals, so the lines of one time row
 * lie in consecutive rows, each shortened by getCellWidth to the row duration.
 */
package ch.schiller.fx.components.wavewidget.layout.curvelayout;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.ICurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;

import javafx.util.Duration;

/**
 * Shows the signals continued over rows of a fixed height, as on a rhythm strip: time row k shows
 * [k, k + 1) × the row duration, which is at most the maximum duration per row (so a row may end
 * before the right edge). With several signals each time row holds one line per signal. As many
 * rows as fit the height are shown.
 */
public class ContinuousSignalsLayout extends AbstractColumnRowLayout {

    private Duration maxDurationPerRow = Duration.seconds(10);
    private double rowHeight = 100;

    public ContinuousSignalsLayout(CurveGroupLayer curveGroup, ICurveLayerFactory<? extends IEcgCurveLayer> factory) {
        super(curveGroup, factory, 1, 0);
    }

    public void setMaxDurationPerRow(Duration maxDurationPerRow) {
        this.maxDurationPerRow = maxDurationPerRow;
        layout(getCurveGroup());
    }

    /** Height of one line in pixels. */
    public void setRowHeight(double rowHeight) {
        // At least 1 px, so the division in layout never has a zero divisor.
        this.rowHeight = Math.max(1, rowHeight);
        layout(getCurveGroup());
    }

    /** Duration of one row in milliseconds: the maximum, or less if the width holds less. */
    public int getRowDuration() {
        return (int) Math.min(maxDurationPerRow.toMillis(), getCurveDuration());
    }

    /** Number of time rows shown. */
    public int getTimeRowCount() {
        int signals = getSignalList().size();
        // Rows left over are unused, e.g. 4 rows for 3 signals give one time row.
        return signals == 0 ? 0 : getRowCount() / signals;
    }

    @Override
    public void layout(IDrawingLayer drawingLayer) {
        // E.g. 450 px at 100 px per row gives 4 rows.
        int rows = (int) Math.floor(drawingLayer.getBounds().getHeight() / rowHeight);
        if (rows != getRowCount()) {
            setRowCount(rows);
        } else {
            super.layout(drawingLayer);
        }
    }

    @Override
    protected double getRowHeight(double groupHeight) {
        return rowHeight;
    }

    /** A row's layer ends where its row duration ends, so that the next row continues from there. */
    @Override
    protected double getCellWidth(double columnWidth) {
        CurveGroupLayer group = getCurveGroup();
        // The layer ends at the curve start plus the row duration in pixels, or at the column's
        // right edge if that comes first.
        return Math.min(columnWidth, group.getCurveStart() + group.getMillisecondsInPixel(getRowDuration()));
    }

    @Override
    protected int getCellCount() {
        return getTimeRowCount() * getSignalList().size();
    }

    @Override
    protected ISignal getCellSignal(int cell) {
        return getSignalList().get(cell % getSignalList().size());
    }

    @Override
    protected int getCellTimeOffset(int cell) {
        // E.g. cell 3 with 2 signals lies in time row 1 and starts one row duration after the
        // group's start time.
        return cell / getSignalList().size() * getRowDuration();
    }

    @Override
    public int getDisplayableDuration() {
        return getTimeRowCount() * getRowDuration();
    }

    @Override
    public int getLineCountPerSignal() {
        return getTimeRowCount();
    }
}
