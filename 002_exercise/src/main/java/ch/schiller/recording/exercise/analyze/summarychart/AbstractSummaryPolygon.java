/*
 * Draws the load signal (ERGO_LOAD) of a 2D sample list as a filled JavaFX polygon in chart pixel
 * coordinates. Each sample's time and value are mapped through the given x and y axes.
 * setSampleData replaces the outline and appendSampleData extends it; both build flat x,y
 * coordinate lists with createDataPoints, which keeps only samples between the sample-aligned
 * start time and the end time. The outline is closed by a point on the fill baseline at its start
 * and another at its end, so an append must replace that last pair. When there is no load data, a
 * rectangle from startTime to endTime is drawn instead, and the noData flag makes the next append
 * rebuild everything.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.chart.NumberAxis;
import javafx.scene.shape.Polygon;

public abstract class AbstractSummaryPolygon
        extends Polygon
{
    /**
     * Side the polygon is closed toward: UP goes to the top edge of the plot (display y 0), and
     * DOWN goes to the position of value 0 on the y axis.
     */
    protected enum EFillDirection
    {
        UP, DOWN
    }

    private static final ISignal LOAD_SIGNAL = ENumericSignal.ERGO_LOAD;

    /**
     * Time window, in the same milliseconds as the sample times, that limits which samples are
     * drawn. It is read only inside set and append, so a change takes effect on the next call.
     */
    private final IntegerProperty startTime = new SimpleIntegerProperty();
    private final IntegerProperty endTime = new SimpleIntegerProperty();

    private final NumberAxis xAxis;
    private final NumberAxis yAxis;
    private final EFillDirection fillDirection;
    /**
     * True while the no-data rectangle is shown, so appendSampleData replaces the outline rather
     * than extending it.
     */
    private boolean noData;

    public AbstractSummaryPolygon(NumberAxis xAxis, NumberAxis yAxis, EFillDirection fillDirection)
    {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.fillDirection = fillDirection;
    }

    public final IntegerProperty startTimeProperty()
    {
        return startTime;
    }

    public final IntegerProperty endTimeProperty()
    {
        return endTime;
    }

    public final void setSampleData(ISampleList2D sampleList)
    {
        List<Double> dataPoints = createDataPoints(sampleList);
        if (dataPoints.isEmpty())
        {
            getPoints().setAll(createNoDataElements());
            noData = true;
            return;
        }

        // Example: data x1,y1,x2,y2 with baseline b gives x1,b,x1,y1,x2,y2,x2,b. Index size-2 is
        // always the last x because the list holds pairs.
        List<Double> points = new ArrayList<>();
        points.add(dataPoints.get(0));
        points.add(calcFillPosition());
        points.addAll(dataPoints);
        points.add(dataPoints.get(dataPoints.size() - 2));
        points.add(calcFillPosition());
        getPoints().setAll(points);
        noData = false;
    }

    /**
     * Falls back to a full set when nothing or only the no-data rectangle is drawn yet. Otherwise
     * the new data joins the previous last data point directly.
     */
    public final void appendSampleData(ISampleList2D newSampleList)
    {
        if (getPoints().isEmpty() || noData)
        {
            setSampleData(newSampleList);
            return;
        }

        List<Double> dataPoints = createDataPoints(newSampleList);
        if (dataPoints.isEmpty())
        {
            return;
        }


        // New data plus a fresh closing pair at its last x; the opening baseline pair from the
        // earlier setSampleData stays in place.
        List<Double> points = new ArrayList<>();

        points.addAll(dataPoints);
        points.add(dataPoints.get(dataPoints.size() - 2));
        points.add(calcFillPosition());

        // drop the closing fill point before appending the new data and a new closing point
        getPoints().remove(getPoints().size() - 1);
        getPoints().remove(getPoints().size() - 1);
        getPoints().addAll(points);
    }

    private double calcFillPosition()
    {
        switch (fillDirection)
        {
            case UP:
                return 0;

            case DOWN:
                return yAxis.getDisplayPosition(0);

            default:
                throw new IllegalStateException("Invalid fill direction: " + fillDirection);
        }
    }

    private int calcStartX(SamplingFrequency samplingFrequency)
    {
        // Rounds startTime down to a whole sample period so a sample at or just before the window
        // start is still drawn, e.g. startTime 1250 with 500 ms per sample gives 1000.
        return startTime.get() - startTime.get() % (int) samplingFrequency.getMillisecondsForSamples(1L);
    }

    private List<Double> createDataPoints(ISampleList2D sampleList2D)
    {
        if (sampleList2D == null || sampleList2D.getSampleCount() == 0 ||
            !sampleList2D.getMetaData().containsSignal(LOAD_SIGNAL))
        {
            return Collections.emptyList();
        }

        int startX = calcStartX(sampleList2D.getMetaData().getSamplingFrequency());

        List<Double> points = new ArrayList<>();
        ISampleList sampleList = sampleList2D.getSampleList(LOAD_SIGNAL);
        for (int sampleIdx = 0; sampleIdx < sampleList.getSampleCount(); sampleIdx++)
        {
            // Time comes from the index alone, so sample 0 sits at time 0 of this list.
            int sampleTime = (int) sampleList.getSignalMetaData().getSamplingFrequency().getMillisecondsForSamples(sampleIdx);

            if (sampleTime < startX || sampleTime > endTime.get())
            {
                continue;
            }

            points.add(xAxis.getDisplayPosition(sampleTime));

            // Invalid samples are drawn at value 0 instead of being skipped, which keeps the x,y
            // pairing and the outline continuous.
            if (!sampleList.isSampleValid(sampleIdx))
            {
                points.add(yAxis.getDisplayPosition(0));
            }
            else
            {
                // The stored value is converted to Resolution.ONE first, so the y axis works in
                // plain units.
                points.add(
                    yAxis.getDisplayPosition(
                        sampleList.getSignalMetaData().getResolution().convertDoubleToResolution(sampleList.getValue(sampleIdx), Resolution.ONE)
                    )
                );
            }
        }

        return points;
    }

    /**
     * Four corners from startTime to endTime, between value 0 and the axis height used as a y
     * coordinate.
     */
    private List<Double> createNoDataElements()
    {
        List<Double> points = new ArrayList<>();
        points.add(xAxis.getDisplayPosition(startTime.get()));
        points.add(yAxis.getDisplayPosition(0));
        points.add(xAxis.getDisplayPosition(startTime.get()));
        points.add(yAxis.getHeight());

        points.add(xAxis.getDisplayPosition(endTime.get()));
        points.add(yAxis.getHeight());
        points.add(xAxis.getDisplayPosition(endTime.get()));
        points.add(yAxis.getDisplayPosition(0));

        return points;
    }
}
