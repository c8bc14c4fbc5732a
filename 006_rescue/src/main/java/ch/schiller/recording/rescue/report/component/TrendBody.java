package ch.schiller.recording.rescue.report.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.rescue.analyze.ETrendGroup;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.analyze.TrendUtils;
import ch.schiller.recording.rescue.report.component.chart.ChartData;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.BPSample;
import ch.schiller.reporting.component.chart.ICurveLabel;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurve;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class draws the general layout for a trend printout.
 * <p>
 * All coordinates used when the {@code draw()} method is called will be ABSOLUTE paper coordinates.
 * This means that x = 0, y = 0 is the bottom left corner of the page.
 */
public final class TrendBody extends AbstractReportComponent {

    // CHECKSTYLE:OFF
    private static final float MARGIN = 10f;
    // CHECKSTYLE:ON

    public TrendBody(final ReportConfig config) {
        // x, y don't matter, we are only interested in the width and height
        super(config, 0f, 0f, 270f, 150f);
    }

    /**
     * Strokes a 0.5 pt black line along the bottom edge of the body, then lays out six trend
     * charts in a grid of 2 rows by 3 columns.
     */
    @Override
    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {

        context.setLineWidth(0.5f);
        context.setStrokingColor(Color.BLACK);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);
        context.moveTo(getAbsX(), getAbsY());
        context.lineTo(getAbsX() + getWidth(), getAbsY());
        context.stroke();

        // This cast fails with a ClassCastException unless the report was built from an
        // IRescueReportModel.
        final IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        final Locale locale = reportData.getReportConfig().getLocale();

        // first row
        drawTrendGroup(ETrendGroup._0_200, locale, recordingData, context, 0, 0);
        drawTrendGroup(ETrendGroup._0_15, locale, recordingData, context, 0, 1);
        drawTrendGroup(ETrendGroup._32_42, locale, recordingData, context, 0, 2);

        // second row
        drawTrendGroup(ETrendGroup._85_100, locale, recordingData, context, 1, 0);
        drawTrendGroup(ETrendGroup._0_30, locale, recordingData, context, 1, 1);
        drawTrendGroup(ETrendGroup._0_100, locale, recordingData, context, 1, 2);
    }

    /**
     * Row must be 0 or 1, and col is meant to be 0 to 2. With the 270 x 150 body and a MARGIN of
     * 10, each chart slot is (270 - 20) / 3 = 83.33 wide and (150 - 10) / 2 = 70 high.
     */
    private void drawTrendGroup(final ETrendGroup trendGroup, final Locale locale,
                                final IRescueReportModel recordingData, final IGraphicsContext context,
                                final int row, final int col) throws IOException {

        // divide the page into 3 equal columns and put a little spacing in between
        final float width = (getWidth() - 2 * MARGIN) / 3;

        // divide the page into 2 equal rows and put a little spacing in between
        final float height = (getHeight() - MARGIN) / 2;

        // For example, col 2 starts at absX + 2 * (83.33 + 10) = absX + 186.67.
        final float xPos = getAbsX() + col * (width + MARGIN);
        float yPos = getAbsY();

        // Row 0 sits at absY + 70 + 30 = absY + 100 and row 1 at absY + 10. Any other row throws.
        switch (row) {
            case 0:
                // first row is at the top
                yPos += height + 3 * MARGIN;
                break;
            case 1:
                // second row
                yPos += MARGIN;
                break;
            default:
                throw new UnsupportedOperationException("Only two rows supported");
        }

        // create a new trend chart
        // make the chart line up nicely by reducing the width by 2 points (approx 0.7mm)
        final TrendChart trendChart = new TrendChart(xPos, yPos, width - 2, height,
                                                     createReportChartConfig(trendGroup, recordingData));
        // The chart is drawn first, so the labels below are painted on top of it.
        trendChart.draw(context, createChartData(trendGroup, recordingData));

        // Each label supplies its own absolute x, so captions do not follow the column position.
        for (final ETrendLabel trendLabel : ETrendLabel.fromTrendGroup(trendGroup)) {
            trendChart.drawTrendLabel(context, trendLabel.getAbsX(), getCurveLabel(trendLabel, locale));
        }
    }

    private ReportChartConfig createReportChartConfig(final ETrendGroup trendGroup,
                                                      final IRescueReportModel recordingData) {
        //CHECKSTYLE:OFF
        final int endTime = getEndTime(recordingData.getEventList());
        final int minMeas = trendGroup.getLowerBound();
        final int maxMeas = trendGroup.getUpperBound();

        // Thermal printouts drop the grid and use a thicker 1 pt axis so the axis stays visible.
        final boolean drawGrid = !getConfig().isThermalPrintout();
        final float axisLineWidth = getConfig().isThermalPrintout() ? 1f : 0.5f;
        final ReportChartConfig config = new ReportChartConfig(endTime, minMeas, maxMeas, drawGrid, axisLineWidth);
        //CHECKSTYLE:ON
        config.setStartTime(recordingData.getRecording().getStartTime());
        // Integer division truncates. A 0 to 200 range with a tick unit of 20 gives 10 ticks, but
        // a range that is not a multiple of the unit loses the remainder.
        config.setVerticalTicks((maxMeas - minMeas) / trendGroup.getTickUnit());

        return config;
    }

    private ChartData createChartData(final ETrendGroup trendGroup, final IRescueReportModel recordingData) {

        final ChartData chartData = new ChartData();

        // add all sample curves
        for (final ISignal signal : TrendUtils.getSignals(trendGroup)) {

            // only signals present in the recording are drawn
            if (recordingData.getTrendSignals().contains(signal)) {
                // Signals of the group that are missing from the recording's trend signals are
                // skipped and get no curve.
                final ISampleList sampleList = TrendUtils.getSampleList(recordingData.getTrendSampleLists(), signal);
                chartData.addSampleCurve(new SampleCurve(sampleList,
                                                         ETrendLabel.fromSignal(signal).getColor(),
                                                         1f,
                                                         false,
                                                         null,
                                                         null,
                                                         Resolution.ONE));
            }
        }

        // add nibp bp event sample curves, only for the 0-200 chart
        if ((trendGroup == ETrendGroup._0_200)) {

            // only proceed if the nibp sys curve is present in the recordingData
            if (recordingData.getTrendSignals().contains(ENumericSignal.NIBP_SYS)) {
                // get all nibp events from the event list
                final List<Pair<Integer, BPSample>> nibpSamples = new ArrayList<>();

                for (final Event event : recordingData.getEventList()
                        .getEvents(EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP)) {
                    // Every MANUAL_NIBP and DEVICE_NIBP event must be an NIBPEvent, or this cast
                    // throws.
                    final NIBPEvent nibpEvent = (NIBPEvent) event;
                    nibpSamples.add(Pair.of(nibpEvent.getTimestamp(), new BPSample(nibpEvent.getSystolic(),
                                                                                   nibpEvent.getDiastolic())));
                }
                chartData.setNibpCurve(new BPCurve(nibpSamples, ETrendLabel.NIBP.getColor(), 1f, true, null, null));
            }
        }

        return chartData;
    }

    private int getEndTime(final IEventList eventList) {
        final Event endEvent = eventList.getSingleEvent(EEventType.END_RECORD);

        if (endEvent == null) {
            throw new IllegalArgumentException("The event list must contain exactly ONE end record event!");
        }

        return endEvent.getTimestamp();
    }

    /**
     * Name and unit are translated on every call, using the keys "Text" and "Unit" for the given
     * locale.
     */
    private ICurveLabel getCurveLabel(final ETrendLabel label, final Locale locale) {
        return new ICurveLabel() {

            @Override
            public Color getColor() {
                return label.getColor();
            }

            @Override
            public String getName() {
                return EnumTranslator.translate(label, "Text", locale);
            }

            @Override
            public String getUnit() {
                return EnumTranslator.translate(label, "Unit", locale);
            }
        };
    }
}
