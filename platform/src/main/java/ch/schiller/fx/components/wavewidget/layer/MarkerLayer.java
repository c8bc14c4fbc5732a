/*
 * Draws vertical marker lines over the visible time span of the parent curve layer, using that
 * curve's own time-to-x mapping so the marks line up with the stroked curve. It draws nothing
 * unless its parent is an ECGCurveLayer with group data, a positive frequency and a positive curve
 * width. The marker collection is shared and read at each drawing; an observable one repaints this
 * layer on every change through a weak listener.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import java.util.Collection;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ObservableSet;
import javafx.scene.paint.Color;

/**
 * Marks, on the curve layer it belongs to, the samples that carry one of the displayed markers with
 * a thin vertical line, and the J point (the first QRS offset plus the J point time) with a dashed
 * one.
 */
public class MarkerLayer extends AbstractAbsoluteDrawingLayer {

    public static final Color MARKER_COLOR = Color.web("#0058fd");
    public static final Color JPOINT_COLOR = Color.web("#e03c31");

    private final Collection<EMarker> markers;
    /**
     * Kept in a field because the weak wrapper alone would let the listener be collected, which
     * would end the repaints.
     */
    private final InvalidationListener repaint = o -> repaintAll();
    /**
     * Starts at -1, so no J point is drawn until one is set.
     */
    private int jPointTimeInMs = -1;

    /** The markers are read on each drawing; an observable set is followed. */
    public MarkerLayer(Collection<EMarker> markers) {
        this.markers = markers;
        if (markers instanceof ObservableSet<EMarker> observable) {
            observable.addListener(new WeakInvalidationListener(repaint));
        }
    }

    /** Time of the J point after the QRS offset; a negative time shows no J point. */
    public void setjPointTimeInMs(int jPointTimeInMs) {
        this.jPointTimeInMs = jPointTimeInMs;
        repaintAll();
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        if (!(getParent() instanceof ECGCurveLayer curve)) {
            return;
        }
        ISampleList2D data = curve.getSampleData();
        double hz = CurveMath.hertz(curve.getSamplingFrequency());
        if (data == null || hz <= 0 || curve.getCurveWidth() <= 0) {
            return;
        }
        // The visible sample range runs from the start time to the start time plus the curve width
        // in ms, converted to indices with Hz / 1000; e.g. 4000 to 6500 ms at 500 Hz gives samples
        // 2000 to 3249.
        int first = Math.max(0, (int) Math.floor(curve.getStartTime() * hz / 1000d));
        long end = Math.round(curve.getStartTime() + curve.getPixelInMilliseconds(curve.getCurveWidth()));
        int last = Math.min(data.getSampleCount() - 1, (int) Math.ceil(end * hz / 1000d) - 1);
        float height = (float) getBounds().getHeight();
        // Copied once per drawing, so the loop iterates an immutable set.
        Set<EMarker> shown = Set.copyOf(markers);
        int qrsOffset = -1;
        graphics.setColor(MARKER_COLOR);
        for (int idx = first; idx <= last; idx++) {
            for (EMarker marker : shown) {
                // A sample gets one line however many of the shown markers it carries.
                if (data.isMarkerSet(idx, marker)) {
                    float x = (float) curve.getXForTime(CurveMath.timeOfSample(idx, hz));
                    graphics.drawLine(x, 0, x, height);
                    break;
                }
            }
            // Only the first QRS offset inside the visible range counts, whether or not QRS offset
            // is among the shown markers.
            if (qrsOffset < 0 && data.isMarkerSet(idx, EMarker.QRS_OFFSET)) {
                qrsOffset = idx;
            }
        }
        // E.g. a QRS offset at sample 2100 at 500 Hz is 4200 ms, so a J point time of 60 puts the
        // dashed line at 4260 ms.
        if (jPointTimeInMs >= 0 && qrsOffset >= 0) {
            float x = (float) curve.getXForTime(CurveMath.timeOfSample(qrsOffset, hz) + jPointTimeInMs);
            graphics.setColor(JPOINT_COLOR);
            graphics.setLineDashes(4, 3);
            graphics.drawLine(x, 0, x, height);
            graphics.clearStroke();
        }
    }
}
