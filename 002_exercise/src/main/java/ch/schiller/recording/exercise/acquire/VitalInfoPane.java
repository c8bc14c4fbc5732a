/*
 * Shows the patient's vital signs during an exercise ECG test in a five-row grid: heart rate with
 * target progress, current and previous blood pressure, the blood pressure × heart rate product,
 * SpO2, and VEBR. The displayed values come from the controller's data model through bindings
 * handed to a lifecycle helper, and every lifecycle call is forwarded to that helper. onResume
 * attaches the heart rate visualisation listeners, the NIBP alert listener and the blood pressure
 * icon's enable binding, and onPause detaches them again. Clicking the blood pressure icon starts
 * a device measurement. Clicking the blood pressure or SpO2 value opens a manual entry dialog.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.fx.components.dialog.BloodPressureDialog;
import ch.schiller.fx.components.dialog.SpO2Dialog;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.ui.acquire.HeartrateLabel;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.UIUtils;
import ch.schiller.ui.workflow.ILifecycleComponent;
import ch.schiller.ui.workflow.lifecyclehelper.LifecycleComponentHelper;

import java.util.Arrays;
import java.util.Collections;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public final class VitalInfoPane extends GridPane implements ILifecycleComponent {
	/**
	 * CSS pseudo-class switched on and off on the blood pressure value, so a stylesheet can style
	 * the blinking state with :alert.
	 */
	private static final PseudoClass ALERT = PseudoClass.getPseudoClass("alert");

	private final ExerciseEcgDataController exerciseController;
	private final ExerciseEcgAcquireModel dataModel;
	private final LifecycleComponentHelper lifecycleHelper;

	/**
	 * Current blink phase, flipped by alertAnimation. It is reset to false whenever blinking
	 * stops, so the value is not left in the alert style.
	 */
	private final BooleanProperty bpAlert = new SimpleBooleanProperty(false);
	/**
	 * Kept as a field so that the same listener instance that onResume adds can be removed in
	 * onPause.
	 */
	private final ChangeListener<Boolean> alertListener;
	private final Timeline alertAnimation;

	private final AnimatedHeartrateIcon hrIcon;
	private final HeartrateLabel hrLabel;
	private final TargetHrProgress targetHrProgress;

	private final Button bpIcon;
	private final Button bpValue;
	private final Label prevBPLabel;
	private final Label prevBPValue;
	private final HBox prevBPHBox;
	private final Label bpOngoingIndicator;
	private final StackPane bpPane;

	private final Label bpXhrValue;
	private final Label bpXhrUnit;

	private final Label spo2Title;
	private final Button spo2Value;
	private final Label spo2Unit;

	private final Label vebrTitle;
	private final Label vebrValue;
	private final Label vebrUnit;

	/**
	 * Widest of the five third-column nodes, recomputed whenever any of their widths changes.
	 */
	private final DoubleBinding rightColWidth;

	public VitalInfoPane(final ExerciseEcgDataController exerciseController) {
		this.getStyleClass().add("vital-info-pane");

		this.exerciseController = exerciseController;
		this.dataModel = exerciseController.getDataModel();
		this.lifecycleHelper = new LifecycleComponentHelper();

		hrIcon = new AnimatedHeartrateIcon();
		hrIcon.getNode().getStyleClass().add("hr-icon");

		hrLabel = new HeartrateLabel();
		hrLabel.hrUnitVisibleProperty().set(false);
		hrLabel.getStyleClass().add("hr-value");

		targetHrProgress = new TargetHrProgress();

		bpIcon = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.BLOOD_PRESSURE));
		bpIcon.setId("BPIcon");
		// This button's disable state is bound in onResume and not here, because it depends on
		// whether an NIBP device is present at resume time.
		bpIcon.setOnAction(event -> measureDeviceBP());
		bpIcon.getStyleClass().addAll("bp-icon", "recorder-button");

		bpValue = new Button();
		bpValue.setId("BPLabel");
		bpValue.setOnAction(event -> measureManualBP());
		bpValue.getStyleClass().addAll("value", "bp-value", "recorder-button");

		prevBPLabel = new Label(I18N.translate(VitalInfoPane.class, "VitalInfoPane.Previous"));
		prevBPLabel.getStyleClass().add("value");

		prevBPValue = new Label();
		prevBPValue.setId("PreviousBPLabel");
		prevBPValue.getStyleClass().addAll("value", "prev-bp-value");
		prevBPHBox = new HBox(prevBPLabel, prevBPValue);
		prevBPHBox.getStyleClass().add("prev-bp-hbox");

		bpOngoingIndicator = new Label(null, new ProgressIndicator());
		// The spinner is shown exactly when bpValue is hidden, which bindValues makes true while a
		// device NIBP measurement is ongoing. Both sit in one StackPane, so they share a single
		// grid cell.
		bpOngoingIndicator.visibleProperty().bind(bpValue.visibleProperty().not());
		bpPane = new StackPane(bpValue, bpOngoingIndicator);
		bpPane.getStyleClass().add("bp-pane");

		bpXhrValue = new Label();
		bpXhrValue.getStyleClass().addAll("value", "bpxhr-value");

		bpXhrUnit = new Label(I18N.translate(VitalInfoPane.class, "VitalInfoPane.BloodPressureXHeartRate.Unit"));
		bpXhrUnit.getStyleClass().add("unit");

		spo2Title = new Label(I18N.translate(VitalInfoPane.class, "VitalInfoPane.SpO2"));
		spo2Title.getStyleClass().add("title");

		spo2Value = new Button();
		spo2Value.setId("SPO2Button");
		spo2Value.setOnAction(event -> measureSpO2());
		spo2Value.getStyleClass().addAll("value", "spo2-value", "recorder-button");

		spo2Unit = new Label(I18N.translate(VitalInfoPane.class, "VitalInfoPane.SpO2.Unit"));
		spo2Unit.getStyleClass().add("unit");

		vebrValue = new Label();
		vebrValue.getStyleClass().addAll("value", "vebr-value");
		// Tying managed to visible means a hidden VEBR row takes no layout space. The title and
		// unit below follow the value's visibility.
		vebrValue.managedProperty().bind(vebrValue.visibleProperty());

		vebrTitle = new Label(I18N.translate(VitalInfoPane.class, "VitalInfoPane.VEBR"));
		vebrTitle.getStyleClass().add("title");
		vebrTitle.visibleProperty().bind(vebrValue.visibleProperty());
		vebrTitle.managedProperty().bind(vebrValue.visibleProperty());

		vebrUnit = new Label(I18N.translate(VitalInfoPane.class, "VitalInfoPane.VEBR.Unit"));
		vebrUnit.visibleProperty().bind(vebrValue.visibleProperty());
		vebrUnit.managedProperty().bind(vebrValue.visibleProperty());
		vebrUnit.getStyleClass().add("unit");

		// toggles the alert state periodically so the blood pressure value blinks
		alertAnimation = new Timeline(
				new KeyFrame(
						Duration.millis(500),
						event -> bpAlert.set(!bpAlert.get())));

		// Blinks until stopped by onPause or by AlertListener when the alert clears.
		alertAnimation.setCycleCount(Timeline.INDEFINITE);
		alertAnimation.setAutoReverse(true);
		alertListener = new AlertListener();

		bpAlert.addListener((observable, oldValue, newValue) -> {
			bpValue.pseudoClassStateChanged(ALERT, newValue);
		});

		// The dependencies listed here must be the same five widths that getMaxColWidth reads, or
		// the binding would go stale.
		rightColWidth = Bindings.createDoubleBinding(() -> getMaxColWidth(),
				bpXhrUnit.widthProperty(),
				targetHrProgress.widthProperty(),
				prevBPHBox.widthProperty(),
				spo2Unit.widthProperty(),
				vebrUnit.widthProperty());

		// Bindings are only registered here. They take effect through the lifecycle helper.
		bindValues();
		layoutComponents();
	}

	private void bindValues() {
		lifecycleHelper.bindOnResume(targetHrProgress.targetHeartRateProperty(), dataModel.targetHeartRateBinding());
		lifecycleHelper.bindOnResume(bpValue.textProperty(), dataModel.currentStepNIBPStringBinding());
		// Editing is blocked when the test is not running or while a device measurement is in
		// progress.
		lifecycleHelper.bindOnResume(bpValue.disableProperty(), exerciseController.runningProperty().not()
				.or(exerciseController.nibpMeasureOngoing()));
		lifecycleHelper.bindOnResume(bpValue.visibleProperty(), exerciseController.nibpMeasureOngoing().not());
		lifecycleHelper.bindOnResume(prevBPValue.textProperty(), dataModel.previousStepNIBPStringBinding());
		lifecycleHelper.bindOnResume(bpXhrValue.textProperty(), dataModel.bpXhrStringBinding());
		lifecycleHelper.bindOnResume(spo2Value.textProperty(), dataModel.currentSpO2StringBinding());
		// The binding is recomputed only when the running state changes. Device presence is read
		// at that moment.
		lifecycleHelper.bindOnResume(spo2Value.disableProperty(), Bindings.createBooleanBinding(() -> isSPO2Disabled(),
				exerciseController.runningProperty()));
		// The VEBR row is shown only while the ArrhythmiaDetection license option is on.
		lifecycleHelper.bindOnResume(vebrValue.visibleProperty(),
				ServiceLookup.lookup(ILicenseService.class).optionProperty(EOption.ArrhythmiaDetection));
		lifecycleHelper.bindOnResume(vebrValue.textProperty(), dataModel.vebrStringBinding());
	}

	private boolean isSPO2Disabled() {
		// Example: the test is running and no SpO2 device is connected, so the result is false and
		// manual entry is enabled. With a device connected, it returns true.
		return !exerciseController.runningProperty().get() || DataDevices.getInstance().getSpo2Device() != null;
	}

	private void layoutComponents() {
		// Column 0 holds icons or titles, column 1 holds values and is the only column that grows,
		// and column 2 holds units or secondary content.
		addRow(0, hrIcon.getNode(), hrLabel, targetHrProgress);
		addRow(1, bpIcon, bpPane, prevBPHBox);
		// An empty placeholder keeps this row's value and unit in columns 1 and 2.
		addRow(2, new Pane(), bpXhrValue, bpXhrUnit);
		addRow(3, spo2Title, spo2Value, spo2Unit);
		addRow(4, vebrTitle, vebrValue, vebrUnit);

		getColumnConstraints().addAll(
				UIUtils.newColConstraint(Priority.NEVER),
				UIUtils.newColConstraint(Priority.ALWAYS),
				UIUtils.newColConstraint(Priority.NEVER));
	}

	@Override
	public void onStart() {
		lifecycleHelper.notifyStart();
	}

	@Override
	public void onResume() {
		lifecycleHelper.notifyResume();
		DataDevices.getInstance().addVisualisationListener(hrLabel);
		DataDevices.getInstance().addVisualisationListener(hrIcon);
		exerciseController.nibpAlertProperty().addListener(alertListener);
		// The listener reacts only to changes, so an alert that is already active on resume must
		// start the animation explicitly.
		if (Boolean.TRUE.equals(exerciseController.nibpAlertProperty().getValue())) {
			alertAnimation.play();
		}
		targetHrProgress.onResume();

		// Without an NIBP device, the property is bound to a constant true so the icon stays
		// disabled. Binding in both branches lets the single unbind in onPause cover either case.
		if (DataDevices.getInstance().getNibpDevice() == null) {
			bpIcon.disableProperty().bind(new SimpleBooleanProperty(true));
		} else {
			bpIcon.disableProperty().bind(exerciseController.runningProperty().not()
					.or(exerciseController.nibpMeasureOngoing()));
		}
	}

	@Override
	public void onPause() {
		lifecycleHelper.notifyPause();
		// The phase is cleared before stopping, because stop alone would leave the pseudo-class in
		// whatever state it was in.
		bpAlert.set(false);
		alertAnimation.stop();
		DataDevices.getInstance().removeVisualisationListener(hrLabel);
		DataDevices.getInstance().removeVisualisationListener(hrIcon);
		exerciseController.nibpAlertProperty().removeListener(alertListener);
		targetHrProgress.onPause();
		// Released so the next onResume can bind it again according to the device present then.
		bpIcon.disableProperty().unbind();
	}

	@Override
	public boolean onStop() {
		lifecycleHelper.notifyStop();
		return true;
	}

	@Override
	public void onDestroy() {
		lifecycleHelper.notifyDestroy();
	}

	@Override
	public void onRestart(final boolean reset) {
		lifecycleHelper.notifyRestart(reset);
	}

	private void measureDeviceBP() {
		// The click does nothing unless the controller's device-NIBP flag is set and an NIBP
		// device exists.
		if (exerciseController.useDeviceNibpProperty().get() && DataDevices.getInstance().getNibpDevice() != null) {
			exerciseController.measureDeviceNIBP();
		}
	}

	private void measureManualBP() {
		// The timestamp is the elapsed test duration in milliseconds, taken before the dialog
		// opens, so the event carries the click time. For example, 3 min 20 s gives 200000.
		final int eventTime = (int)((java.time.Duration)exerciseController.getDataModel().testDurationProperty().getValue()).toMillis();
		final BloodPressureDialog dialog = new BloodPressureDialog(null, false);
		// The dialog blocks until closed. Only the OK_DONE button adds an event; cancelling or
		// closing adds nothing.
		dialog.showDialogAndWait()
		.filter(response -> response.getButtonData() == ButtonBar.ButtonData.OK_DONE)
		.ifPresent(response -> {
			// Only the systolic and diastolic values from the dialog are used, and the event is
			// recorded as MANUAL_NIBP in the data model.
			final NIBPEvent newNIBPEvent = new NIBPEvent(EEventType.MANUAL_NIBP, eventTime, dialog.getSystolicBP(), -1,
					dialog.getDiastolicBP(), -1, null);
			exerciseController.getDataModel().addEvent(newNIBPEvent);
		});
	}

	private void measureSpO2() {
		final SpO2Dialog dialog = new SpO2Dialog();
		// As with blood pressure, only OK_DONE passes the entered value to the controller.
		dialog.showDialogAndWait()
		.filter(response -> response.getButtonData() == ButtonBar.ButtonData.OK_DONE)
		.ifPresent(response -> {
			exerciseController.addManualSpO2(dialog.getSpO2());
		});
	}

	/**
	 * Exposes the third-column width so outside layout code can bind to it.
	 */
	public DoubleBinding rightColWidthProperty() {
		return rightColWidth;
	}

	/**
	 * Returns the largest of the five widths. For example, widths 40, 120, 95, 30 and 55 give 120.
	 */
	private Double getMaxColWidth() {
		return Collections.max(Arrays.asList(
				bpXhrUnit.widthProperty().get(),
				targetHrProgress.widthProperty().get(),
				prevBPHBox.widthProperty().get(),
				spo2Unit.widthProperty().get(),
				vebrUnit.widthProperty().get()));
	}

	/**
	 * Returns the minimum width of the BP×HR unit label. Raising it widens that label and with it
	 * the third column, which never grows on its own.
	 */
	public DoubleProperty rightColMinWidthProperty() {
		return bpXhrUnit.minWidthProperty();
	}

	/**
	 * When the alert turns true, the listener starts blinking. When it turns false, it clears the
	 * phase and stops the animation, leaving the value unstyled.
	 */
	private class AlertListener implements ChangeListener<Boolean> {
		@Override
		public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
			if (newValue) {
				alertAnimation.play();
			} else {
				bpAlert.set(false);
				alertAnimation.stop();
			}
		}
	}
}
