package ch.schiller.recording.exercise.report.component.chart;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.sample.meta.Resolution;

import java.awt.Color;

/**
 * Class to store the signal specific configuration for the ST traces in exercise.
 */
public class STConfig {

	/**
	 * The amplitude and slope traces each have their own colour and resolution, so each pair is
	 * changed together.
	 */
	public static final Color AMPL_CURVECOLOR = new Color(0, 88, 253);
	public static final Resolution AMPL_RESOLUTION = Resolution.create(1, EResolution.HUNDRED_MICRO);
	public static final Color SLOPE_CURVECOLOR = new Color(190, 35, 35);
	public static final Resolution SLOPE_RESOLUTION = Resolution.create(1, EResolution.MILLI);

	private STConfig() {
		// static class
	}

}
