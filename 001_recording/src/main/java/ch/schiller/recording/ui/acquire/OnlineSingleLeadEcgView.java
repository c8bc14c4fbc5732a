/*
 * Live ECG view that always shows one fixed signal in a 1x1 grid, drawn in white with no grid
 * color, and does not support paging through leads.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.ecg.data.ISignal;

import java.util.Collections;

import javafx.scene.paint.Color;

public final class OnlineSingleLeadEcgView extends OnlineEcgView {

    private final ISignal signal;

    public OnlineSingleLeadEcgView(final ISignal signal) {
        super();
        this.signal = signal;
        getOnlineCurveFactory().leadColorProperty().set(Color.WHITE);
        gridColorProperty().set(null);
        textColorProperty().set(Color.WHITE);
    }

    @Override
    protected void configureWaveDataLayers() {
        // Configuration, order and layout values are ignored; any change to them reapplies the
        // single-signal grid and clears the queue.
        getCurveGridLayout().setRowCount(1);
        getCurveGridLayout().setColumnCount(1);
        getCurveGridLayout().setSignalList(Collections.singletonList(signal));
        clearQueue();
    }

    @Override
    public void rotateLeadsUp() {
        // With one fixed signal there are no pages to step through, so both rotation methods
        // throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void rotateLeadsDown() {
        throw new UnsupportedOperationException();
    }
}
