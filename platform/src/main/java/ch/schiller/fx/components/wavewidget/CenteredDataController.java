/*
 * Keeps the curve group's start time at the value that puts the data's middle sample in the centre
 * of the view, and recomputes it when new data arrives and after every curve layout. A negative
 * result is raised to zero, so short data still begins at the left edge.
 */
package ch.schiller.fx.components.wavewidget;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;

/**
 * Centres the view on the data's middle sample when the data is longer than the displayable
 * duration; data that fits is shown from its start, as by {@link SimpleDataController}, so that
 * curves of one length line up whichever of the two shows them (e.g. a reference average behind an
 * average). It follows changes of size and speed.
 */
public class CenteredDataController extends SimpleDataController {

    public CenteredDataController(CurveGroupLayer curveGroup) {
        super(curveGroup);
        // Size and speed changes re-lay out the curves and alter the displayed duration, so the
        // centring is redone after each layout.
        curveGroup.addLayoutListener(this::center);
    }

    @Override
    protected void dataChanged(IImmutableSampleList2D data) {
        // Unlike the superclass, the start time is not reset to zero here, because center computes
        // it.
        getCurveGroup().setSampleData(data);
        center();
    }

    private void center() {
        ICurveLayerLayout layout = getCurveGroup().getCurveLayerLayout();
        IImmutableSampleList2D data = getSampleData();
        if (layout == null || data == null) {
            return;
        }
        // For 5000 samples, sample 2500 is centred; if the layout asks for a start before the
        // data's beginning, it is clamped to 0.
        int start = (int) Math.max(0, layout.calcStartTimeToCenterSample(data.getSampleCount() / 2));
        // Skips the repaint when the start time is unchanged.
        if (start != getCurveGroup().getStartTime()) {
            getCurveGroup().setStartTime(start);
        }
    }
}
