/*
 * Holds the curves for one trend chart: any number of sample curves in insertion order, plus at
 * most one blood pressure curve that stays null until it is set.
 */
package ch.schiller.recording.rescue.report.component.chart;

import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.SampleCurve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChartData {

    private final List<SampleCurve> sampleCurves;

    private BPCurve nibpCurve;

    public ChartData() {
        sampleCurves = new ArrayList<>();
    }

    /**
     * Callers get a read-only view, so curves are added only through addSampleCurve, and the view
     * reflects later additions.
     */
    public List<SampleCurve> getSampleCurves() {
        return Collections.unmodifiableList(sampleCurves);
    }

    public void addSampleCurve(final SampleCurve sampleCurve) {
        sampleCurves.add(sampleCurve);
    }

    public void setNibpCurve(final BPCurve nibpCurve) {
        this.nibpCurve = nibpCurve;
    }

    public BPCurve getNibpCurve() {
        return nibpCurve;
    }
}
