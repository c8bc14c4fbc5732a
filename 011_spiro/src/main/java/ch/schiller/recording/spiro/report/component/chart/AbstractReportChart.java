/*
 * Base class for report charts placed at an absolute origin (absX, absY), with a ReportChartConfig
 * that gives each axis integer bounds and a scale in drawing units per axis unit. Each protected
 * draw method hands its work to a private add method. That method sets its own line width,
 * stroking color, cap and join styles, builds a path and strokes it, so no layer relies on styles
 * left by another. The chart is (upper - lower) * scale wide or tall on each axis, and grid lines
 * and ticks repeat at each whole unit. When an axis range spans zero, the zero axis, the dashed
 * lines and the point are measured from the zero position; otherwise they are measured from the
 * origin.
 */
package ch.schiller.recording.spiro.report.component.chart;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.HSLColor;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

public abstract class AbstractReportChart {

    /**
     * The origin is where both axes' lower bounds meet. Every layer and subclass measures from it.
     */
    protected final float absX;
    protected final float absY;
    protected final ReportChartConfig chartConfig;

    public AbstractReportChart(final float absX, final float absY, final ReportChartConfig chartConfig) {
        this.absX = absX;
        this.absY = absY;
        this.chartConfig = chartConfig;
    }

    protected void drawCoordinates(final IGraphicsContext context) throws IOException {
        addCoordinates(context, absX, absY, chartConfig);
    }

    protected void drawGridLayer(final IGraphicsContext context) throws IOException {
        addGridLayer(context, absX, absY, chartConfig);
    }

    protected void drawZeroAxis(final IGraphicsContext context) throws IOException {
        addZeroAxis(context, absX, absY, chartConfig);
    }

    /**
     * line is an x value in axis units, measured from the x-zero position; a null value draws
     * nothing.
     */
    protected void drawVLine(final IGraphicsContext context, final Float line) throws IOException {
        if (Objects.nonNull(line)) {
            addVLine(context, absX, absY, chartConfig, line);
        }
    }


    /**
     * line is a y value in axis units, measured from the y-zero position; a null value draws
     * nothing.
     */
    protected void drawHLine(final IGraphicsContext context, final Float line) throws IOException {
        if (Objects.nonNull(line)) {
            addHLine(context, absX, absY, chartConfig, line);
        }
    }

    protected void drawPoint(final IGraphicsContext context, final ChartPoint chartPoint) throws IOException {
        if (Objects.nonNull(chartPoint)) {
            addPoint(context, absX, absY, chartConfig, chartPoint);
        }
    }

    private void addPoint(final IGraphicsContext context, final float x, final float y, final ReportChartConfig chartConfig, final ChartPoint chartPoint) throws IOException {
        // The zero position is offset by |lower| * scale only when lower < 0 < upper; otherwise it
        // is the origin itself. For example, with lower -2, upper 8, scale 10 and x 40, xZero =
        // 60.
        final float xZero = chartConfig.getXAxis().getLowerBound() < 0 && chartConfig.getXAxis().getUpperBound() > 0 ? (Math.abs(chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale()) + x : x;
        final float yZero = chartConfig.getYAxis().getLowerBound() < 0 && chartConfig.getYAxis().getUpperBound() > 0 ? (Math.abs(chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale()) + y : y;

        context.setLineWidth(0.0f);
        context.setStrokingColor(chartPoint.getColor());
        context.setNonstrokingColor(chartPoint.getColor());
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        // Builds a square of side width centered on the point. A width of 2 puts each corner 1
        // unit away on both axes. The square is filled, and its outline is stroked at line width
        // 0.
        final float offset = chartPoint.getWidth() / 2.0f;
        context.moveTo(xZero + chartPoint.getX() * chartConfig.getXAxis().getScale() - offset, yZero + chartPoint.getY() * chartConfig.getYAxis().getScale() - offset);
        context.lineTo(xZero + chartPoint.getX() * chartConfig.getXAxis().getScale() + offset, yZero + chartPoint.getY() * chartConfig.getYAxis().getScale() - offset);
        context.lineTo(xZero + chartPoint.getX() * chartConfig.getXAxis().getScale() + offset, yZero + chartPoint.getY() * chartConfig.getYAxis().getScale() + offset);
        context.lineTo(xZero + chartPoint.getX() * chartConfig.getXAxis().getScale() - offset, yZero + chartPoint.getY() * chartConfig.getYAxis().getScale() + offset);
        context.fillAndStroke();
    }

    private void addGridLayer(final IGraphicsContext context, final float x, final float y, final ReportChartConfig chartConfig) throws IOException {
        // For example, an x range of -1 to 6 at scale 10 gives a width of 70.
        final float width = (chartConfig.getXAxis().getUpperBound() - chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale();
        final float height = (chartConfig.getYAxis().getUpperBound() - chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale();

        final EGridColor gridColor = EGridColor.Grey;
        final EGridColorLightness gridColorLightness = EGridColorLightness.Lightest;
        context.setLineWidth(0.25f);
        context.setStrokingColor(new Color(HSLColor.convertHSLtoARGB(gridColor.getHue(), gridColor.getSaturation(), gridColorLightness.getLightness())));
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        // Draws upper - lower + 1 lines so that both edges are included: a range of 0 to 8 gives 9
        // lines. All grid lines share one path and are stroked once.
        for (int ticks = 0; ticks < chartConfig.getYAxis().getUpperBound() - chartConfig.getYAxis().getLowerBound() + 1; ticks++) {
            context.moveTo(x, y + ticks * chartConfig.getYAxis().getScale());
            context.lineTo(x + width, y + ticks * chartConfig.getYAxis().getScale());
        }

        for (int ticks = 0; ticks < chartConfig.getXAxis().getUpperBound() - chartConfig.getXAxis().getLowerBound() + 1; ticks++) {
            context.moveTo(x + ticks * chartConfig.getXAxis().getScale(), y);
            context.lineTo(x + ticks * chartConfig.getXAxis().getScale(), y + height);
        }

        context.stroke();
    }

    private void addZeroAxis(final IGraphicsContext context, final float x, final float y, final ReportChartConfig chartConfig) throws IOException {
        final float width = (chartConfig.getXAxis().getUpperBound() - chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale();
        final float height = (chartConfig.getYAxis().getUpperBound() - chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale();
        // When a range does not span zero, the axis line falls on the chart's lower edge.
        final float xZero = chartConfig.getXAxis().getLowerBound() < 0 && chartConfig.getXAxis().getUpperBound() > 0 ? (Math.abs(chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale()) + x : x;
        final float yZero = chartConfig.getYAxis().getLowerBound() < 0 && chartConfig.getYAxis().getUpperBound() > 0 ? (Math.abs(chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale()) + y : y;

        final EGridColor gridColor = EGridColor.Grey;
        final EGridColorLightness gridColorLightness = EGridColorLightness.Darker;
        context.setLineWidth(1.0f);
        context.setStrokingColor(new Color(HSLColor.convertHSLtoARGB(gridColor.getHue(), gridColor.getSaturation(), gridColorLightness.getLightness())));
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        context.moveTo(x, yZero);
        context.lineTo(x + width, yZero);
        context.moveTo(xZero, y);
        context.lineTo(xZero, y + height);

        context.stroke();
    }

    private void addVLine(final IGraphicsContext context, final float x, final float y, final ReportChartConfig chartConfig, final float vLine) throws IOException {
        final float height = (chartConfig.getYAxis().getUpperBound() - chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale();
        final float xZero = chartConfig.getXAxis().getLowerBound() < 0 && chartConfig.getXAxis().getUpperBound() > 0 ? (Math.abs(chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale()) + x : x;

        final EGridColor gridColor = EGridColor.Grey;
        final EGridColorLightness gridColorLightness = EGridColorLightness.Darker;
        context.setLineWidth(1.0f);
        context.setStrokingColor(new Color(HSLColor.convertHSLtoARGB(gridColor.getHue(), gridColor.getSaturation(), gridColorLightness.getLightness())));
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        // Dash array {3} applies to this line only.
        context.setLineDashPattern(new float[]{3.0f}, 0.0f);

        // For example, with xZero 60, vLine 2.5 and scale 10, the line runs at x = 85 for the full
        // chart height.
        context.moveTo(xZero + vLine * chartConfig.getXAxis().getScale(), y);
        context.lineTo(xZero + vLine * chartConfig.getXAxis().getScale(), y + height);

        context.stroke();

        // Restores solid strokes so that later layers on the same context are not dashed.
        context.setLineDashPattern(new float[]{}, 0.0f);
    }

    private void addHLine(final IGraphicsContext context, final float x, final float y, final ReportChartConfig chartConfig, final float hLine) throws IOException {
        final float width = (chartConfig.getXAxis().getUpperBound() - chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale();
        final float yZero = chartConfig.getYAxis().getLowerBound() < 0 && chartConfig.getYAxis().getUpperBound() > 0 ? (Math.abs(chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale()) + y : y;

        final EGridColor gridColor = EGridColor.Grey;
        final EGridColorLightness gridColorLightness = EGridColorLightness.Darker;
        context.setLineWidth(1.0f);
        context.setStrokingColor(new Color(HSLColor.convertHSLtoARGB(gridColor.getHue(), gridColor.getSaturation(), gridColorLightness.getLightness())));
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        // Same dash setup as the vertical line, reset again after stroking.
        context.setLineDashPattern(new float[]{3.0f}, 0.0f);

        // For example, with yZero 30, hLine 1.5 and scale 10, the line runs at y = 45 across the
        // full width.
        context.moveTo(x, yZero + hLine * chartConfig.getYAxis().getScale());
        context.lineTo(x + width, yZero + hLine * chartConfig.getYAxis().getScale());

        context.stroke();

        context.setLineDashPattern(new float[]{}, 0.0f);
    }

    private void addCoordinates(final IGraphicsContext context, final float x, final float y, final ReportChartConfig chartConfig) throws IOException {
        final float width = (chartConfig.getXAxis().getUpperBound() - chartConfig.getXAxis().getLowerBound()) * chartConfig.getXAxis().getScale();
        final float height = (chartConfig.getYAxis().getUpperBound() - chartConfig.getYAxis().getLowerBound()) * chartConfig.getYAxis().getScale();

        context.setLineWidth(0.5f);
        context.setStrokingColor(Color.BLACK);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        context.moveTo(x, y);
        context.lineTo(x + width, y);
        // The x-axis label is centered on the axis, 10 units outside it. The frame, tick marks and
        // labels are all stroked once at the end.
        drawHAxisLabel(context, x + width / 2.0f, y - 10.0f, chartConfig.getXAxis().getLabel());

        context.moveTo(x, y);
        context.lineTo(x, y + height);
        drawVAxisLabel(context, x - 6.0f, y + height / 2.0f, chartConfig.getYAxis().getLabel());

        // Draws one tick per whole unit, 1 unit long, on the outer side of the axis. When the
        // scale is below 10, only even tick indices get a value. The text is ticks + lowerBound as
        // an integer, so lower -2 labels indices 0, 2 and 4 as "-2", "0" and "2".
        for (int ticks = 0; ticks < chartConfig.getXAxis().getUpperBound() - chartConfig.getXAxis().getLowerBound() + 1; ticks++) {
            context.moveTo(x + ticks * chartConfig.getXAxis().getScale(), y);
            context.lineTo(x + ticks * chartConfig.getXAxis().getScale(), y - 1.0f);
            if (chartConfig.getXAxis().getScale() < 10.0f) {
                if ((ticks % 2) == 0) {
                    drawTickValue(context, x + 1.0f + ticks * chartConfig.getXAxis().getScale(), y - 5.0f, String.valueOf(ticks + chartConfig.getXAxis().getLowerBound()));
                }
            } else {
                drawTickValue(context, x + 1.0f + ticks * chartConfig.getXAxis().getScale(), y - 5.0f, String.valueOf(ticks + chartConfig.getXAxis().getLowerBound()));
            }
        }

        // Y ticks follow the same rule. Their values are right-aligned 2 units left of the axis
        // and lowered by 1 unit.
        for (int ticks = 0; ticks < chartConfig.getYAxis().getUpperBound() - chartConfig.getYAxis().getLowerBound() + 1; ticks++) {
            context.moveTo(x, y + ticks * chartConfig.getYAxis().getScale());
            context.lineTo(x - 1.0f, y + ticks * chartConfig.getYAxis().getScale());
            if (chartConfig.getYAxis().getScale() < 10.0f) {
                if ((ticks % 2) == 0) {
                    drawTickValue(context, x - 2.0f, y - 1.0f + ticks * chartConfig.getYAxis().getScale(), String.valueOf(ticks + chartConfig.getYAxis().getLowerBound()));
                }
            } else {
                drawTickValue(context, x - 2.0f, y - 1.0f + ticks * chartConfig.getYAxis().getScale(), String.valueOf(ticks + chartConfig.getYAxis().getLowerBound()));
            }
        }

        context.stroke();
    }

    /**
     * Each text helper opens and closes its own text block, in black at size 8 with leading 9.6,
     * and does not touch the stroking path.
     */
    private void drawTickValue(final IGraphicsContext context, final float x, final float y, final String value) throws IOException {
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(0.0f, 0.0f);
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.newLineAtOffset(x, y);
        context.showText(value, EReportAlign.RIGHT);
        context.endText();
    }

    private void drawHAxisLabel(final IGraphicsContext context, final float x, final float y, final String value) throws IOException {
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(0.0f, 0.0f);
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.newLineAtOffset(x, y);
        context.showText(value, EReportAlign.CENTER);
        context.endText();
    }

    private void drawVAxisLabel(final IGraphicsContext context, final float x, final float y, final String value) throws IOException {
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        // Rotates the text by a quarter turn so the label runs along the vertical axis. The offset
        // is passed as (y, -x) to match that rotated text space.
        context.setTextMatrix(0.0f, 0.0f, Math.PI/2.0d);
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.newLineAtOffset(y, -x);
        context.showText(value, EReportAlign.CENTER);
        context.endText();
    }
}
