/*
 * Serves as the abstract base for step-average components, each sized 50 by 165 at a given
 * relative position. draw renders one footer variant picked by the StepAverageConfig footer value:
 * a scale symbol with its label, a J-point label, or the ST amplitude and slope legend. Subclasses
 * call drawSTValues to print a signal's ST amplitude in blue and its slope in red on two lines.
 * They call getLimit to find which fractional window of the average beat to display. Both data
 * providers are created per instance with the config locale and are used only for text.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/**
 * Base class for step average components; draws ST amplitude and slope values
 * and the configured footer label.
 */
public abstract class AbstractStepAverage extends AbstractRhythm {
         
    /**
     * The same blue is used for both the amplitude value in drawSTValues and the amplitude legend
     * line in drawSTLabel, so each value is coloured like its legend line.
     */
    protected static final Color COLOR_ST_AMPL = new Color(0, 88, 253);
    /**
     * The slope colour is likewise shared by the slope value and the slope legend line.
     */
    protected static final Color COLOR_ST_SLOPE = new Color(190, 35, 35);
    
    /**
     * Protected so subclasses can read the scale and footer settings.
     */
    protected final StepAverageConfig stepAverageConfig;
    private final ExerciseDataProvider provider;
    private final StepDataProvider stepProvider;
    
    public AbstractStepAverage(final ReportConfig config, final StepAverageConfig stepAverageConfig, final float relX, final float relY) {
        // The component size is fixed at 50 by 165; only the position varies per instance.
        super(config, relX, relY, 50f, 165f);
        
        this.stepAverageConfig = stepAverageConfig;
        this.provider = new ExerciseDataProvider(config.getLocale());
        this.stepProvider = new StepDataProvider(config.getLocale());
    }

    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        
        // Only the ScaleLabel, JPointLabel and STLabel footers draw anything; any other value
        // falls to default and draws no footer.
        switch (this.stepAverageConfig.getFooter()) {
            case ScaleLabel:
                //row 1 -> Scaling  
                this.drawScaleSymbol(context, 0, this.getHeight()/2 , this.stepAverageConfig.getScale().getMillimeterPerSecond()/10.0f, this.stepAverageConfig.getScale().getYScale());
                this.drawScaleLabel(context, 5, 2, stepAverageConfig.getScale().toDisplayString(this.getLocale()));
                break;
            case JPointLabel:
                //row 1 - JPoint
                this.drawJPointLabel(context, this.getWidth()/2, 2, this.provider.getLastJPoint(recordingData.getEventList()));
                break;
            case STLabel:
                // The legend is right-aligned 5 units in from the right edge and 5 up.
                this.drawSTLabel(context, this.getWidth() - 5, 5);
                break;
            default:
               break;
        }
    
    }
    
    /**
     * Draws the ST amplitude and slope of the given signal.
     */
    protected final void drawSTValues(final IGraphicsContext context, final float x, final float y, final EJPoint jPoint, final ISignal signal, final IImmutableMeasurementSet stepMeasurements) throws IOException {       
        context.beginText();
        
        // The text matrix is set to the component's absolute origin, so the x and y offsets passed
        // in are relative to the component.
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        // On thermal printouts only the amplitude line is bold; the font is reset to plain before
        // the slope line.
        if (this.getConfig().isThermalPrintout()) {            
            context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        } else {
            context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        }
        
        context.newLineAtOffset(x, y);
        
        context.setNonstrokingColor(COLOR_ST_AMPL);        
        context.showText(this.stepProvider.getAmplitude(jPoint, signal, stepMeasurements), EReportAlign.RIGHT);
        
       
        // newLine moves down by the 9.6 leading set above, so the slope sits one row below the
        // amplitude at the same right-aligned x.
        context.newLine();
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.setNonstrokingColor(COLOR_ST_SLOPE);
        context.showText(this.stepProvider.getSlope(jPoint, signal, stepMeasurements), EReportAlign.RIGHT);
        
        context.endText();
    }
       
    protected final Limit getLimit(final IImmutableSampleList2D averages) {
        //calculate real limit
        final float averageInMS = averages.getMetaData().getSamplingFrequency().getMillisecondsForSamples(averages.getSampleCount());
        
        // The visible window is 1000 ms at 25 mm/s and 500 ms at any other speed.
        final float limitInMS = this.stepAverageConfig.getScale().getSpeed() == EWaveSpeed.SPEED_25MMS ? 1000f : 500f;
        final float range = limitInMS/averageInMS;
        // The window is expressed as fractions of the average. For a 1200 ms average at 25 mm/s,
        // range is 0.833 and the Limit is (0, 0.833), anchored left. At 50 mm/s, range is 0.417
        // and the offset is (1-0.417)/2 = 0.292, giving a centred (0.292, 0.708). A 400 ms average
        // at 50 mm/s gives range 1.25 and Limit (-0.125, 1.125).
        final float leftOffset = this.stepAverageConfig.getScale().getSpeed() == EWaveSpeed.SPEED_25MMS ? 0f : (1f-range)/2f;
        
        return new Limit(leftOffset, leftOffset+range);
    }
    
    private void drawJPointLabel(final IGraphicsContext context, final float x, final float y, final EJPoint lastJPoint) throws IOException {
        context.beginText();
        context.setNonstrokingColor(Color.BLACK);
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.newLineAtOffset(x, y);
        // The J point's value is passed as a format argument to the translated text, which is
        // centred on x.
        context.showText(I18N.translate(AbstractStepAverage.class, "StepSTValues.jpoint", this.getConfig().getLocale(), lastJPoint.getValue()), EReportAlign.CENTER);
        context.endText();
    }
    
    /**
     * Uses the same origin, leading, fonts, colours and right alignment as drawSTValues, so the
     * legend rows match the value rows.
     */
    private void drawSTLabel(final IGraphicsContext context, final float x, final float y) throws IOException {
        context.beginText();
        context.setTextMatrix(this.getAbsX(), this.getAbsY());
        context.setLeading(9.6f);
        
        if (this.getConfig().isThermalPrintout()) {            
            context.setFont(IGraphicsContext.EFontType.BOLD, 8);
        } else {
            context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        }
        
        context.newLineAtOffset(x, y);
        
        context.setNonstrokingColor(COLOR_ST_AMPL);        
        context.showText(I18N.translate(AbstractStepAverage.class, "StepSTValues.amplitude", this.getConfig().getLocale()) + " [" + I18N.translate(AbstractStepAverage.class, "StepSTValues.amplitude.Unit", this.getConfig().getLocale()) + "]", EReportAlign.RIGHT);
        
        context.newLine();
        context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        context.setNonstrokingColor(COLOR_ST_SLOPE);
        context.showText(I18N.translate(AbstractStepAverage.class, "StepSTValues.slope", this.getConfig().getLocale()) + " [" + I18N.translate(AbstractStepAverage.class, "StepSTValues.slope.Unit", this.getConfig().getLocale()) + "]", EReportAlign.RIGHT);
        
        context.endText();
    }
    
    /**
     * Holds the lower and upper bounds, as fractions of the average's length, that getLimit
     * computes; it is an inner class of this component.
     */
    protected class Limit {
        private final float lower;
        private final float upper;
        
        public Limit(final float lower, final float upper) {
            this.lower = lower;
            this.upper = upper;
        }

        public float getLower() {
            return lower;
        }

        public float getUpper() {
            return upper;
        }
    }
}
