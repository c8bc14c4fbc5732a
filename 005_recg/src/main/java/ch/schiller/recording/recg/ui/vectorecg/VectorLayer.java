/*
 * Draws a two-dimensional vector loop by plotting one chosen signal of a sample list against
 * another, horizontally and vertically, and optionally marks elapsed time with dots and the
 * direction of travel with two arrows. drawLayer moves the origin, builds one path in addPath
 * while collecting the pixel positions of valid samples, strokes it, then hands that same point
 * list to drawTimeMarkers and drawArrows. The point list is the only state these steps share, so
 * addPath must run before the other two. Changing any of the layer's properties repaints it.
 */
package ch.schiller.recording.recg.ui.vectorecg;

import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * Layer für die Darstellung des Vektor EKGs (2D).
 */
public final class VectorLayer extends AbstractVectorLayoutLayer
{
    /**
     * Länge der Pfeil-Indikatoren in Pixel
     */
    private static final int ARROW_LENGTH = 10;
    /**
     * Breite der Pfeil-Indikatoren in Pixel
     */
    private static final int ARROW_WIDTH = 10;

    /**
     * Hier müssen die Daten liegen, welche gezeichnet werden sollen.
     */
    private final ObjectProperty<ISampleList2D> sampleData = new SimpleObjectProperty<>();
    /**
     * Anzeige-Index für das horizontale Signal (abhängig von Left to Right & invertieren)
     */
    private final IntegerProperty signalHIndex = new SimpleIntegerProperty(-1);
    /**
     * Anzeige-Index für das vertikale Signal (abhängig von Top to Bottom & invertieren)
     */
    private final IntegerProperty signalVIndex = new SimpleIntegerProperty(-1);

    /**
     * An oder ausschalten der Anzeige der Pfeil-Indikatoren.
     */
    private final BooleanProperty displayArrows = new SimpleBooleanProperty(false);

    /**
     * Zeit bis ein Zeit-Marker angezeigt wird in Mikrosekunden.
     */
    private final LongProperty timeSegment = new SimpleLongProperty(0);

    /**
     * Konstruktor.
     */
    public VectorLayer()
    {
        // Each property this layer adds, plus visibility, triggers a full repaint, so callers only
        // need to set the property for the drawing to update.
        this.displayArrows.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> repaintAll());
        this.timeSegment.addListener((observable, oldValue, newValue) -> repaintAll());
        this.visibleProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> repaintAll());
        this.sampleData.addListener((ChangeListener<ISampleList2D>) (observable, oldValue, newValue) -> repaintAll());
        this.signalHIndex.addListener((observable, oldValue, newValue) -> repaintAll());
        this.signalVIndex.addListener((observable, oldValue, newValue) -> repaintAll());
    }

    /**
     * Draws nothing until data is set and both signal indices are at least 0; the default of -1
     * means no signal chosen.
     */
    @Override
    protected void drawLayer(final IGraphicsContext graphics, final Rect2D drawingRect)
    {
        final ISampleList2D samples = this.sampleData.get();
        if (samples == null || (this.signalHIndex.get() < 0) || (this.signalVIndex.get() < 0))
        {
            return;
        }
        final SignalMetaData2D metaData = samples.getMetaData();
        // The indices pick signals through the metadata, so the horizontal and vertical axes can
        // show any two signals of the same list.
        final ISampleList dataH = samples.getSampleList(metaData.getSignal(this.signalHIndex.get()));
        final ISampleList dataV = samples.getSampleList(metaData.getSignal(this.signalVIndex.get()));

        // Raw values are scaled by this exponent into milli units in addPath, so pixel scaling
        // does not depend on how the list stores its values.
        final EResolution sampleListResolution = metaData.getResolution().getExponent();

        // Berechnung/Abschätzung der Linienbreite
        final float stroke = this.lineWidthProperty().get().getValue();
        // Moves the origin so that a sample value of 0 on both axes lands on the layout's point of
        // origin.
        graphics.translate((float) this.pointOfOriginProperty().get().getX(),
            (float) this.pointOfOriginProperty().get().getY());
        try
        {

            // Holds the pixel position of every valid sample in order; drawTimeMarkers and
            // drawArrows read it after the path is built.
            final List<Point2D> points = new ArrayList<>();

            graphics.setStroke(stroke);
            graphics.setColor(this.colorProperty().get());
            graphics.beginPath();

            this.addPath(graphics, samples, sampleListResolution, dataH, dataV, points);

            graphics.stroke();
            // Stroke settings are cleared after the path is stroked and before the markers are
            // filled.
            graphics.clearStroke();
            final SamplingFrequency samplingFrequency = metaData.getSamplingFrequency();

            this.drawTimeMarkers(graphics, stroke, samplingFrequency, points);

            this.drawArrows(points, samples, samplingFrequency, graphics);

        }
        finally
        {
            // Runs in finally so the reverse translation happens even if drawing throws; otherwise
            // later drawing on the same context would stay shifted.
            graphics.translate((float) -this.pointOfOriginProperty().get().getX(),
                (float) -this.pointOfOriginProperty().get().getY());
        }
    }

    /**
     * Fügt den Pfad für die Vektorkardiografie der {@link IGraphicsContext} hinzu.
     */
    private void addPath(final IGraphicsContext graphics,
                         final ISampleList2D samples,
                         final EResolution sampleListResolution,
                         final ISampleList dataH,
                         final ISampleList dataV,

                         final List<Point2D> points)
    {
        // Starts false so the first valid sample opens the path with moveTo rather than drawing a
        // line from an undefined point.
        boolean lastSampleValid = false;

        for (int sampleIdx = 0; sampleIdx < samples.getSampleCount(); ++sampleIdx)
        {
            // Ungültige Samples respektieren bzw. nicht anzeigen - entweder für beide Signale gültig oder keines.
            if (dataH.isSampleValid(sampleIdx) && dataV.isSampleValid(sampleIdx))
            {
                // Both axes use getPixelPerY, so one millivolt has the same length horizontally
                // and vertically and the loop's shape is not distorted.
                final double valueH = sampleListResolution.convertToResolution(EResolution.MILLI, dataH.getValue(sampleIdx));
                // The factor is 1 or -1, so for example 0.5 mV at 40 pixels per unit gives 20
                // pixels when left to right is set and -20 when it is not.
                final float valueHInPixel = (float) (valueH * this.getPixelPerY()) * this.getHFactor();
                final double valueV = sampleListResolution.convertToResolution(EResolution.MILLI, dataV.getValue(sampleIdx));
                final float valueVInPixel = (float) (valueV * this.getPixelPerY()) * this.getVFactor();

                points.add(new Point2D(valueHInPixel, valueVInPixel));

                if (!lastSampleValid)
                {
                    // After a gap, and at the start, a new subpath begins, so invalid samples are
                    // never bridged by a line.
                    graphics.moveTo(valueHInPixel, valueVInPixel);
                }
                else
                {
                    graphics.lineTo(valueHInPixel, valueVInPixel);
                }
                lastSampleValid = true;
            }
            else
            {
                // Aktuellen Sample ist ungültig
                lastSampleValid = false;
            }
        }
    }

    /**
     * Zeichnet die Zeitmarker:
     */
    private void drawTimeMarkers(final IGraphicsContext graphics,
                                 final float stroke,
                                 final SamplingFrequency samplingFrequency,
                                 final List<Point2D> points)
    {
        // Zeitmarker anzeigen:
        if (this.timeSegment.get() > 0)

        {
            // Converts the marker interval from microseconds into a number of samples using the
            // signal's sampling frequency.
            final long sampleCount = samplingFrequency.getSamplesForDuration(Duration.of(this.timeSegment.get(), ChronoUnit.MICROS));
            // Zeitsegment kürzer als ein Sample: keine Marker möglich
            if (sampleCount <= 0)
            {
                return;
            }
            for (int currentIndex = 0; currentIndex < points.size(); ++currentIndex)
            {
                // The index counts collected valid points, not sample positions; for example, if
                // sampleCount is 20, points 0, 20, 40 and so on get a dot.
                if (currentIndex % sampleCount == 0)
                {
                    final Point2D point = points.get(currentIndex);
                    // The dot is centred on the point with a diameter of three strokes; with
                    // stroke 2 it spans from x - 3 to x + 3.
                    graphics.fillOval((float) point.getX() - 1.5f * stroke,
                        (float) point.getY() - 1.5f * stroke,
                        stroke * 3,
                        stroke * 3);
                }
            }
        }
    }

    /**
     * Zeichnet die Indikatoren für die Umlaufrichtung (immer 2 Pfeile).
     */
    private void drawArrows(final List<Point2D> points,
                            final ISampleList2D samples,
                            final SamplingFrequency samplingFrequency,
                            final IGraphicsContext graphics)
    {
        // Arrows sit at one third and two thirds of the length of the collected points and point
        // from the point before that position to the one at it.
        if (this.displayArrows.get() && (points.size() >= 3))
        {
            // Nur bei gültigen Punkten anzeigen:
            final Duration totalLenght = samplingFrequency.getSampleDuration().multipliedBy(points.size());
            // Turns one third of the total duration of the collected points back into a point
            // index; if this yields 100, the arrow runs from points 99 to 100.
            int end = (int) samplingFrequency.getSamplesForDuration(totalLenght.dividedBy(3));
            Point2D startPoint = points.get(end - 1);
            Point2D endPoint = points.get(end);
            graphics.drawArrow((float) startPoint.getX(), (float) startPoint.getY(), (float) endPoint.getX(),
                (float) endPoint.getY(), ARROW_LENGTH, ARROW_WIDTH, false);

            // The second arrow uses two thirds of the same duration in the same way, so both
            // arrows follow the direction in which the loop was traced.
            end = (int) samplingFrequency.getSamplesForDuration(totalLenght.multipliedBy(2).dividedBy(3));

            startPoint = points.get(end - 1);
            endPoint = points.get(end);
            graphics.drawArrow((float) startPoint.getX(), (float) startPoint.getY(), (float) endPoint.getX(),
                (float) endPoint.getY(), ARROW_LENGTH, ARROW_WIDTH, false);
        }
    }

    /**
     * Setting new data repaints the layer; null makes drawLayer return without drawing.
     */
    public ObjectProperty<ISampleList2D> sampleDataProperty()
    {
        return this.sampleData;
    }

    /**
     * Index into the metadata's signals for the horizontal axis; negative values stop drawing.
     */
    public IntegerProperty signalHIndexProperty()
    {
        return this.signalHIndex;
    }

    /**
     * Index into the metadata's signals for the vertical axis; negative values stop drawing.
     */
    public IntegerProperty signalVIndexProperty()
    {
        return this.signalVIndex;
    }

    /**
     * Arrows are drawn only when this is true and at least three valid points exist.
     */
    public BooleanProperty displayArrowsProperty()
    {
        return this.displayArrows;
    }

    /**
     * Interval between time markers in microseconds; 0 or less turns the markers off.
     */
    public LongProperty timeSegmentProperty()
    {
        return this.timeSegment;
    }

    /**
     * Hilfsfunktion für den H-Faktor - nur 1 und -1 sind hier sinnvoll.
     */
    private int getHFactor()
    {
        // When false, every horizontal pixel value is mirrored around the point of origin.
        return this.leftToRightProperty().get() ? 1 : -1;
    }

    /**
     * Hilfsfunktion für den V-Faktor - nur 1 und -1 sind hier sinnvoll.
     */
    private int getVFactor()
    {
        // When false, every vertical pixel value is mirrored around the point of origin.
        return this.topToBottomProperty().get() ? 1 : -1;
    }
}
