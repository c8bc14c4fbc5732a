/*
 * Draws the filtered vector magnitude of an SA-ECG recording as one trace, with two red reference
 * lines and their microvolt labels. draw prints the scale label and then calls drawMagnitude.
 * drawMagnitude strokes the 0 µV and 40 µV lines before plotting the trace. Both the lines and the
 * trace use the same baseline and wave scale, so the reference levels are offset from the point
 * where the trace is anchored.
 */
package ch.schiller.recording.saecg.report.component;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.recording.saecg.report.ISaEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

public final class MagnitudeLayer extends AbstractRhythm {
    
    private final WaveScale averageScale;
    /**
     * This fixed vertical anchor is shared by the trace and both reference lines, so changing it
     * moves all three together.
     */
    private final float baseline;
    
    public MagnitudeLayer(final ReportConfig config, final WaveScale averageScale, final float xOffset) {   
        super(config, xOffset, 0, 270, 150);
        this.averageScale = averageScale;
        this.baseline = 10;
    }
    
    @Override
    public void draw(final IGraphicsContext gfx, final ReportData reportData) throws IOException {
        ISaEcgReportModel recordingData = (ISaEcgReportModel)reportData.getRecordingData();
        
        this.drawScaleLabel(gfx, 5, 2, averageScale.toDisplayString(this.getLocale()));
        this.drawMagnitude(gfx, recordingData);
    }
    
    private void drawMagnitude(final IGraphicsContext context, final ISaEcgReportModel recordingData) throws IOException {
        // The reference lines are drawn first, so the trace is painted over them where they cross.
        this.drawLine(context, 0);
        this.drawLine(context, 40);
        
        this.drawLeadWithLabelAndMarkers(
                context,
                AbstractRhythm.AVERAGE_MARKER,
                recordingData.getFilteredSampleList().getSampleList(EECGSignal.SAECG_VECTOR_FILTERED),
                0, 1,
                10, this.baseline,
                new RhythmConfig(averageScale));
    }
    
    private void drawLine(final IGraphicsContext context, final float microVolt) throws IOException {
        // Converts the microvolt level from micro to milli resolution and multiplies it by the
        // scale's y factor. For example, 40 µV becomes 0.04 and lands 0.04·yScale past the
        // baseline, while 0 µV lies exactly on the baseline.
        final float yOffset = this.averageScale.getYScale() * (float)EResolution.MICRO.convertToResolution(EResolution.MILLI, microVolt);
        
        context.setLineWidth(1.0f); 
        context.setStrokingColor(Color.RED);
        context.setLineCapStyle(0); 
        context.setLineJoinStyle(0);
        context.moveTo(this.getAbsX() + 10, this.getAbsY() + this.baseline + yOffset); 
        // The line spans 150 units, from 10 to 160 past the component's left edge.
        context.lineTo(this.getAbsX() + 10 + 150, this.getAbsY() + this.baseline + yOffset);
        context.stroke();
        
        context.beginText();
        context.setNonstrokingColor(Color.RED);
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // The label sits 2 units past the line's level and is right-aligned at 170, just beyond
        // the line's end. Math.round turns 40f into the text "40 [μV]".
        context.newLineAtOffset(170, this.baseline + yOffset + 2);
        context.showText(""  + Math.round(microVolt) + " [\u03bcV]", EReportAlign.RIGHT);
        context.endText();
    }
}
