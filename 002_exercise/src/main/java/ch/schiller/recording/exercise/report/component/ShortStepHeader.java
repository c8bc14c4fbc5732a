/*
 * Prints one line that summarises a single exercise step: its name in 12-point bold, then label
 * and value pairs for heart rate, blood pressure, load, phase time and step end time. Each value
 * comes from StepDataProvider, queried with the report model's step map and event list and the
 * step index given at construction. Each pair is a bold label followed by a plain, right-aligned
 * value with its translated unit, and each position is an offset from the previous one.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.SortedMap;

/**
 * @brief Prints all measurements of a specific step in one line. 
 *
 */
public final class ShortStepHeader extends AbstractReportComponent {

    /**
     * The step data provider for this report.
     */
    private final StepDataProvider provider;

    /**
     * Index of the step in the step map, passed to every provider query in draw.
     */
    private final int stepIdx;


    /**
     * Passed negated as the last argument of getStepName.
     */
    private final boolean isSingleStepPrint;

    /**
     * Creates a new instance.
     * 
     * @param config
     *        a non-null report config.
     */
    public ShortStepHeader(final ReportConfig config, final int stepIdx, final boolean isSingleStepReport) {
        // Placed at y 150 with a size of 260 by 8; the text itself sits 30 units above that origin
        // because of the first offset in draw.
        super(config, 0, 150, 260, 8);

        this.provider = new StepDataProvider(config.getLocale());
        this.stepIdx = stepIdx;
        this.isSingleStepPrint = isSingleStepReport;
    }

    @Override
    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        // The report data must carry an exercise model, otherwise this cast throws
        // ClassCastException.
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        final SortedMap<Integer, ExerciseStep> stepMap = recordingData.getStepMap();

        context.beginText();

        context.setNonstrokingColor(Color.BLACK);
        // Later offsets add up from this origin: HR label at x 60 with its value ending at 85, BP
        // at 95/120, Load at 130/155, Phase at 165/195 and Time at 205/235.
        context.setTextMatrix(getAbsX(), getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.BOLD, 12);

        context.newLineAtOffset(0, 30);

        // The step name is queried with the negated single-step flag.
        context.showText(provider.getStepName(recordingData.getEventList(), stepMap, stepIdx,!isSingleStepPrint));

        context.newLineAtOffset(60, 0);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.showText(I18N.translate(ShortStepHeader.class, "StepMeasurements.HR", getLocale()));
        
        context.newLineAtOffset(25, 0);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // The heart rate is read from the step measurements of this step index, followed by its
        // translated unit.
        context.showText(provider.getHeartRateAsString(provider.getStepMeasurements(stepMap, stepIdx)) + " "
                + I18N.translate(ShortStepHeader.class, "StepMeasurements.HR.Unit", getLocale()), EReportAlign.RIGHT);
    
        context.newLineAtOffset(10, 0);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.showText(I18N.translate(ShortStepHeader.class, "StepMeasurements.BP", getLocale()));
        
        context.newLineAtOffset(25, 0);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // When the provider finds no NIBP event for the step, "--" is printed instead, and the
        // unit is still appended.
        final NIBPEvent latestBPEvent = provider.getLatestNIBPEvent(stepMap, stepIdx, recordingData.getEventList());
        context.showText(
                (latestBPEvent == null ? "--" : latestBPEvent.getBPDisplayString(false))
                        + " "
                        + I18N.translate(ShortStepHeader.class, "StepMeasurements.BP.Unit", getLocale()),
                EReportAlign.RIGHT);
        
        
        context.newLineAtOffset(10, 0);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.showText(I18N.translate(ShortStepHeader.class, "StepMeasurements.Load", getLocale()));
        
        context.newLineAtOffset(25, 0);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
         
        context.showText(provider.getStepLoadWattAsString(stepMap, stepIdx) + " "
                + I18N.translate(ShortStepHeader.class, "StepMeasurements.Load.Unit", getLocale()), EReportAlign.RIGHT);
        
        context.newLineAtOffset(10, 0);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.showText(I18N.translate(ShortStepHeader.class, "StepMeasurements.Phase", getLocale()));
        
        // Phase time and end time each get an offset of 30 rather than 25 before their
        // right-aligned values.
        context.newLineAtOffset(30, 0);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.showText(provider.getPhaseTime(stepMap, stepIdx, recordingData.getEventList()) + " "
                + I18N.translate(ShortStepHeader.class, "StepMeasurements.Phase.Unit", getLocale()), EReportAlign.RIGHT);

        context.newLineAtOffset(10, 0);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        context.showText(I18N.translate(ShortStepHeader.class, "StepMeasurements.Time", getLocale()));
        
        context.newLineAtOffset(30, 0);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.showText(provider.getStepEndTimeAsString(stepMap, stepIdx, recordingData.getEventList()) + " "
                + I18N.translate(ShortStepHeader.class, "StepMeasurements.Time.Unit", getLocale()), EReportAlign.RIGHT);
        
        // Closes the text block opened at the start of draw, after all six items are shown.
        context.endText();
    }
}
