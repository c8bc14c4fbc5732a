/*
 * Shows a single lead per strip, taken from the first rhythm lead selected in the report config.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;

import java.util.Collections;
import java.util.List;

/** A page of the continuous printout of the first rhythm lead of the settings. */
public class Continuous1Lead extends AbstractStrips {

    /**
     * @param pageNumber     the page, counted from 1: page n starts (n - 1) * numberOfCurves * millisPerCurve into the recording
     * @param numberOfCurves the strips on the page
     * @param millisPerCurve the time of a strip
     */
    public Continuous1Lead(ReportConfig config, WaveScale scale, int pageNumber, int numberOfCurves, long millisPerCurve) {
        super(config, scale, pageNumber, numberOfCurves, millisPerCurve);
    }

    @Override
    List<ISignal> getSignals() {
        // Read on every draw, so it follows the current settings.
        return Collections.singletonList(getConfig().getSelectedRhythm1());
    }
}
