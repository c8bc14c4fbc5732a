/*
 * Shows two leads per strip, taken from the first and second rhythm leads selected in the report
 * config, upper above lower.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;

import java.util.Arrays;
import java.util.List;

/** A page of the continuous printout of the first two rhythm leads of the settings, each strip showing both. */
public class Continuous2Lead extends AbstractStrips {

    /** See {@link Continuous1Lead#Continuous1Lead(ReportConfig, WaveScale, int, int, long)}. */
    public Continuous2Lead(ReportConfig config, WaveScale scale, int pageNumber, int numberOfCurves, long millisPerCurve) {
        super(config, scale, pageNumber, numberOfCurves, millisPerCurve);
    }

    @Override
    List<ISignal> getSignals() {
        // The first lead is drawn upper in each strip, the second below it.
        return Arrays.asList(getConfig().getSelectedRhythm1(), getConfig().getSelectedRhythm2());
    }
}
