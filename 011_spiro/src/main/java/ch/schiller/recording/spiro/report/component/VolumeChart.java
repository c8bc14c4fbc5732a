/*
 * Draws a chart of sample curves onto a graphics context, placed at an absolute origin and scaled
 * by a chart configuration. The draw method paints the inherited background layers first and the
 * curves last, so the curves lie on top: grid, zero axes, optional dashed lines, axis frame with
 * ticks and labels, and an optional point. SpirometryUtils turns each curve's samples into a
 * two-column sample list, and column 1 gives the volume plotted on y. The x position comes from
 * the sample index times a per-sample width derived from the sampling frequency and the x-axis
 * scale. Curves whose signal is SPIRO_FVC_FLOW are also shifted by a zero time read from the
 * list's metadata.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.report.component.chart.AbstractReportChart;
import ch.schiller.recording.spiro.report.component.chart.ChartCurve;
import ch.schiller.recording.spiro.report.component.chart.ChartPoint;
import ch.schiller.recording.spiro.report.component.chart.ReportChartConfig;
import ch.schiller.reporting.IGraphicsContext;

import java.io.IOException;
import java.util.List;

public class VolumeChart extends AbstractReportChart {

    /**
     * Handed to SpirometryUtils.createSampleListWithVolume for every curve, so one setting applies
     * to all curves of this chart.
     */
    private final boolean usePositiveVolume;

    public VolumeChart(final float absX, final float absY, final ReportChartConfig chartConfig, final boolean usePositiveVolume) {
        super(absX, absY, chartConfig);
        this.usePositiveVolume = usePositiveVolume;
    }

    /**
     * vLine, hLine and chartPoint may be null, and each null element is skipped. The call order
     * sets which layer is painted over which.
     */
    public void draw(final IGraphicsContext context, final List<ChartCurve> curves, final Float vLine, final Float hLine, final ChartPoint chartPoint) throws IOException {
        drawGridLayer(context);
        drawZeroAxis(context);
        drawVLine(context, vLine);
        drawHLine(context, hLine);
        drawCoordinates(context);
        drawPoint(context, chartPoint);
        drawCurves(context, curves);
    }

    private void drawCurves(final IGraphicsContext context, final List<ChartCurve> curves) throws IOException {
        // Cap and join styles are set once here for all curves, since only width and color change
        // per curve.
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        for (final ChartCurve curve : curves) {
            final IImmutableSampleList2D sampleList = SpirometryUtils.createSampleListWithVolume(curve.getCurveSamples(), usePositiveVolume);

            context.setLineWidth(curve.getCurveWidth());
            context.setStrokingColor(curve.getCurveColor());

            final Resolution resolution = sampleList.getMetaData().getResolution();
            // Divides the list's total duration, converted to seconds and multiplied by the x
            // scale, by the sample count to get the width of one sample. For example, 500 samples
            // over 5000 ms at scale 10 give 5000 * 10 / 1000 / 500 = 0.1 per sample. With zero
            // samples this float division does not throw, and the loop below never runs.
            final float sampleWidth = sampleList.getMetaData().getSamplingFrequency().getMillisecondsForSamples(sampleList.getSampleCount()) * chartConfig.getXAxis().getScale() / 1000.0f / sampleList.getSampleCount();

            boolean initMove = true;
            for (int sampleIdx = 0; sampleIdx < sampleList.getSampleCount(); sampleIdx++) {
                // Reads column 1 and converts it from the list's resolution to Resolution.ONE, so
                // that y scaling works in whole units.
                final float volume = (float) resolution.convertDoubleToResolution(sampleList.getValue(sampleIdx, 1), Resolution.ONE);
                final float xValue;
                final float yValue;

                if (curve.getCurveSamples().getSignalMetaData().getSignal() == EECGSignal.SPIRO_FVC_FLOW) {
                    // Takes the first ZeroTime entry; iterator().next() throws
                    // NoSuchElementException if the metadata carries none.
                    final float zeroTime = (float) sampleList.getMetaData().lookupAdditionalInfo(SpirometryUtils.ZeroTime.class).iterator().next().getTime();
                    // Shifts the start so that the sample at zeroTime lands on the x-zero
                    // position. For example, with absX 50, lower bound -1, zeroTime 0.5 and scale
                    // 10, sample 0 sits at 50 - (-0.5 * 10) = 55, and t = 0.5 lands at 55 + 5 =
                    // 60, which is where x = 0 falls.
                    final float correctedXZero = absX - (chartConfig.getXAxis().getLowerBound() + zeroTime) * chartConfig.getXAxis().getScale();
                    xValue = correctedXZero + sampleIdx * sampleWidth;
                    // Measures y from the lower bound. For example, with absY 100, lower bound -2,
                    // scale 10 and volume 3, y = 100 + 5 * 10 = 150.
                    yValue = absY + (volume - chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale();

                } else {
                    // Sample 0 is placed at the x-zero position. With absX 50, lower bound -1 and
                    // scale 10, that is x = 60.
                    xValue = absX - chartConfig.getXAxis().getLowerBound() * chartConfig.getXAxis().getScale() + sampleIdx * sampleWidth;
                    yValue = absY + (volume - chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale();
                }

                // Samples left of the chart origin are skipped. Nothing is clipped on the right or
                // on the y axis.
                if (xValue >= absX) {
                    // Starts a new subpath at the first drawn sample and at every sample whose
                    // column 0 is invalid. This leaves a gap before the invalid sample, and the
                    // next sample connects from it.
                    if (!sampleList.isSampleValid(sampleIdx, 0) || initMove) {
                        context.moveTo(xValue, yValue);
                        initMove = false;

                    } else {
                        context.lineTo(xValue, yValue);
                    }
                }
            }

            // Each curve is stroked on its own, so its width and color apply only to its own path.
            context.stroke();
        }
    }
}
