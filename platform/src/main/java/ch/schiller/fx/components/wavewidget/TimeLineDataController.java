/*
 * Links a curve group to a time line in both directions. The time line's start time drives the
 * group's start, new data sets the time line's duration, and every curve layout sets its displayed
 * duration. An optional vertical time line is refreshed after each start change and each layout
 * with the canvas height and start time of every row of curves. ensureVisibility scrolls to a
 * sample by moving the time line.
 */
package ch.schiller.fx.components.wavewidget;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.CurveMath;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.timeline.VerticalTimeLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the data from the time line's start time and keeps the time line's duration and displayed
 * duration up to date; a vertical time line, if given, shows the time at which each row begins.
 */
public class TimeLineDataController extends SimpleDataController {

    private final TimeLine timeLine;
    private final VerticalTimeLine verticalTimeLine;

    public TimeLineDataController(CurveGroupLayer curveGroup, TimeLine timeLine) {
        // With no vertical time line, updateVerticalTimeLine returns at once.
        this(curveGroup, timeLine, null);
    }

    public TimeLineDataController(CurveGroupLayer curveGroup, TimeLine timeLine, VerticalTimeLine verticalTimeLine) {
        super(curveGroup);
        this.timeLine = timeLine;
        this.verticalTimeLine = verticalTimeLine;
        // Scrolling the time line moves the curves and the row times on the vertical time line.
        timeLine.startTimeProperty().addListener((obs, oldValue, newValue) -> {
            curveGroup.setStartTime(newValue.intValue());
            updateVerticalTimeLine();
        });
        curveGroup.addLayoutListener(this::layoutChanged);
        // The listener fires only on later changes, so the current start is copied once here.
        curveGroup.setStartTime(timeLine.startTimeProperty().get());
    }

    @Override
    protected void dataChanged(IImmutableSampleList2D data) {
        getCurveGroup().setSampleData(data);
        // Set even for null data, so the time line always matches what is shown.
        timeLine.durationProperty().set(CurveMath.durationInMs(data));
        if (data != null) {
            // The start is reset only with data; this fires the start listener only if the start
            // was not already 0.
            timeLine.startTimeProperty().set(0);
        }
        // Runs after the duration and start are updated, so the displayed duration and the rows
        // reflect the new data.
        layoutChanged();
    }

    /** Moves the start time so that the sample is shown, in the middle if it was not. */
    public void ensureVisibility(int sampleIndex) {
        IImmutableSampleList2D data = getSampleData();
        if (data == null) {
            return;
        }
        int time = (int) Math.round(CurveMath.timeOfSample(sampleIndex, CurveMath.hertz(data.getMetaData().getSamplingFrequency())));
        int start = timeLine.startTimeProperty().get();
        int displayed = timeLine.displayedDurationProperty().get();
        // The visible window is [start, start + displayed), so a sample exactly at the right edge
        // counts as hidden.
        if (time < start || time >= start + displayed) {
            int max = timeLine.getMaxStartTime();
            // Centres the sample, then clamps to 0..max. For example, with start 0, 10000 ms
            // displayed and time 12000, the new start is 12000 − 5000 = 7000; near either end the
            // sample is not centred.
            timeLine.startTimeProperty().set(Math.max(0, Math.min(max, time - displayed / 2)));
        }
    }

    private void layoutChanged() {
        ICurveLayerLayout layout = getCurveGroup().getCurveLayerLayout();
        if (layout != null) {
            timeLine.displayedDurationProperty().set(layout.getDisplayedDuration());
        }
        updateVerticalTimeLine();
    }

    private void updateVerticalTimeLine() {
        ICurveLayerLayout layout = getCurveGroup().getCurveLayerLayout();
        if (verticalTimeLine == null || layout == null) {
            return;
        }
        // Consecutive layers with the same time offset form one row, and the first layer of each
        // row stands for it; only neighbours are compared, so equal offsets with another between
        // them make two rows.
        List<IEcgCurveLayer> rows = new ArrayList<>();
        for (IEcgCurveLayer layer : layout.getEcgCurveLayers()) {
            if (rows.isEmpty() || rows.get(rows.size() - 1).getTimeOffset() != layer.getTimeOffset()) {
                rows.add(layer);
            }
        }
        boolean hasData = getSampleData() != null;
        // Without data, the arrays are empty and setRows clears the rows.
        double[] positions = new double[hasData ? rows.size() : 0];
        int[] times = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            Rect2D bounds = rows.get(i).getBoundsInCanvas();
            // The row's mark sits at its base line: the layer's top in the canvas plus its base
            // line offset.
            positions[i] = bounds.getY() + rows.get(i).getBaseLine();
            times[i] = rows.get(i).getStartTime();
        }
        verticalTimeLine.setRows(positions, times);
    }
}
