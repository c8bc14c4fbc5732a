/*
 * Declares how a curve group's signals become curve layers, how those layers are placed, and how
 * times and points convert between the recording and the group's coordinates. A caller sets the
 * signals, which recreates the layers, and then calls layout with the curve group to place them.
 * The bounds, time and coordinate lookups depend on that placement. The displayable duration
 * follows from size and speed, and the displayed duration is that figure capped by the data.
 */
package ch.schiller.fx.components.wavewidget.layout.curvelayout;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;

/**
 * Creates the curve layers of a curve group for a list of signals and places them. Times are in
 * milliseconds from the recording's start, coordinates in the curve group's space.
 */
public interface ICurveLayerLayout {

    /** Shows these signals; creates the curve layers anew. */
    void setSignalList(List<? extends ISignal> signals);

    /**
     * The signals the layers are currently built for.
     */
    List<ISignal> getSignalList();

    /** Removes the curve layers and creates them again for the current signals. */
    void createLayers();

    /** Places the curve layers in the bounds of the given layer (the curve group). */
    void layout(IDrawingLayer drawingLayer);

    /** Width in pixels needed to show the curve group's whole data, or 0 without data. */
    double getLayoutWidth();

    /** Bounds of the layer showing the signal at the time, or null if none does. */
    Rect2D getLayoutBounds(int timeInMs, ISignal signal);

    /**
     * Bounds of the given curve layer in the curve group's space.
     */
    Rect2D getLayoutBounds(IEcgCurveLayer layer);

    /** The time the layout can show at once with its size and speed. */
    int getDisplayableDuration();

    /** The time shown at once: the displayable duration, or the data's duration if that is shorter. */
    int getDisplayedDuration();

    /**
     * Returns a list because one signal can be shown in several layers, as many as
     * getLineCountPerSignal gives.
     */
    List<IEcgCurveLayer> getLayersBySignal(ISignal signal);

    /**
     * The layers built for the current signals; being observable, it lets listeners react when the
     * layers are created anew.
     */
    ObservableList<IEcgCurveLayer> getEcgCurveLayers();

    /** Number of layers (lines) each signal is shown in. */
    int getLineCountPerSignal();

    /** The time at a point on a curve layer, or null if no layer lies there. */
    Integer getTimeForCoordinate(Point2D coordinate);

    /** The point on the signal's base line at the time, or null if the time is not shown. */
    Point2D getCoordinateForTime(int timeInMs, ISignal signal);

    /** The start time that puts the sample in the middle of the displayable duration. */
    long calcStartTimeToCenterSample(int sampleIndex);

    ObjectProperty<IImmutableMeasurementSet> measurementsProperty();
}
