/*
 * Holds the immutable settings for StepAverage. The footer and wave scale are always required and
 * are checked for null. The title is optional: the two-argument constructor leaves it null, and
 * the three-argument constructor rejects a null title.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.reporting.WaveScale;

import java.util.Objects;
import java.util.Optional;

/**
 * Configuration class for the {@link StepAverage} report component.
 *
 */
public final class StepAverageConfig {

	/**
	 * Footer Content.
	 */
	public enum Footer {
		None, ScaleLabel, JPointLabel, STLabel
	}

	/**
	 * Footer type.
	 */
	private final Footer footer;

	/**
	 * Optional title.
	 */
	private final String title;

	/**
	 * Rhythm scale.
	 */
	private final WaveScale scale;

	public StepAverageConfig(final Footer footer, final WaveScale scale) {
		this.footer = Objects.requireNonNull(footer);
		this.scale = Objects.requireNonNull(scale);
		this.title = null;
	}

	public StepAverageConfig(final Footer footer, final String title, final WaveScale scale) {
		this.footer = Objects.requireNonNull(footer);
		this.title = Objects.requireNonNull(title);
		this.scale = Objects.requireNonNull(scale);
	}

	public Footer getFooter() {
		return footer;
	}

	/**
	 * Wraps the nullable title. StepAverage uses an empty result to show the generated step name
	 * and the "step n of m" header instead.
	 */
	public Optional<String> getTitle() {
		return Optional.ofNullable(title);
	}

	public WaveScale getScale() {
		return scale;
	}
}
