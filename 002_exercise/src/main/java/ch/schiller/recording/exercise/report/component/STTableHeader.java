/*
 * Draws a 100 by 35 block at 170,150 listing the ST amplitude and slope of one step for the twelve
 * standard leads. draw resolves the step's measurement set and the last J-point once, writes a
 * bold heading line with addHeader, then calls addValues for two six-lead columns at x offsets 7
 * and 57, one lead per line with a bold name and plain values. The heading x positions equal the
 * first column's right-aligned value positions, so the offsets in both methods must change
 * together.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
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
import java.util.List;

/**
 * Displays the ST values of a single step.
 */
public class STTableHeader extends AbstractReportComponent {

    private final ExerciseDataProvider provider;
    private final StepDataProvider stepProvider;

    /**
     * Index into the recording's step map of the single step shown.
     */
    private final int stepIdx;

    public STTableHeader(ReportConfig config, int stepIdx) {
        super(config, 170, 150, 100, 35);
        this.provider = new ExerciseDataProvider(config.getLocale());
        this.stepProvider = new StepDataProvider(config.getLocale());

        this.stepIdx = stepIdx;
    }

    @Override
    public void draw(IGraphicsContext context, ReportData reportData) throws IOException {

        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // Leads come from the Standard12 configuration in the configured order, not from the
        // recording's own lead configuration; the subLists below need at least twelve entries and
        // split them into leads 1 to 6 and 7 to 12.
        final List<ISignal> signals = ELeadConfiguration.Standard12.getSignals(getConfig().getLeadOrder());
        final IImmutableMeasurementSet stepMeasurements = stepProvider.getStepMeasurements(recordingData.getStepMap(), stepIdx);
        final EJPoint eventType = provider.getLastJPoint(recordingData.getEventList());

        addHeader(context, eventType);
        addValues(context, 7, stepMeasurements, eventType, signals.subList(0, 6));
        addValues(context, 57, stepMeasurements, eventType, signals.subList(6, 12));
    }

    private void addHeader(IGraphicsContext context, EJPoint eventType) throws IOException {

        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(getAbsX(), getAbsY());
        context.setLeading(9.6f);

        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        // Offsets accumulate along the line: amplitude heading right-aligned at x 29, slope at 29
        // + 17 = 46, J-point label at 46 + 11 = 57, matching 7 + 22 and 7 + 22 + 17 in addValues
        // and the second column's start.
        context.newLineAtOffset(29f, 30f);
        context.showText(I18N.translate(STTableHeader.class, "StepSTValues.amplitude", getLocale()), EReportAlign.RIGHT);
        context.newLineAtOffset(17f , 0f);
        context.showText(I18N.translate(STTableHeader.class, "StepSTValues.slope", getLocale()), EReportAlign.RIGHT, 16, "...");
        context.newLineAtOffset(11f, 0f);
        // The label is formatted with the value of the last J-point, the same one used to read the
        // amplitudes and slopes.
        context.showText(I18N.translate(STTableHeader.class, "StepSTValues.jpoint", getLocale(), eventType.getValue()) );
        context.endText();
    }

    private void addValues(IGraphicsContext context, int offset, final IImmutableMeasurementSet stepMeasurements,
            EJPoint eventType, List<ISignal> signals) throws IOException {

        final TableColumnPosition tableColumnPosition = new TableColumnPosition(context);
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(getAbsX(), getAbsY());
        context.setLeading(9.6f);
        // Each column starts on the heading baseline at y 30 and newLine drops one 9.6 leading, so
        // the first lead prints at y 20.4 below the headings.
        context.newLineAtOffset(offset, 30f);
        context.newLine();

        for (ISignal c : signals) {
            tableColumnPosition.reset();
            // Bold is set again on each row because the values on the previous row switched to
            // plain.
            context.setFont(IGraphicsContext.EFontType.BOLD, 8);
            context.showText(c.getDisplayName(getLocale()));
            context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
            tableColumnPosition.incrementPosition(22);
            // Amplitude and slope strings from stepProvider get their translated unit appended
            // after a space, then are right-aligned at 22 and 39 units from the lead name.
            context.showText(stepProvider.getAmplitude(eventType, c, stepMeasurements) + " " +
                    I18N.translate(STTableHeader.class, "StepSTValues.amplitude.Unit", getLocale()), EReportAlign.RIGHT);
            tableColumnPosition.incrementPosition(17);
            context.showText(stepProvider.getSlope(eventType, c, stepMeasurements) + " " +
                    I18N.translate(STTableHeader.class, "StepSTValues.slope.Unit", getLocale()), EReportAlign.RIGHT);

            context.newLine();
        }

        context.endText();
    }
}
