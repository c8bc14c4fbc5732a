/*
 * Fills an equal-cell grid from the signal list, one cell per signal, with every cell starting at
 * the same time. AbstractColumnRowLayout asks these overrides for the number of cells, the signal
 * of each cell and its time offset.
 */
package ch.schiller.fx.components.wavewidget.layout.curvelayout;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.ICurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;

/**
 * Shows the signals in a grid of equal cells, all from the same time: the first rows signals in the
 * first column, the next in the second and so on. Signals beyond columns × rows are not shown.
 */
public class GridLayerLayout extends AbstractColumnRowLayout {

    public GridLayerLayout(CurveGroupLayer curveGroup, ICurveLayerFactory<? extends IEcgCurveLayer> factory,
            int columnCount, int rowCount) {
        super(curveGroup, factory, columnCount, rowCount);
    }

    @Override
    protected int getCellCount() {
        // Caps the cells at the grid size: 8 signals in a 3 × 2 grid give 6 cells, and 4 signals
        // give 4.
        return Math.min(getSignalList().size(), getColumnCount() * getRowCount());
    }

    @Override
    protected ISignal getCellSignal(int cell) {
        return getSignalList().get(cell);
    }

    @Override
    protected int getCellTimeOffset(int cell) {
        // Zero for every cell, so all cells show the same stretch of time.
        return 0;
    }

    @Override
    public int getDisplayableDuration() {
        return getCurveDuration();
    }

    @Override
    public int getLineCountPerSignal() {
        // One layer per signal, so getLayersBySignal yields at most one layer here.
        return 1;
    }
}
