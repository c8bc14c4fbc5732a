/*
 * Plots a flow-volume chart for a spirometry report, with volume on the x axis and flow on the y
 * axis. The public draw method first derives a list of reference points from the measurement set.
 * It then builds the picture in layers: a shaded reference polygon, the inherited grid, zero axis
 * and coordinate labels, markers at the reference points, and finally each measured curve. The
 * reference points and every curve are placed relative to a data origin that each drawing method
 * recomputes from the axis bounds and scales in chartConfig.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.report.component.chart.AbstractReportChart;
import ch.schiller.recording.spiro.report.component.chart.ChartCurve;
import ch.schiller.recording.spiro.report.component.chart.ChartPoint;
import ch.schiller.recording.spiro.report.component.chart.ReportChartConfig;
import ch.schiller.reporting.IGraphicsContext;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FlowChart extends AbstractReportChart {

    public FlowChart(final float absX, final float absY, final ReportChartConfig chartConfig) {
        super(absX, absY, chartConfig);
    }

    /**
     * The order of steps is the layering order: the light reference fill goes down first, so the
     * grid, axes, markers and curves drawn afterwards lie on top of it.
     */
    public void draw(final IGraphicsContext context,
                     final List<ChartCurve> curves,
                     final IImmutableMeasurementSet referenceValues) throws IOException {
        // The points are computed once and shared, so the filled area and the markers drawn on it
        // always agree.
        final List<ChartPoint> squares = this.getRefValues(referenceValues);
        this.drawRefArea(context, squares);
        this.drawGridLayer(context);
        this.drawZeroAxis(context);
        this.drawCoordinates(context);
        this.drawRefValues(context, squares);
        this.drawCurves(context, curves);
    }

    private void drawCurves(final IGraphicsContext context, final List<ChartCurve> curves) throws IOException {
        // The data origin is shifted in only when the axis range strictly spans zero. For example,
        // lower -2, upper 8 and scale 10 give xZero = absX + 20. With a lower bound of 0 or above,
        // the value 0 maps straight to absX.
        final float xZero = this.chartConfig.getXAxis().getLowerBound() < 0 && this.chartConfig.getXAxis().getUpperBound() > 0 ? Math.abs(this.chartConfig.getXAxis().getLowerBound()) * this.chartConfig.getXAxis().getScale() + absX : this.absX;
        final float yZero = this.chartConfig.getYAxis().getLowerBound() < 0 && this.chartConfig.getYAxis().getUpperBound() > 0 ? Math.abs(this.chartConfig.getYAxis().getLowerBound()) * this.chartConfig.getYAxis().getScale() + this.absY : this.absY;
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);
        // Each curve gets its own width and colour and its own stroke, so the styles of different
        // curves never mix.
        for (final ChartCurve curve : curves) {
            // In the returned list, column 0 is read as flow (y) and column 1 as volume (x).
            final IImmutableSampleList2D sampleList = SpirometryUtils.createSampleListWithVolume(curve.getCurveSamples(), true);
            context.setLineWidth(curve.getCurveWidth());
            context.setStrokingColor(curve.getCurveColor());
            final Resolution resolution = sampleList.getMetaData().getResolution();
            for (int sampleIdx = 0; sampleIdx < sampleList.getSampleCount(); sampleIdx++) {
                // Converts the stored sample from the list's resolution to Resolution.ONE, so the
                // value is in the same units that the axis scale multiplies.
                final float volume = (float) resolution.convertDoubleToResolution(sampleList.getValue(sampleIdx, 1), Resolution.ONE);
                final float flow = (float) resolution.convertDoubleToResolution(sampleList.getValue(sampleIdx, 0), Resolution.ONE);
                final float xValue = xZero + volume * this.chartConfig.getXAxis().getScale();
                final float yValue = yZero + flow * this.chartConfig.getYAxis().getScale();
                // The first sample always starts the path with moveTo, since lineTo needs a
                // current point. A sample whose flow column is invalid also uses moveTo, which
                // leaves a gap instead of a line to or from it.
                if (sampleList.isSampleValid(sampleIdx, 0) && sampleIdx != 0) {
                    context.lineTo(xValue, yValue);
                } else {
                    context.moveTo(xValue, yValue);
                }
            }
            context.stroke();
        }
    }

    private void drawRefArea(final IGraphicsContext context, final List<ChartPoint> points) throws IOException {
        final Color refColor = new Color(233, 235, 238);
        final float xZero = this.chartConfig.getXAxis().getLowerBound() < 0 && this.chartConfig.getXAxis().getUpperBound() > 0 ? Math.abs(this.chartConfig.getXAxis().getLowerBound()) * this.chartConfig.getXAxis().getScale() + absX : this.absX;
        final float yZero = this.chartConfig.getYAxis().getLowerBound() < 0 && this.chartConfig.getYAxis().getUpperBound() > 0 ? Math.abs(this.chartConfig.getYAxis().getLowerBound()) * this.chartConfig.getYAxis().getScale() + this.absY : this.absY;
        context.setLineWidth(0);
        context.setStrokingColor(refColor);
        context.setNonstrokingColor(refColor);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);
        // The polygon starts at the data origin and runs through the reference points in list
        // order. It is filled as the region bounded by that path.
        context.moveTo(xZero, yZero);
        for (ChartPoint point : points) {
            context.lineTo(xZero + point.getX() * this.chartConfig.getXAxis().getScale(), yZero + point.getY() * this.chartConfig.getYAxis().getScale());
        }
        context.fillAndStroke();
    }

    private void drawRefValues(final IGraphicsContext context, final List<ChartPoint> points) throws IOException {
        for (final ChartPoint chartSquare : points) {
            this.drawPoint(context, chartSquare);
        }
    }

    /**
     * Builds points only when FVC is present, each one at a fixed fraction of FVC on the volume
     * axis. For FVC 4 L these are PEF at 0.5, MEF75 at 1, MEF50 at 2 and MEF25 at 3, always ending
     * at (4, 0). A missing flow value just drops its point. Without FVC the list is empty.
     */
    private List<ChartPoint> getRefValues(final IImmutableMeasurementSet referenceValues) {
        final Float fvc = this.convert(referenceValues.get(ENumericSignal.SPIRO_FVC));
        final Float pef = this.convert(referenceValues.get(ENumericSignal.SPIRO_PEF));
        final Float mef75 = this.convert(referenceValues.get(ENumericSignal.SPIRO_MEF75_PCT));
        final Float mef50 = this.convert(referenceValues.get(ENumericSignal.SPIRO_MEF50_PCT));
        final Float mef25 = this.convert(referenceValues.get(ENumericSignal.SPIRO_MEF25_PCT));
        final List<ChartPoint> points = new ArrayList<>();
        if (Objects.nonNull(fvc)) {
            if (Objects.nonNull(pef)) {
                points.add(new ChartPoint(fvc * 0.125F, pef));
            }
            if (Objects.nonNull(mef75)) {
                points.add(new ChartPoint(fvc * 0.25F, mef75));
            }
            if (Objects.nonNull(mef50)) {
                points.add(new ChartPoint(fvc * 0.5F, mef50));
            }
            if (Objects.nonNull(mef25)) {
                points.add(new ChartPoint(fvc * 0.75F, mef25));
            }
            points.add(new ChartPoint(fvc, 0F));
        }
        return points;
    }

    /**
     * A missing measurement gives null, which getRefValues uses to skip that point. Otherwise the
     * value is taken at milli resolution and divided by 1000, so a stored value of 3500 at MILLI
     * becomes 3.5F.
     */
    private Float convert(final Measurement measurement) {
        if (Objects.nonNull(measurement)) {
            return measurement.convert(EResolution.MILLI).getValue() / 1000F;
        }
        return null;
    }
}
