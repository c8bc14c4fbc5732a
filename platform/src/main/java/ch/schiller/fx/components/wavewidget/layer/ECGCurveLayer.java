/*
 * Renders one lead as a polyline inside a layer tree. It takes samples, sampling frequency and y
 * resolution from the layer itself when set, else from the enclosing curve group or parent curve
 * layer, and takes its start time from those parents. drawLayer paints an optional iso-electric
 * line, then the curve, then the lead name. paintCurve clips to the curve's span and shifts the
 * canvas so that addPath can place samples at absolute pixel positions measured from the
 * recording's start. The layout delivers base line and bounds together, and they are passed on to
 * child layers that also use a base line.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Draws one lead of a recording as a curve. A sample at index i lies at x = curveStart + (i / Hz *
 * 1000 - startTime) * pixelPerSecond / 1000 and y = baseLine - value * pixelPerY, the value taken in
 * units of the y resolution (millivolts for mm/mV). The samples are the curve group's data for the
 * lead unless set on the layer; the lead's name is written at the title alignment.
 */
public class ECGCurveLayer extends AbstractAbsoluteDrawingLayer implements IEcgCurveLayer {

    /**
     * Gap in millimetres between the title and the layer's edge or base line, converted to pixels
     * with the horizontal dpi.
     */
    private static final double TITLE_PADDING_MM = 1d;

    private final ISignal lead;
    private final ObjectProperty<Color> leadColor = new SimpleObjectProperty<>(this, "leadColor", Color.BLACK);
    private final ObjectProperty<ELineWidth> lineWidth = new SimpleObjectProperty<>(this, "lineWidth", ELineWidth.Normal);
    private final DoubleProperty fontSize = new SimpleDoubleProperty(this, "fontSize", 3d);
    private final BooleanProperty showIsoelectricLine = new SimpleBooleanProperty(this, "showIsoelectricLine");
    private boolean showLeadName = true;
    private EVerticalAlign titleVAlign = EVerticalAlign.TOP;
    private EHorizontalAlign titleHAlign = EHorizontalAlign.LEFT;
    /**
     * Null means inherited; see getYResolution.
     */
    private EResolution yResolution;
    /**
     * Null means the curve group's data for this lead is drawn.
     */
    private ISampleList samples;
    private SamplingFrequency samplingFrequency;
    /**
     * The y of value zero in this layer's space, set together with the bounds.
     */
    private int baseLine;
    /**
     * Milliseconds added to the parent's start time; see getStartTime.
     */
    private int timeOffset;
    /**
     * Pixels kept free left of the curve; the curve and its clip take only the width beyond this.
     */
    private double curveStart;

    public ECGCurveLayer(ISignal lead) {
        this.lead = lead;
        // One shared listener, so any style change, including one arriving through the factory's
        // bindings, redraws the layer.
        InvalidationListener repaint = o -> repaintAll();
        leadColor.addListener(repaint);
        lineWidth.addListener(repaint);
        fontSize.addListener(repaint);
        showIsoelectricLine.addListener(repaint);
    }

    @Override
    public ISignal getLead() {
        return lead;
    }

    public ObjectProperty<Color> leadColorProperty() {
        return leadColor;
    }

    public ObjectProperty<ELineWidth> lineWidthProperty() {
        return lineWidth;
    }

    public ELineWidth getLineWidth() {
        // A cleared property falls back to the normal width, so stroking never receives null.
        return lineWidth.get() == null ? ELineWidth.Normal : lineWidth.get();
    }

    /** Font size of the lead's name in millimetres. */
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    /** Draws a thin line along the base line. */
    public BooleanProperty showIsoelectricLineProperty() {
        return showIsoelectricLine;
    }

    public void setShowLeadName(boolean showLeadName) {
        this.showLeadName = showLeadName;
        repaintAll();
    }

    @Override
    public void setTitleVAlign(EVerticalAlign align) {
        this.titleVAlign = align == null ? EVerticalAlign.TOP : align;
        repaintAll();
    }

    public void setTitleHAlign(EHorizontalAlign align) {
        this.titleHAlign = align == null ? EHorizontalAlign.LEFT : align;
        repaintAll();
    }

    /** The resolution of the amplitude scale's unit (milli for mm/mV); by default the curve group's. */
    public void setYResolution(EResolution yResolution) {
        this.yResolution = yResolution;
        repaintAll();
    }

    public EResolution getYResolution() {
        if (yResolution != null) {
            return yResolution;
        }
        // Walks up the tree until a curve layer or curve group answers, and the first match ends
        // the walk. A parent curve layer answers from its own setting or continues upward in turn,
        // so it takes precedence over a group further up.
        for (IDrawingLayer p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof ECGCurveLayer curve) {
                return curve.getYResolution();
            }
            if (p instanceof CurveGroupLayer group) {
                return group.getYAxisScaleUnit().getResolution();
            }
        }
        // With no matching ancestor, milli is used, which fits the mm/mV scale.
        return EResolution.MILLI;
    }

    /** Draws these samples instead of the curve group's data for the lead. */
    public void setSamples(ISampleList samples) {
        this.samples = samples;
        repaintAll();
    }

    public ISampleList getSamples() {
        if (samples != null) {
            return samples;
        }
        ISampleList2D data = getSampleData();
        // Null when the group's data lacks this lead, so drawLayer skips the curve instead of
        // asking for a missing signal.
        return data != null && data.getMetaData().containsSignal(lead) ? data.getSampleList(lead) : null;
    }

    /** The data of the curve group this layer is laid out in, or null. */
    public ISampleList2D getSampleData() {
        // Only the direct parent is checked, so a layer nested inside another curve layer gets
        // null here.
        return getParent() instanceof CurveGroupLayer group ? group.getSampleData() : null;
    }

    public void setSamplingFrequency(SamplingFrequency samplingFrequency) {
        // An equal frequency skips the repaint.
        if (!Objects.equals(this.samplingFrequency, samplingFrequency)) {
            this.samplingFrequency = samplingFrequency;
            repaintAll();
        }
    }

    /** The frequency set, else that of the samples, the curve group's data or the layer above. */
    public SamplingFrequency getSamplingFrequency() {
        if (samplingFrequency != null) {
            return samplingFrequency;
        }
        // Samples set on the layer carry their own frequency, which wins over the group's data.
        if (samples != null) {
            return samples.getSignalMetaData().getSamplingFrequency();
        }
        ISampleList2D data = getSampleData();
        if (data != null) {
            return data.getMetaData().getSamplingFrequency();
        }
        // A nested layer with neither takes its enclosing curve layer's frequency; otherwise the
        // result is null and drawLayer skips the curve.
        return getParent() instanceof ECGCurveLayer curve ? curve.getSamplingFrequency() : null;
    }

    @Override
    public void setBounds(Rect2D bounds, int baseLine) {
        // The base line is stored before the bounds are applied, so anything reacting to the new
        // bounds already sees the new base line.
        this.baseLine = baseLine;
        setBounds(bounds);
    }

    @Override
    public int getBaseLine() {
        return baseLine;
    }

    @Override
    protected void placeLayer(IDrawingLayer layer) {
        // Children that use a base line get this one, so their zero lines up with this curve's.
        if (layer instanceof ILayerWithBaseLine withBaseLine) {
            withBaseLine.setBounds(getLocalBounds(), baseLine);
        } else {
            layer.setBounds(getLocalBounds());
        }
    }

    @Override
    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
        repaintAll();
    }

    @Override
    public int getTimeOffset() {
        return timeOffset;
    }

    @Override
    public void setCurveStart(double curveStart) {
        this.curveStart = curveStart;
        repaintAll();
    }

    @Override
    public double getCurveStart() {
        return curveStart;
    }

    @Override
    public double getCurveWidth() {
        // Clamped at 0 when curveStart exceeds the width, so the clip and path widths never go
        // negative.
        return Math.max(0, getBounds().getWidth() - curveStart);
    }

    @Override
    public int getStartTime() {
        IDrawingLayer parent = getParent();
        // The group's start time, or recursively a parent curve layer's, plus this layer's offset;
        // e.g. a group at 2000 ms with offset 2500 gives 4500 at the curve's left end. A layer
        // without such a parent starts at its offset.
        int start = parent instanceof CurveGroupLayer group ? group.getStartTime()
                : parent instanceof ECGCurveLayer curve ? curve.getStartTime() : 0;
        return start + timeOffset;
    }

    /** The x in this layer of a time (ms from the recording's start). */
    public double getXForTime(double timeInMs) {
        return CurveMath.xForTime(timeInMs, getStartTime(), curveStart, getPixelPerSecond());
    }

    /** The factor turning the list's raw values into units of the y resolution. */
    protected double getValueFactor(ISampleList list) {
        return CurveMath.factor(list.getSignalMetaData().getResolution(), getYResolution());
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        if (showIsoelectricLine.get()) {
            // The same colour at 40 % opacity, drawn from curveStart to the right edge.
            graphics.setColor(leadColor.get().deriveColor(0, 1, 1, 0.4));
            graphics.drawLine((float) curveStart, baseLine, (float) getBounds().getWidth(), baseLine);
        }
        ISampleList list = getSamples();
        // With no samples or no positive frequency, only the iso-electric line and the title are
        // drawn.
        if (list != null && CurveMath.hertz(getSamplingFrequency()) > 0) {
            paintCurve(graphics, drawingRect, list);
        }
        if (showLeadName) {
            drawTitle(graphics);
        }
    }

    /**
     * Strokes the visible part of the list in the lead's colour and line width, cut at the left and
     * right ends of the curve so that it keeps to its time span (peaks may reach above and below).
     */
    protected void paintCurve(IGraphicsContext graphics, Rect2D redrawRect, ISampleList localSampleList) {
        // offset is the start time's pixel position measured from the recording's start, minus
        // curveStart, and translating by -offset puts the start time at curveStart. E.g. start
        // 4000 ms at 25 px/s is 100 px; with curveStart 20 the offset is 80, and a sample at
        // absolute x 100 lands at 20.
        double offset = getMillisecondsInPixel(getStartTime()) - curveStart;
        double height = getBounds().getHeight();
        graphics.save();
        // The clip bounds the curve's time span horizontally but allows one layer height above and
        // below, so tall peaks may leave the layer.
        graphics.clip(new Rect2D(curveStart, -height, getCurveWidth(), 3 * height));
        graphics.translate((float) -offset, 0f);
        // Restoring in finally keeps the clip and translation from leaking into later layers even
        // if drawing throws.
        try {
            graphics.setColor(leadColor.get());
            graphics.setStroke(getLineWidth().getValue());
            graphics.beginPath();
            // start is the start time's absolute pixel, which is the left end in the translated
            // space that addPath works in.
            int start = (int) Math.floor(offset + curveStart);
            // Stroked only when at least one segment exists; a lone valid sample adds only a
            // moveTo.
            if (addPath(graphics, localSampleList, start, (int) Math.ceil(getCurveWidth())) > 0) {
                graphics.stroke();
            }
            graphics.clearStroke();
        } finally {
            graphics.restore();
        }
    }

    /**
     * Adds the samples lying between the x positions start and start + width to the path, where
     * sample i lies at i / Hz * pixelPerSecond (the recording's start at 0). Invalid samples break
     * the line. Returns the number of line segments added.
     */
    protected int addPath(IGraphicsContext graphics, ISampleList localSampleList, int start, int width) {
        double hz = CurveMath.hertz(getSamplingFrequency());
        double pps = getPixelPerSecond();
        // Returns 0 without touching the path when there is no frequency, no speed, no samples or
        // a negative width.
        if (hz <= 0 || pps <= 0 || localSampleList.getSampleCount() == 0 || width < 0) {
            return 0;
        }
        double pixelPerSample = pps / hz;
        // floor and ceil widen the index range so the samples just beyond each edge are included
        // and the line reaches the clip edge. E.g. 500 Hz at 25 px/s is 0.05 px per sample, so
        // start 100 with width 200 covers samples 2000 to 6000.
        int first = Math.max(0, (int) Math.floor(start / pixelPerSample));
        int last = Math.min(localSampleList.getSampleCount() - 1, (int) Math.ceil((start + width) / pixelPerSample));
        double factor = getValueFactor(localSampleList);
        double ppy = getPixelPerY();
        int segments = 0;
        boolean previousValid = false;
        for (int idx = first; idx <= last; idx++) {
            // An invalid sample resets previousValid, so the next valid sample starts a new
            // sub-path with moveTo.
            if (!localSampleList.isSampleValid(idx)) {
                previousValid = false;
                continue;
            }
            float x = (float) (idx * pixelPerSample);
            // The raw value times the factor is in units of the y resolution before it is scaled
            // to pixels.
            float y = (float) CurveMath.yForValue(localSampleList.getValue(idx) * factor, baseLine, ppy);
            if (previousValid) {
                graphics.lineTo(x, y);
                segments++;
            } else {
                graphics.moveTo(x, y);
            }
            previousValid = true;
        }
        return segments;
    }

    private void drawTitle(IGraphicsContext graphics) {
        // A missing or empty name draws nothing.
        String title = lead.getDisplayName();
        if (title == null || title.isEmpty()) {
            return;
        }
        Font font = getFont(graphics, fontSize.get());
        FontMetrics metrics = getFontMetrics();
        float padding = (float) CanvasUtils.millimeterInPixel(TITLE_PADDING_MM, getDpiX());
        // Right-aligned text ends one padding before the layer's right edge; left-aligned text
        // starts one padding after curveStart, not after the layer's edge.
        float x = titleHAlign == EHorizontalAlign.RIGHT
                ? (float) getBounds().getWidth() - padding - metrics.computeStringWidth(title) : (float) curveStart + padding;
        // TOP puts the text baseline one padding plus the ascent below the top; CENTER puts the
        // descent one padding above the curve's base line; BOTTOM puts it one padding above the
        // bottom.
        float y = switch (titleVAlign) {
            case TOP -> padding + metrics.getAscent();
            case CENTER -> baseLine - padding - metrics.getDescent();
            case BOTTOM -> (float) getBounds().getHeight() - padding - metrics.getDescent();
        };
        graphics.setColor(leadColor.get());
        graphics.drawString(title, font, x, y);
    }
}
