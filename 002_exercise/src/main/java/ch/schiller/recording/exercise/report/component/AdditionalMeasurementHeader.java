/*
 * Draws a 115 by 35 block of general exercise results as four separate text blocks: two bold label
 * columns, each followed by a plain value column. Every block restarts from the component origin,
 * shifts to its own x and starts 30 units up. Lines step down by a 9.6 leading. Each value block
 * repeats its label block's exact sequence of newLine calls, including blank rows, so every value
 * lands on its label's row. Values come from ExerciseDataProvider using the recording's
 * measurement map, event list and weight. The detailed flag adds an abort-reason row at the bottom
 * of the first column pair.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;

public final class AdditionalMeasurementHeader extends AbstractReportComponent {

    private final ExerciseDataProvider provider;
    /**
     * When true, the abort label and abort reason rows are drawn; otherwise that last row stays
     * empty.
     */
    private final boolean detailed;
    
    public AdditionalMeasurementHeader(final ReportConfig config, final boolean detailed, final float relX, final float relY) {
        // The component size is fixed at 115 by 35.
        super(config, relX, relY, 115f, 35f);
        
        this.detailed = detailed;
        this.provider = new ExerciseDataProvider(config.getLocale());
    }

    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        // Each block resets the text matrix to the component origin before offsetting, so a
        // block's position does not depend on where the previous block ended.
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        // The first row sits 30 units up; later rows fall at 20.4, 10.8, 1.2 and so on.
        context.newLineAtOffset(0, 30f);
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.MaxLoad", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.MaxMets", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.PowerToWeightRatio", this.getLocale()), 20);
        // The double newLine leaves a blank row between groups, and the value block must make the
        // same calls to stay aligned.
        context.newLine();
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.PWC130", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.PWC150", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.PWC170", this.getLocale()), 20);
        context.newLine();
        context.newLine();
        // The abort label goes on the row after the second blank row, and only in detailed mode.
        if (this.detailed) {
            context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.Abort", this.getLocale()), 20);
        }
        context.endText();
        
        
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // The first value column starts 20 units right of its labels, level with the first label
        // row.
        context.newLineAtOffset(20f, 30f);
        context.showText(this.provider.getMaxLoadString(recordingData.getMeasurementMap()), 32);
        context.newLine();
        context.showText(this.provider.getMaxMetsString(recordingData.getMeasurementMap()), 32);
        context.newLine();
        // Power-to-weight also uses the recording's weight, not only the measurement map.
        context.showText(this.provider.getPowerToWeightRatioString(recordingData.getMeasurementMap(), recordingData.getRecording().getWeight()), 32);
        context.newLine();
        context.newLine();
        // Unlike the other values here, the PWC strings also receive the locale.
        context.showText(this.provider.getPWC130String(recordingData.getMeasurementMap(), this.getLocale()), 32);
        context.newLine();
        context.showText(this.provider.getPWC150String(recordingData.getMeasurementMap(), this.getLocale()), 32);
        context.newLine();
        context.showText(this.provider.getPWC170String(recordingData.getMeasurementMap(), this.getLocale()), 32);
        context.newLine();
        context.newLine();
        if (this.detailed) {
            // The abort reason is passed 32+60 = 92 instead of 32 like the other values in this
            // column.
            context.showText(this.provider.getAbortReason(recordingData.getEventList()), 32+60);
        }
        context.endText();
        
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        // The second label column starts at x = 55 (25+30), and its values below start at x = 75
        // (45+30).
        context.newLineAtOffset(25f+30f, 30f);
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.MaxHR", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.MaxBP", this.getLocale()), 20);
        context.newLine();
        // One blank row separates max BP from the BPxHR group, and the value block repeats it.
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.MinBPxHR", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.MaxBPxHR", this.getLocale()), 20);
        context.newLine();
        context.showText(I18N.translate(AdditionalMeasurementHeader.class, "GeneralMeasurements.DPFactor", this.getLocale()), 20);
        context.endText();
        
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.newLineAtOffset(45f+30f, 30f);
        context.showText(this.provider.getMaxHrString(recordingData.getMeasurementMap()), 40);
        context.newLine();
        context.showText(this.provider.getMaxBpString(recordingData.getMeasurementMap()), 40);
        context.newLine();
        context.newLine();
        // Both BPxHR values are requested with EHRxBPUnit.NoFactor.
        context.showText(this.provider.getMinBPxHRString(recordingData.getMeasurementMap(), EHRxBPUnit.NoFactor), 40);
        context.newLine();
        context.showText(this.provider.getMaxBPxHRString(recordingData.getMeasurementMap(), EHRxBPUnit.NoFactor), 40);
        context.newLine();
        context.showText(this.provider.getDPFactorString(recordingData.getMeasurementMap()), 40);
        context.endText();
    }

}
