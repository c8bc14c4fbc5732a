package ch.schiller.fx.components.wavewidget;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;

/**
 * Shows the data centred in the displayable duration, e.g. an averaged beat in the middle of its
 * cell; it follows changes of size and speed.
 */
public class CenteredDataController extends SimpleDataController {

    public CenteredDataController(CurveGroupLayer curveGroup) {
        super(curveGroup);
        curveGroup.addLayoutListener(this::center);
    }

    @Override
    protected void dataChanged(IImmutableSampleList2D data) {
        getCurveGroup().setSampleData(data);
        center();
    }

    private void center() {
        ICurveLayerLayout layout = getCurveGroup().getCurveLayerLayout();
        IImmutableSampleList2D data = getSampleData();
        if (layout == null || data == null) {
            return;
        }
        int start = (int) layout.calcStartTimeToCenterSample(data.getSampleCount() / 2);
        if (start != getCurveGroup().getStartTime()) {
            getCurveGroup().setStartTime(start);
        }
    }
}
