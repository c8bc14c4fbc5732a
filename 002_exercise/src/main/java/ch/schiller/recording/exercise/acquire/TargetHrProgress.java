/*
 * Shows the current heart rate as a fraction of a target heart rate, as a progress bar plus a
 * translated label with the percentage and the target. The current rate arrives through
 * sampleDataAdded from numeric channels, and the target is set from outside through
 * targetHeartRateProperty. Bindings derive the ratio and both strings, and they recompute when
 * either rate changes. The control bindings and the device listener exist only between onResume
 * and onPause, so those two calls must alternate. The bar takes the alert pseudo-class when the
 * ratio is above 1.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

public class TargetHrProgress extends StackPane implements ILifecycleComponent, ISampleDataListener {

	private static final PseudoClass ALERT = PseudoClass.getPseudoClass("alert");

	/**
	 * Strict comparison: a current rate equal to the target does not alert, and any rate above it
	 * does.
	 */
	private static final double HR_RATIO_ALERT_LEVEL = 1d;

	private static final String NO_VALUE = "--";

	private final ProgressBar hrProgress;
	private final Label targetHR;

	private final ObjectProperty<Integer> currentHeartRate = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> targetHeartRate = new SimpleObjectProperty<>();

	private final StringBinding hrPercentString = Bindings.createStringBinding(this::getCurrentToTargetHrRatioAsString, currentHeartRate, targetHeartRate);
	private final StringBinding targetHrString = Bindings.createStringBinding(this::getTargetHeartRateAsString, targetHeartRate);

	private final ObjectBinding<Double> currentToTargetHrRatio = Bindings.createObjectBinding(this::calculateCurrentToTargetHrRatio, currentHeartRate, targetHeartRate);

	/**
	 * Combines the percent and target strings into one translated label text; either part shows
	 * "--" when its input is null.
	 */
	private final StringBinding bpmPercentOfTargetBPM = Bindings.createStringBinding(
			() -> I18N.translate(TargetHrProgress.class, "TargetHrProgress.PercentOfTargetValue", hrPercentString.get(), targetHrString.get()),
			hrPercentString, targetHrString);

	public TargetHrProgress() {
		getStyleClass().add("target-hr-progress");
		this.targetHR = new Label();
		targetHR.getStyleClass().addAll("value", "target-hr");

		hrProgress = new ProgressBar();
		// The listener toggles the CSS alert state whenever progress changes, so styling follows
		// the bound ratio without further code.
		hrProgress.progressProperty().addListener(
				(obs, oldValue, newValue) -> hrProgress.pseudoClassStateChanged(ALERT, newValue.doubleValue() > HR_RATIO_ALERT_LEVEL));

		getChildren().addAll(hrProgress, targetHR);
	}

	@Override
	public void onResume() {
		// Bindings are attached only while resumed; the listener is registered after them, so
		// incoming samples update controls that are already bound.
		hrProgress.progressProperty().bind(currentToTargetHrRatio);
		targetHR.textProperty().bind(bpmPercentOfTargetBPM);
		DataDevices.getInstance().addVisualisationListener(this);
	}

	@Override
	public void onPause() {
		// Releases both bindings and stops receiving samples; currentHeartRate keeps its last
		// value until the next resume brings new data.
		hrProgress.progressProperty().unbind();
		targetHR.textProperty().unbind();
		DataDevices.getInstance().removeVisualisationListener(this);
	}

	@Override
	public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
		// Only numeric channels are examined, and only those whose metadata contains an HR signal
		// (index -1 means absent).
		if (channel.getDataType() == EDataType.NUMERIC) {
			int signalIdx = samples.getMetaData().getSignalIdx(ENumericSignal.HR);
			if (signalIdx != -1) {
				// Only the last sample of each batch is used, since the display needs just the
				// latest rate.
				int hrValue = samples.getValue((samples.getSampleCount() - 1), signalIdx);
				byte hrState = samples.getState((samples.getSampleCount() - 1), signalIdx);
				// only take the value if none of the lower six state bits is set
				if ((hrState & 0x3f) == 0) {
					// Property changes are posted to the FX application thread, because they drive
					// bound controls that must change there.
					Platform.runLater(() -> currentHeartRate.set(hrValue));
				} else {
					// An invalid state clears the current rate, which turns the ratio into null
					// and the percent into "--".
					Platform.runLater(() -> currentHeartRate.set(null));
				}
			}
		}
	}

	public ObjectProperty<Integer> targetHeartRateProperty() {
		return targetHeartRate;
	}

	private String getTargetHeartRateAsString() {
		return targetHeartRate.get() == null ? NO_VALUE : String.valueOf(targetHeartRate.get());
	}

	private String getCurrentToTargetHrRatioAsString() {
		Integer currentHr = currentHeartRate.get();
		Integer targetHr = targetHeartRate.get();
		if (currentHr != null && targetHr != null) {
			// The percentage is truncated: a current rate of 150 with a target of 160 gives 15000
			// / 160 = 93.75, shown as "93".
			return String.valueOf((int) ((100d * currentHr) / targetHr));
		} else {
			return NO_VALUE;
		}
	}

	private Double calculateCurrentToTargetHrRatio() {
		Integer hr = currentHeartRate.get();
		Integer targetHr = targetHeartRate.get();
		if (hr != null && targetHr != null) {
			// Double division gives an unclamped ratio, for example 170 / 160 = 1.0625, which
			// fills the bar and sets the alert state.
			return hr.doubleValue() / targetHr;
		} else {
			return null;
		}
	}
}
