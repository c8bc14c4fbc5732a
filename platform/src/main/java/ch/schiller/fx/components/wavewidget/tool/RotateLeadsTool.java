/*
 * Keeps its own copy of the signal list and an offset into it. Each time rotateDown or rotateUp
 * moves the offset by rowCount signals, it hands the layout the list rotated by that offset.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the leads shown by the widget's curve layout by one column: the available signals are
 * handed to the layout starting row count signals further on (or back), wrapping around.
 */
public class RotateLeadsTool implements IWaveDataWidgetTool {

    private final List<ISignal> availableSignals = new ArrayList<>();
    private WaveDataWidget widget;
    private int rowCount;
    private int offset;

    public void installOn(WaveDataWidget widget, boolean defaultTool) {
        this.widget = widget;
    }

    /** Signals per column: the step of a rotation. */
    public void setRowCount(int rowCount) {
        this.rowCount = Math.max(0, rowCount);
    }

    /** All signals to rotate through, in order; starts again with the first. */
    public void setAvailableSignals(List<? extends ISignal> signals) {
        availableSignals.clear();
        availableSignals.addAll(signals);
        // Reset so the offset stays within the new list and rotation starts again from the first
        // signal.
        offset = 0;
    }

    /** The signals in the order they are now handed to the layout. */
    public List<ISignal> getRotatedSignals() {
        // From offset to the end, then from the start up to offset: 12 signals with offset 3 give
        // 3 to 11 followed by 0 to 2.
        List<ISignal> rotated = new ArrayList<>(availableSignals.subList(offset, availableSignals.size()));
        rotated.addAll(availableSignals.subList(0, offset));
        return rotated;
    }

    public void rotateDown() {
        rotate(rowCount);
    }

    public void rotateUp() {
        rotate(-rowCount);
    }

    private void rotate(int step) {
        int count = availableSignals.size();
        // No signals, or a row count of 0, leave the order as it is.
        if (count == 0 || step == 0) {
            return;
        }
        // floorMod keeps the offset between 0 and count - 1 when stepping back: offset 0, step -3
        // and 12 signals give 9.
        offset = Math.floorMod(offset + step, count);
        ICurveLayerLayout layout = widget == null ? null : widget.getCurveGroup().getCurveLayerLayout();
        if (layout != null) {
            // The layout receives a fresh list and, per its interface, creates its layers anew for
            // it.
            layout.setSignalList(getRotatedSignals());
        }
    }
}
