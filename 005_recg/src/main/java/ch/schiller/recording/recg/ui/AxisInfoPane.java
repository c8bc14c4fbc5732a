/*
 * Builds an axis pane holding the P, QRS and T axis signals. Each has a translated label, the
 * translated degree unit and EResolution.NONE, at positions (0,0), (0,1) and (0,2).
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;

public class AxisInfoPane extends MeasurementInfoPane
{
	public AxisInfoPane()
	{
		super(1);

		setTitle(I18N.translate(AxisInfoPane.class, "AxisInfoPane.Title"));
		// Translated once and shared by all three measurements.
		final String axisUnit = I18N.translate(AxisInfoPane.class, "AxisInfoPane.Unit.Degree");
		addMeasurement(ECalculatedSignal.AXIS_P, EResolution.NONE,
				I18N.translate(AxisInfoPane.class, "AxisInfoPane.P.Text"), axisUnit, 0, 0);
		addMeasurement(ECalculatedSignal.AXIS_QRS, EResolution.NONE,
				I18N.translate(AxisInfoPane.class, "AxisInfoPane.QRS.Text"), axisUnit, 0, 1);
		addMeasurement(ECalculatedSignal.AXIS_T, EResolution.NONE,
				I18N.translate(AxisInfoPane.class, "AxisInfoPane.T.Text"), axisUnit, 0, 2);
	}
}
