/*
 * Draws a 270 by 150 block of small ST trend charts, one for each lead of the current
 * configuration. It also draws a J-point caption, a colour legend for the amplitude and slope
 * curves and, when not printing to a thermal printer, a horizontal rule. draw picks a layout
 * method from the lead group. Each layout method first derives one symmetric value range from
 * every lead's amplitude and slope trend samples. It then walks the signals in list order, placing
 * each chart in a column grid and filling it with the step background bands and the two curves
 * that getChartData builds.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.exercise.report.component.chart.ChartSTData;
import ch.schiller.recording.exercise.report.component.chart.ChartStepBackground;
import ch.schiller.recording.exercise.report.component.chart.STConfig;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.chart.ReportChartConfig;
import ch.schiller.reporting.component.chart.SampleCurve;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

/**
 * @brief Draws the grid for the ST trend
 * 
 * 
 *        Position 0/Top/Left of the component itself
 *
 */
public class STTrendGrid extends AbstractReportComponent {

    /**
     * The data provider for this report.
     */
    private final ExerciseDataProvider provider;

    /**
     * The step data provider for this report.
     */
    private final StepDataProvider stepProvider;

    /**
     * The list of signals for the current lead configuration.
     */
    private final List<ISignal> signals;

    /**
     * Creates a new instance.
     * 
     * @param config
     *        a config, never {@code null}
     * @param leads
     *        signals for the current lead configuration, never {@code null}
     */
    public STTrendGrid(final ReportConfig config, final List<ISignal> leads) {
        // The chart offsets in the layout methods are fixed numbers, not derived from this width
        // and height, so they do not follow changes made here; only the two labels use getWidth.
        super(config, 0, 0, 270, 150);

        // provider supplies the last J-point from the event list; stepProvider supplies step start
        // and end times and step colours for the chart backgrounds.
        this.provider = new ExerciseDataProvider(config.getLocale());
        this.stepProvider = new StepDataProvider(config.getLocale());
        // The order of this list decides where each chart lands in the grid, and every lead in it
        // also feeds the range search in getMaxAbsValue.
        this.signals = leads;
    }

    @Override
    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        // The report data must carry an exercise model, otherwise this cast throws
        // ClassCastException before anything is drawn.
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // The same end time is passed to every chart as its time axis limit, so all charts share
        // one time scale.
        final int endTime = ExerciseDataProvider.getEndTime(recordingData.getEventList());

        switch (reportData.getRecordingData().getLeadConfiguration().getLeadGroup()) {
        case LeadGroup_12:
            drawGroup12(context, recordingData, endTime);
            break;
        case LeadGroup_15:
            drawGroup15(context, recordingData, endTime);
            break;
        case LeadGroup_16:
            drawGroup16(context, recordingData, endTime);
            break;
        default:
            // Thrown before the labels and the rule are drawn, so an unsupported lead group leaves
            // this component empty.
            throw new IllegalArgumentException("Only 12,15 and 16 leads are supported");
        }

        // Centred at half the component width and 2 units above its origin, showing the value of
        // the same last J-point that the charts use.
        drawJPointLabel(context, getWidth() / 2, 2, provider.getLastJPoint(recordingData.getEventList()));
        drawSTLabel(context, getWidth(), 2);

        // Thermal output skips the rule, just as the charts skip their grid on thermal output.
        if (!getConfig().isThermalPrintout()) {
            drawBottomLine(context);
        }
    }

    /*
     * Charts are placed in columns of three signals each.
     */
    private void drawGroup12(final IGraphicsContext context, final IExerciseEcgReportModel recordingData,
            final int endTime) throws IOException {
        // All charts in the grid share this one symmetric range so leads can be compared; for
        // example, a largest absolute value of 3.2 gives 5, so every chart spans -5 to 5.
        final EJPoint lastJPoint = provider.getLastJPoint(recordingData.getEventList());
        final int absMaxValue = getMaxAbsValue(recordingData.getTrendSampleLists(), lastJPoint);
        final int minMeas = absMaxValue * -1;
        final int maxMeas = absMaxValue;

        // Layout trace for 12 leads: rows sit at y offsets 130, 71 and 12; every third lead starts
        // a new column 65 to the right, giving columns at x offsets 10, 75, 140 and 205 for
        // 55-wide charts.
        float x = getAbsX() + 10;
        float y = getAbsY() + 130;

        for (int i = 0; i < signals.size(); i++) {
            final ISignal sig = signals.get(i);

            if (i > 0 && i % 3 == 0) {
                x += 65;
                y = getAbsY() + 130;
            } else if (i > 0) {
                y -= 59;
            }

            // The amplitude and slope signals belonging to this lead under the last J-point; these
            // select which trend sample lists are drawn.
            final ISignal stAmplitude = lastJPoint.getAmplitudeMeasurement().getSignalForLead(sig);
            final ISignal stSlope = lastJPoint.getSlopeMeasurement().getSignalForLead(sig);


            // Thermal output draws no grid and uses a 1.0 axis line instead of 0.5.
            final boolean drawGrid = !getConfig().isThermalPrintout();
            final float axisLineWidth = getConfig().isThermalPrintout() ? 1.0f : 0.5f;
            final STTrendChart stTrendChart = new STTrendChart(x, y, 55, 45, new ReportChartConfig(endTime, minMeas,
                    maxMeas, drawGrid, axisLineWidth));
            // Chart data, including the step background bands, is rebuilt for every lead; the
            // chart title is the lead's display name in the report locale.
            stTrendChart.draw(context, getChartData(recordingData.getStepMap(), recordingData.getEventList(),
                    recordingData.getTrendSampleLists(), stAmplitude, stSlope), sig.getDisplayName(getConfig()
                            .getLocale()));
        }
    }

    /*
     * Charts are placed in narrower columns of three signals each.
     */
    private void drawGroup15(final IGraphicsContext context, final IExerciseEcgReportModel recordingData,
            final int endTime) throws IOException {
        final EJPoint lastJPoint = provider.getLastJPoint(recordingData.getEventList());
        final int absMaxValue = getMaxAbsValue(recordingData.getTrendSampleLists(), lastJPoint);
        final int minMeas = absMaxValue * -1;
        final int maxMeas = absMaxValue;

        float x = getAbsX() + 10;
        float y = getAbsY() + 130;

        for (int i = 0; i < signals.size(); i++) {
            final ISignal sig = signals.get(i);

            if (i > 0 && i % 3 == 0) {
                // For 15 leads, this gives five columns at x offsets 10, 62, 114, 166 and 218; the
                // charts are 42 wide, leaving 10 units between columns.
                x += 52;
                y = getAbsY() + 130;
            } else if (i > 0) {
                y -= 59;
            }

            final ISignal stAmplitude = lastJPoint.getAmplitudeMeasurement().getSignalForLead(sig);
            final ISignal stSlope = lastJPoint.getSlopeMeasurement().getSignalForLead(sig);


            final boolean drawGrid = !getConfig().isThermalPrintout();
            final float axisLineWidth = getConfig().isThermalPrintout() ? 1.0f : 0.5f;
            final STTrendChart stTrendChart = new STTrendChart(x, y, 42, 45, new ReportChartConfig(endTime, minMeas,
                    maxMeas, drawGrid, axisLineWidth));
            stTrendChart.draw(context, getChartData(recordingData.getStepMap(), recordingData.getEventList(),
                    recordingData.getTrendSampleLists(), stAmplitude, stSlope), sig.getDisplayName(getConfig()
                            .getLocale()));
        }
    }

    /*
     * Charts are placed in columns of four signals each, with lower charts.
     */
    private void drawGroup16(final IGraphicsContext context, final IExerciseEcgReportModel recordingData,
            final int endTime) throws IOException {
        final EJPoint lastJPoint = provider.getLastJPoint(recordingData.getEventList());
        final int absMaxValue = getMaxAbsValue(recordingData.getTrendSampleLists(), lastJPoint);
        final int minMeas = absMaxValue * -1;
        final int maxMeas = absMaxValue;

        float x = getAbsX() + 10;
        float y = getAbsY() + 146;

        for (int i = 0; i < signals.size(); i++) {
            final ISignal sig = signals.get(i);

            // For 16 leads, this gives four columns of four at x offsets 10, 75, 140 and 205; the
            // chart height drops to 32 so that four rows fit.
            if (i > 0 && i % 4 == 0) {
                x += 65;
                y = getAbsY() + 146;
            } else if (i > 0) {
                // Rows are 44 units apart, giving y offsets 146, 102, 58 and 14 within a column.
                y -= 44;
            }

            final ISignal stAmplitude = lastJPoint.getAmplitudeMeasurement().getSignalForLead(sig);
            final ISignal stSlope = lastJPoint.getSlopeMeasurement().getSignalForLead(sig);

            final boolean drawGrid = !getConfig().isThermalPrintout();
            final float axisLineWidth = getConfig().isThermalPrintout() ? 1.0f : 0.5f;
            final STTrendChart stTrendChart = new STTrendChart(x, y, 55, 32, new ReportChartConfig(endTime, minMeas,
                    maxMeas, drawGrid, axisLineWidth));
            stTrendChart.draw(context, getChartData(recordingData.getStepMap(), recordingData.getEventList(),
                    recordingData.getTrendSampleLists(), stAmplitude, stSlope), sig.getDisplayName(getConfig()
                            .getLocale()));
        }
    }

    /**
     * Returns the sample list for the signal from the first trend list whose metadata contains it,
     * or null when none does. getMaxAbsValue skips a null result, while getChartData hands it to
     * SampleCurve unchanged.
     */
    private ISampleList getSamples(final List<IImmutableSampleList2D> trendList, final ISignal signal) {
        for (final IImmutableSampleList2D sList : trendList) {
            if (sList.getMetaData().containsSignal(signal)) {
                return sList.getSampleList(signal);
            }
        }

        return null;
    }

    /**
     * Finds the largest absolute value over every lead's amplitude and slope samples, each
     * converted to its STConfig resolution so that it is measured in the same units the curves are
     * drawn in, then rounds it up to 1, 2, 5 or 10.
     */
    private int getMaxAbsValue(final List<IImmutableSampleList2D> trendList, final EJPoint jPoint) {
        float maxValueAbs = 0.0f;

        for (final ISignal sig : signals) {
            final ISampleList stAmplitudeSamples =
                    getSamples(trendList, jPoint.getAmplitudeMeasurement().getSignalForLead(sig));
            final ISampleList stSlopeSamples =
                    getSamples(trendList, jPoint.getSlopeMeasurement().getSignalForLead(sig));

            if (Objects.nonNull(stAmplitudeSamples)) {
                for (int i = 0; i < stAmplitudeSamples.getSampleCount(); i++) {
                    final float value =
                            (float) stAmplitudeSamples.getSignalMetaData().getResolution()
                                    .convertDoubleToResolution(stAmplitudeSamples.getValue(i),
                                            STConfig.AMPL_RESOLUTION);

                    if (Math.abs(value) > maxValueAbs) {
                        maxValueAbs = Math.abs(value);
                    }
                }
            }

            if (Objects.nonNull(stSlopeSamples)) {
                for (int i = 0; i < stSlopeSamples.getSampleCount(); i++) {
                    final float value =
                            (float) stSlopeSamples.getSignalMetaData().getResolution()
                                    .convertDoubleToResolution(stSlopeSamples.getValue(i),
                                            STConfig.SLOPE_RESOLUTION);

                    if (Math.abs(value) > maxValueAbs) {
                        maxValueAbs = Math.abs(value);
                    }
                }
            }
        }

        // The thresholds are strict: exactly 5 gives 5 and 5.01 gives 10, exactly 2 gives 2, and
        // 0.4 or no samples at all gives 1. Anything above 10 is still capped at 10.
        if (maxValueAbs > 5) {
            return 10;
        }

        if (maxValueAbs > 2) {
            return 5;
        }

        if (maxValueAbs > 1) {
            return 2;
        }

        return 1;
    }

    private ChartSTData getChartData(final SortedMap<Integer, ExerciseStep> stepMap, final IEventList eventList,
            final List<IImmutableSampleList2D> trendList, final ISignal stAmplitude, final ISignal stSlope) {
        final ChartSTData data = new ChartSTData();

        // Adds one background band per step index from 0 to size minus 1, spanning the step's
        // start time key to its end time and coloured by its step type. The loop uses positions in
        // the step map, not its keys.
        for (int i = 0; i < stepMap.size(); i++) {
            final int startTime = stepProvider.convertStepIndexToTimeKey(stepMap, i);
            final int endTime = stepProvider.getStepEndTime(stepMap, i, eventList);
            final Color backColor = stepProvider.getStepColor(stepProvider.getStepType(eventList, i));

            data.addBackgroundSection(new ChartStepBackground(startTime, endTime, backColor));
        }

        // On thermal output the amplitude curve is drawn twice as thick as the slope curve, whose
        // width is always 1.0.
        final float amplitudeLineWidth = getConfig().isThermalPrintout() ? 2.0f : 1.0f;
        // These use the same resolution constants as getMaxAbsValue, so the curves are scaled in
        // the units the shared range was computed in.
        data.setStAmplitude(new SampleCurve(getSamples(trendList, stAmplitude), STConfig.AMPL_CURVECOLOR,
                amplitudeLineWidth, false, null, null, STConfig.AMPL_RESOLUTION));

        data.setStSlopeCurve(new SampleCurve(getSamples(trendList, stSlope), STConfig.SLOPE_CURVECOLOR, 1.0f, false,
                null, null, STConfig.SLOPE_RESOLUTION));

        return data;
    }

    private void drawBottomLine(final IGraphicsContext context) throws IOException {
        // Width, colour, cap and join are all set right before stroking, so the line does not
        // depend on stroke state left in the context by earlier drawing.
        context.setLineWidth(0.5f);
        context.setStrokingColor(Color.BLACK);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);

        // The rule spans the full component width at the component's y origin.
        context.moveTo(getAbsX(), getAbsY());
        context.lineTo(getAbsX() + getWidth(), getAbsY());

        context.stroke();
    }

    private void drawJPointLabel(final IGraphicsContext context, final float x, final float y,
            final EJPoint lastJPoint) throws IOException {
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        // The text matrix starts at the component origin, so the x and y given to newLineAtOffset
        // are relative to the component, not to the page.
        context.setTextMatrix(getAbsX(), getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);

        context.newLineAtOffset(x, y);

        // The last J-point value is passed as an Integer argument into the translated pattern.
        context.showText(
                I18N.translate(STTrendGrid.class, "StepSTValues.jpoint", getConfig().getLocale(),
                        new Object[] { Integer.valueOf(lastJPoint.getValue()) }), EReportAlign.CENTER);

        context.endText();
    }

    /**
     * Draws a legend in the curve colours. The slope label ends at x, and the amplitude label ends
     * 30 units to the left of x.
     */
    private void drawSTLabel(final IGraphicsContext context, final float x, final float y) throws IOException {

        final String amplitude =
                I18N.translate(STTrendGrid.class, "StepSTValues.amplitude", getConfig().getLocale()) + " ["
                        + I18N.translate(STTrendGrid.class, "StepSTValues.amplitude.Unit", getConfig().getLocale())
                        + "]";

        final String slope =
                I18N.translate(STTrendGrid.class, "StepSTValues.slope", getConfig().getLocale()) + " ["
                        + I18N.translate(STTrendGrid.class, "StepSTValues.slope.Unit", getConfig().getLocale()) + "]";

        context.beginText();
        context.setTextMatrix(getAbsX(), getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);

        context.newLineAtOffset(x, y);

        context.setNonstrokingColor(STConfig.SLOPE_CURVECOLOR);
        // Right alignment makes the slope label end at the given x, which draw sets to the
        // component's right edge.
        context.showText(slope, EReportAlign.RIGHT);

        // The offset is relative to the previous position, so the amplitude label's right edge
        // lands 30 units left of x.
        context.newLineAtOffset(-30, 0);

        // Bold is used on thermal output, matching the doubled amplitude line width set in
        // getChartData.
        if (getConfig().isThermalPrintout()) {
            context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        }

        context.setNonstrokingColor(STConfig.AMPL_CURVECOLOR);
        context.showText(amplitude, EReportAlign.RIGHT);
        context.endText();

    }

}
