/*
 * Lays out one 270 by 150 section holding a numbered event table on the left and a trend chart on
 * the right. draw frames the section with top and bottom rules except on thermal printouts. It
 * then prints the given events, numbered on from lineIdx, and builds a SummaryChart whose time
 * axis ends at the recording length. The heart-rate curve comes from the first trend sample list
 * that carries that signal. The automatic and manual blood pressure points come from the NIBP
 * events in the recording's event list.
 */
package ch.schiller.recording.rhythmecg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.event.renderer.EventRenderer;
import ch.schiller.ecg.pdms.model.event.renderer.EventTypeRendererConfig;
import ch.schiller.recording.rhythmecg.report.IRhythmEcgReportModel;
import ch.schiller.recording.rhythmecg.report.component.chart.ChartData;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.BPSample;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurve;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the event list and a summary chart.
 */
public final class SummaryBody extends AbstractReportComponent {

    /**
     * Events printed in this section, in list order; lineIdx is added to each row number so
     * numbering can carry on from rows shown elsewhere.
     */
    private final List<Event> selectedEvents;
    private final int lineIdx;

    public SummaryBody(final ReportConfig config, final List<Event> selectedEvents, final int lineIdx) {
        super(config, 0f, 0f, 270f, 150f);

        this.selectedEvents = selectedEvents;
        this.lineIdx = lineIdx;
    }

    @Override
    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        // Thermal printouts get no frame lines; in that mode the chart also drops its grid and
        // uses thicker axis and heart-rate lines.
        if (!getConfig().isThermalPrintout()) {
            drawHorizontalLine(context);
        }

        drawEventList(context, selectedEvents);
        drawSummaryChart(context, (IRhythmEcgReportModel) reportData.getRecordingData());
    }

    private void drawHorizontalLine(final IGraphicsContext context) throws IOException {
        context.setLineWidth(0.5f);
        context.setStrokingColor(Color.BLACK);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        // Two Lines
        context.moveTo(getAbsX(), getAbsY() + getHeight());
        context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());

        // Both segments, along the top and bottom edges, are gathered into one path and drawn by
        // the single stroke call below.
        context.moveTo(getAbsX(), getAbsY());
        context.lineTo(getAbsX() + getWidth(), getAbsY());
        context.stroke();
    }

    private void drawSummaryChart(final IGraphicsContext context,
                                  final IRhythmEcgReportModel recordingData) throws IOException {
        // The x axis ends at the recording length in milliseconds; the y axis runs from 0 to
        // getMaxMeas(200), which yields 200.
        final int endTime = getEndTime(recordingData.getRecording(), recordingData.getEventList());
        final int minMeas = 0;
        final int maxMeas = getMaxMeas(200);
        final boolean drawGrid = !getConfig().isThermalPrintout();
        final float axisLineWidth = getConfig().isThermalPrintout() ? 1f : .5f;
        // The chart takes a 95 by 134 box set 166 right and 7 up from the section origin, to the
        // right of the event table columns.
        final SummaryChart summaryChart = new SummaryChart(getAbsX() + 166.0f, getAbsY() + 7.0f, 95.0f, 134.0f,
                new ReportChartConfig(endTime, minMeas, maxMeas, drawGrid, axisLineWidth));
        summaryChart.draw(context, getData(recordingData.getEventList(), recordingData.getTrendSampleLists()));
    }

    /**
     * Returns the first list whose metadata contains the signal, so later matches are ignored;
     * when none matches, null is passed on to the curve.
     */
    private ISampleList getSamples(final List<IImmutableSampleList2D> trendList,
                                   final ENumericSignal numericSignal) {
        for (final IImmutableSampleList2D immutableSampleList2D : trendList) {
            if (immutableSampleList2D.getMetaData().containsSignal(numericSignal)) {
                return immutableSampleList2D.getSampleList(numericSignal);
            }
        }

        return null;
    }

    private ChartData getData(final IEventList eventList,
                              final List<IImmutableSampleList2D> trendList) {
        final ChartData chartData = new ChartData();

        // BP AUTO
        final List<Pair<Integer, BPSample>> bpAutoSamples = new ArrayList<>();
        // Each DEVICE_NIBP event must be an NIBPEvent or the cast fails; its timestamp gives the x
        // position, and its systolic and diastolic values form one sample.
        for (final Event event : eventList.getEvents(EEventType.DEVICE_NIBP)) {
            final NIBPEvent bpEvent = (NIBPEvent) event;
            bpAutoSamples.add(Pair.of(bpEvent.getTimestamp(),
                    new BPSample(bpEvent.getSystolic(), bpEvent.getDiastolic())));
        }

        // BP MAN
        final List<Pair<Integer, BPSample>> bpManSamples = new ArrayList<>();
        // Manual readings are gathered the same way into a separate list, so they get their own
        // curve color and caption.
        for (final Event event : eventList.getEvents(EEventType.MANUAL_NIBP)) {
            final NIBPEvent bpEvent = (NIBPEvent) event;
            bpManSamples.add(Pair.of(bpEvent.getTimestamp(),
                    new BPSample(bpEvent.getSystolic(), bpEvent.getDiastolic())));
        }

        // HR
        chartData.setHr(new SampleCurve(getSamples(trendList, ENumericSignal.HR),
                new Color(0, 88, 253), getConfig().isThermalPrintout() ? 2f : 1f, false,
                I18N.translate(SummaryBody.class, "SummaryChart.HR", getLocale()),
                I18N.translate(SummaryBody.class, "SummaryChart.HR.Unit", getLocale()), Resolution.ONE));

        // BP automatic
        chartData.setBpAuto(new BPCurve(bpAutoSamples, BPCurve.AUTO_CURVECOLOR,
                1f, !getConfig().isThermalPrintout(),
                I18N.translate(SummaryBody.class, "SummaryChart.BPAuto", getLocale()),
                I18N.translate(SummaryBody.class, "SummaryChart.BPAuto.Unit", getLocale())));

        // BP manual
        chartData.setBpMan(new BPCurve(bpManSamples, BPCurve.MAN_CURVECOLOR, 1f, true,
                I18N.translate(SummaryBody.class, "SummaryChart.BPMan", getLocale()),
                I18N.translate(SummaryBody.class, "SummaryChart.BPMan.Unit", getLocale())));

        // The heart-rate line is 2 points wide on thermal printouts and 1 otherwise; the fourth
        // BPCurve argument is false for automatic readings on thermal printouts and true for
        // manual ones.
        return chartData;
    }

    /**
     * Renders the event list items.
     *
     * @param content the content stream.
     * @param events the event list events.
     * @throws IOException in case of any I/O error.
     */
    private void drawEventList(final IGraphicsContext content, final List<Event> events) throws IOException {
        // Offsets given to newLineAtOffset add up along the line, so the header columns start 0,
        // 5, 20, 50 and 105 points from the left, 145 points above the section origin.
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        content.setTextMatrix(getAbsX(), getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.BOLD, 8);
        content.newLineAtOffset(0, 145);
        content.showText("#");
        content.newLineAtOffset(5, 0);
        content.showText(I18N.translate(SummaryBody.class, "EventList.column.Time.Text", getLocale()));
        content.newLineAtOffset(15, 0);
        content.showText(I18N.translate(SummaryBody.class, "EventList.column.Type.Text", getLocale()));
        content.newLineAtOffset(30, 0);
        content.showText(I18N.translate(SummaryBody.class, "EventList.column.Text1.Text", getLocale()));
        content.newLineAtOffset(55, 0);
        content.showText(I18N.translate(SummaryBody.class, "EventList.column.Text2.Text",
                getLocale()));
        // Moves down one 9.6-point leading; together with the newLine at the start of each row,
        // this leaves an empty line between the header and the first event.
        content.newLine();
        content.setFont(IGraphicsContext.EFontType.PLAIN, 8);

        final EventRenderer eventRenderer = new EventRenderer(new EventTypeRendererConfig(getLocale()));

        for (int i = 0; i < events.size(); i++) {
            final Event event = events.get(i);
            content.newLine();
            // After the previous row, the line start sits at the last column, 105 points in, so
            // this step returns to the left edge before the row number.
            content.newLineAtOffset(-105, 0);
            // Row numbers are one-based and continue from lineIdx: with lineIdx 20, the first
            // event here is numbered 21.
            content.showText(String.valueOf(lineIdx + i + 1));
            content.newLineAtOffset(5, 0);
            content.showText(eventRenderer.getRelativeTime(event));
            content.newLineAtOffset(15, 0);
            content.showText(eventRenderer.getEventType(event), 30);
            content.newLineAtOffset(30, 0);
            content.showText(eventRenderer.getEventText1(event), 55);
            content.newLineAtOffset(55, 0);
            content.showText(eventRenderer.getEventText2(event), 55);
        }
        content.endText();
    }

    /**
     * Returns the maximum value for the Y Axis: the set value rounded up to the next multiple of 100
     * below 1000; larger values are returned unchanged.
     *
     * @param setValue the set value
     * @return the maximum value for the Y Axis.
     */
    private int getMaxMeas(final int setValue) {
        // Examples: 200 gives 200, 250 gives 300, and 0 or a negative value gives 0; because the
        // loop stops at 900, any value above 900 comes back unchanged.
        final int maxMeas = 1000;
        for (int i = 0; i < maxMeas; i += 100) {
            if (setValue <= i) {
                return i;
            }
        }
        return setValue;
    }

    private int getEndTime(final Recording recording, final IEventList eventList) {
        // Without an end time, the END_RECORD event's timestamp is used as the length; if
        // getSingleEvent returns null, an IllegalArgumentException is thrown.
        if (recording.getEndTime() == null) {
            final Event endEvent = eventList.getSingleEvent(EEventType.END_RECORD);
            if (endEvent == null) {
                throw new IllegalArgumentException("The event list must contain exactly ONE end record event!");
            }
            return endEvent.getTimestamp();
        }

        final Duration recordingDuration = Duration.between(recording.getStartTime(), recording.getEndTime());
        // The millisecond length is narrowed to int for the chart configuration.
        return (int) recordingDuration.toMillis();
    }

}
