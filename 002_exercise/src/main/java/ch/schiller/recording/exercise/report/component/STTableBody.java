/*
 * Renders a 270 by 150 report block holding an ST table with one row per exercise step. draw
 * strokes the top and bottom rules unless the output is a thermal printout, takes the lead-ordered
 * signals, step map and event list from the exercise report model and hands them to drawStepTable.
 * drawStepTable writes a bold header row, a bold unit row, a blank line, then plain rows for steps
 * stepIndex up to stepIndex + stepCount - 1. Every row repeats the same column advances so
 * headings, units and values line up, and the exercise type read from the event list selects
 * bicycle or treadmill columns.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.TableColumnPosition;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.SortedMap;

/**
 * Displays the step based ST table.
 */
public final class STTableBody extends AbstractReportComponent {

    /**
     * Both providers use the report locale: provider yields the exercise type and last J-point
     * from the event list, stepProvider turns the step map and a step index into measurement sets
     * and display strings.
     */
    private final ExerciseDataProvider provider;
    private final StepDataProvider stepProvider;

    /**
     * stepIndex is the first step printed and stepCount how many consecutive steps follow, e.g.
     * stepIndex 4 and stepCount 3 print steps 4, 5 and 6.
     */
    private final int stepIndex;
    private final int stepCount;

    public STTableBody(ReportConfig config, int stepIndex, int stepCount) {
        super(config, 0, 0, 270, 150);

        this.provider = new ExerciseDataProvider(config.getLocale());
        this.stepProvider = new StepDataProvider(config.getLocale());

        this.stepIndex = stepIndex;
        this.stepCount = stepCount;
    }

    @Override
    public void draw(IGraphicsContext context, ReportData reportData) throws IOException {
        // draw borders
        if (!getConfig().isThermalPrintout()) {
            // The two rules run the full width at absY + height and at absY, framing the table
            // above and below.
            context.setLineWidth(0.5f);
            context.setStrokingColor(Color.BLACK);
            context.setLineCapStyle(0); // butt cap
            context.setLineJoinStyle(0); // miter join
            context.moveTo(getAbsX(), getAbsY() + getHeight());
            context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
            context.moveTo(getAbsX(), getAbsY());
            context.lineTo(getAbsX() + getWidth(), getAbsY());
            context.stroke();
        }

        // The cast requires the recording data to be an IExerciseEcgReportModel; any other model
        // fails with a ClassCastException before the table text is drawn.
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        List<ISignal> signals = recordingData.getLeadConfiguration().getSignals(getConfig().getLeadOrder());

        drawStepTable(context, signals, recordingData.getStepMap(), recordingData.getEventList());
    }

    /**
     * Draws the step based ST table.
     *
     * @param context graphic context
     * @param signals signals
     * @param stepMap steps
     * @param eventList event list
     * @throws IOException exception during reporting
     */
    private void drawStepTable(IGraphicsContext context, List<ISignal> signals, SortedMap<Integer, ExerciseStep> stepMap,
            IEventList eventList) throws IOException{

        // The tracker is reset at the start of the unit row and each step row and advanced by the
        // same widths as the header row, which keeps each value under its heading.
        final TableColumnPosition tableColumnPosition = new TableColumnPosition(context);
        // The J-point found last in the event list both labels the ST amplitude heading and
        // selects which amplitude is read for every lead.
        final EJPoint eventType = provider.getLastJPoint(eventList);
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        // The text origin is the component's lower-left corner; the offset below puts the first
        // baseline 5 units under the top edge, and each newLine drops by the 9.6 leading.
        context.setTextMatrix(getAbsX(), getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);

        context.newLineAtOffset(0f, (getHeight() - 5f));
        // header tables common for all exercise types
        context.showText(I18N.translate(STTableBody.class, "STTable.column.Step", getLocale()));
        tableColumnPosition.incrementPosition(20);
        context.showText(I18N.translate(STTableBody.class, "STTable.column.Phase", getLocale()));
        tableColumnPosition.incrementPosition(15);
        if (getConfig().isShowExerciseAbsoluteTime()) {
            context.showText(I18N.translate(STTableBody.class, "STTable.column.Time", getLocale()));
            tableColumnPosition.incrementPosition(15);
        }
        // A 7-unit gap follows the step, phase and optional time columns, so the load columns
        // start at 42, or 57 when absolute time is shown.
        tableColumnPosition.incrementPosition(7);

        // header tables depending on exercise type
        switch (provider.getExerciseType(eventList)) {
            case Bicycle:
                context.showText(I18N.translate(STTableBody.class, "STTable.column.Load", getLocale()), EReportAlign.RIGHT);
                break;
            case Treadmill:
                context.showText(I18N.translate(STTableBody.class, "STTable.column.METs", getLocale()), EReportAlign.RIGHT);
                tableColumnPosition.incrementPosition(20);
                context.showText(I18N.translate(STTableBody.class, "STTable.column.SpeedElev", getLocale()), EReportAlign.RIGHT);
                break;
            default:
                // The same switch recurs in all three row kinds; an exercise type other than
                // Bicycle or Treadmill stops drawing with an IllegalStateException.
                throw new IllegalStateException("Unknown exercise type: " + provider.getExerciseType(eventList));
        }

        // header tables common for all exercise types
        tableColumnPosition.incrementPosition(15);
        context.showText(I18N.translate(STTableBody.class, "STTable.column.HR", getLocale()), EReportAlign.RIGHT);
        tableColumnPosition.incrementPosition(6);
        // Only 6 units follow the HR heading, so this single ST heading, formatted with the
        // J-point, starts ahead of the lead columns, which the unit row places 15 units after HR.
        context.showText(I18N.translate(STTableBody.class, "STTable.column.ST_AMPL.Header", getLocale(), eventType));
        // The unit row has no step unit, so after the reset it skips straight over the 20-unit
        // step column.
        tableColumnPosition.reset();
        tableColumnPosition.incrementPosition(20);

        // unit tables common for all exercise types
        context.newLine();
        context.showText(I18N.translate(STTableBody.class, "STTable.column.Phase.Unit", getLocale()));
        tableColumnPosition.incrementPosition(15);
        if (getConfig().isShowExerciseAbsoluteTime()) {
            context.showText(I18N.translate(STTableBody.class, "STTable.column.Time.Unit", getLocale()));
            tableColumnPosition.incrementPosition(15);
        }
        tableColumnPosition.incrementPosition(7);

        // unit tables depending on exercise type
        switch (provider.getExerciseType(eventList)) {
            case Bicycle:
                context.showText(I18N.translate(STTableBody.class, "STTable.column.Load.Unit", getLocale()), EReportAlign.RIGHT);
                break;
            case Treadmill:
                // METs has no unit; the 20-unit advance puts the speed/elevation unit under its
                // heading, combining the translated speed unit with percent for elevation.
                tableColumnPosition.incrementPosition(20);
                context.showText("[" + EnumTranslator.translate(getConfig().getSpeedUnit(), getLocale()) + " / %]", EReportAlign.RIGHT);
                break;
            default:
                throw new IllegalStateException("Unknown exercise type: " + provider.getExerciseType(eventList));
        }

        // unit tables common for all exercise types
        tableColumnPosition.incrementPosition(15);
        context.showText(I18N.translate(STTableBody.class, "STTable.column.HR.Unit", getLocale()), EReportAlign.RIGHT);
        tableColumnPosition.incrementPosition(15);
        // table column with signal names
        int i = 0;
        for (ISignal c : signals) {
            context.showText(c.getDisplayName(getLocale()), EReportAlign.RIGHT);
            // Lead columns are 10 units wide, widened to 13 after every third lead among the first
            // twelve (i = 2, 5, 8, 11), grouping leads in threes; twelve leads take 4 × 33 = 132
            // units.
            tableColumnPosition.incrementPosition(((i+1)%3==0 && i<12 ? 13 : 10));
            i++;
        }
        // drawStepTable columns
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // Two newLines leave one blank 9.6 line between the unit row and the first step.
        context.newLine();
        context.newLine();

        for (int idx = stepIndex; idx < stepIndex + stepCount; idx++) {
            // One measurement set per step is fetched up front and reused for speed, elevation,
            // heart rate and every lead amplitude.
            final IImmutableMeasurementSet stepMeasurements = stepProvider.getStepMeasurements(stepMap, idx);
            tableColumnPosition.reset();
            context.showText(stepProvider.getStepName(eventList, stepMap, idx, true), 20);
            tableColumnPosition.incrementPosition(20);
            context.showText(stepProvider.getPhaseTime(stepMap, idx, eventList));
            tableColumnPosition.incrementPosition(15);
            if (getConfig().isShowExerciseAbsoluteTime()) {
                context.showText(stepProvider.getStepEndTimeAsString(stepMap, idx, eventList));
                tableColumnPosition.incrementPosition(15);
            }
            // Same 7-unit gap as in the header rows, keeping load values aligned with their
            // headings.
            tableColumnPosition.incrementPosition(7);
            switch (provider.getExerciseType(eventList)) {
                case Bicycle:
                    context.showText(stepProvider.getStepLoadWattAsString(stepMap, idx), EReportAlign.RIGHT);
                    break;
                case Treadmill:
                    context.showText(stepProvider.getStepLoadMetsAsString(stepMap, idx), EReportAlign.RIGHT);
                    // Treadmill cells mirror the header: METs right-aligned, then 20 units on,
                    // speed and elevation joined by " / ".
                    tableColumnPosition.incrementPosition(20);
                    context.showText(
                            stepProvider.getTreadmillSpeed(stepMeasurements, getConfig().getSpeedUnit()) + " / " +
                                    getTreadmillElevation(stepMeasurements), EReportAlign.RIGHT);
                    break;
                default:
                    throw new IllegalStateException("Unknown exercise type: " + provider.getExerciseType(eventList));
            }

            tableColumnPosition.incrementPosition(15);
            context.showText(stepProvider.getHeartRateAsString(stepMeasurements), EReportAlign.RIGHT);
            tableColumnPosition.incrementPosition(15);
            int j = 0;
            for (ISignal c : signals) {
                context.showText(stepProvider.getAmplitude(eventType, c, stepMeasurements), EReportAlign.RIGHT);
                // Same widths as the lead-name loop, so each amplitude sits right-aligned under
                // its lead name.
                tableColumnPosition.incrementPosition(((j+1)%3==0 && j<12 ? 13 : 10));
                j++;
            }
            context.newLine();
        }

        // One text block spans the header, unit and step rows, so it is closed only after the last
        // step.
        context.endText();
    }

    /**
     * Converts the stored elevation with its factor to resolution NONE and formats it as 00.0,
     * e.g. 5 gives 05.0 and 12.5 gives 12.5; a step without an elevation measurement yields "--".
     */
    private String getTreadmillElevation(IImmutableMeasurementSet stepMeasurements) {
        final Measurement elevation = stepMeasurements.get(ENumericSignal.ERGO_ELEVATION);
        String result = "--";
        if (elevation != null) {
            result = new DecimalFormat("00.0")
                    .format(elevation.getFactor().convertToResolution(EResolution.NONE, elevation.getValue()));
        }
        return result;
    }
}
