/*
 * Shows four voltage indices in one column. Three are shown at MILLI resolution with a millivolt
 * unit. The Romhilt score is shown at NONE resolution, and its null unit means addMeasurement adds
 * no unit label.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;

public final class LVHInfoPane extends MeasurementInfoPane
{
    public LVHInfoPane()
    {
        super(1);
        this.setTitle(I18N.translate(LVHInfoPane.class, "LVHInfoPane.Title"));

        String milliVoltUnit = I18N.translate(LVHInfoPane.class, "LVHInfoPane.Unit.MilliVolt");
        this.addMeasurement(ECalculatedSignal.SOKOLOW_LYON_IDX, EResolution.MILLI, milliVoltUnit, 0, 0);
        this.addMeasurement(ECalculatedSignal.CORNELL_VOLTAGE, EResolution.MILLI, milliVoltUnit, 0, 1);
        this.addMeasurement(ECalculatedSignal.LEWIS_IDX, EResolution.MILLI, milliVoltUnit, 0, 2);
        this.addMeasurement(ECalculatedSignal.ROMHILT_SCORE, EResolution.NONE, null, 0, 3);
    }
}
