/*
 * Shows nine exercise indicators as caption and value rows in a two-column grid. The value labels
 * are bound to a private ExerciseRecorderMeasurementModel, which formats the numbers. onResume
 * binds that model's measurement set and BPxHR unit to the controller's data model, so any change
 * there flows through the model into the labels. onPause unbinds both inputs. While paused, the
 * labels keep the last strings computed.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ui.UIUtils;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Pane for key exercise indicators.
 *
 */
public final class ExerciseRecorderMeasurementPane extends GridPane implements ILifecycleComponent {
	/**
	 * Style class shared by the nine value labels so a stylesheet can style them apart from the
	 * caption labels.
	 */
	private static final String VALUE_CSS_STYLE = "value";

	private final ExerciseEcgDataController controller;
	/**
	 * Owned by this pane and created with it; its inputs are only connected to the controller
	 * between onResume and onPause.
	 */
	private final ExerciseRecorderMeasurementModel dataModel = new ExerciseRecorderMeasurementModel();

	private final Label maxLoadLabel = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.MaxLoad"));
	private final Label maxMETsLabel = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.MaxMETs"));
	private final Label pwc130Label = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.PWC130"));
	private final Label pwc150Label = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.PWC150"));
	private final Label pwc170Label = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.PWC170"));
	private final Label maxBPLabel = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.MaxBP"));
	private final Label minBPxHRLabel = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.MinBPxHR"));
	private final Label maxBPxHRLabel = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.MaxBPxHR"));
	private final Label dpFactorLabel = new Label(
			I18N.translate(ExerciseRecorderMeasurementPane.class, "ExerciseRecorderMeasurementPane.DPFactor"));

	/**
	 * Text of these labels is bound in bindData, so their text cannot be set directly afterwards.
	 */
	private final Label maxLoad = new Label();
	private final Label maxMETs = new Label();
	private final Label pwc130 = new Label();
	private final Label pwc150 = new Label();
	private final Label pwc170 = new Label();
	private final Label maxBP = new Label();
	private final Label minBPxHR = new Label();
	private final Label maxBPxHR = new Label();
	private final Label dpFactor = new Label();

	public ExerciseRecorderMeasurementPane(ExerciseEcgDataController controller) {
		this.controller = controller;
		this.getStyleClass().add("exercise-recorder-measurement-pane");

		// Caption column keeps its preferred width; the value column takes all extra horizontal
		// space.
		this.getColumnConstraints().addAll(UIUtils.newColConstraint(Priority.NEVER),
				UIUtils.newColConstraint(Priority.ALWAYS));

		// One growing row constraint for each of the nine rows placed in buildGrid, so rows share
		// extra height equally; adding an indicator needs another constraint here.
		this.getRowConstraints().addAll(UIUtils.newRowConstraint(Priority.ALWAYS),
				UIUtils.newRowConstraint(Priority.ALWAYS), UIUtils.newRowConstraint(Priority.ALWAYS),
				UIUtils.newRowConstraint(Priority.ALWAYS), UIUtils.newRowConstraint(Priority.ALWAYS),
				UIUtils.newRowConstraint(Priority.ALWAYS), UIUtils.newRowConstraint(Priority.ALWAYS),
				UIUtils.newRowConstraint(Priority.ALWAYS), UIUtils.newRowConstraint(Priority.ALWAYS));

		maxLoad.getStyleClass().add(VALUE_CSS_STYLE);
		maxMETs.getStyleClass().add(VALUE_CSS_STYLE);
		pwc130.getStyleClass().add(VALUE_CSS_STYLE);
		pwc150.getStyleClass().add(VALUE_CSS_STYLE);
		pwc170.getStyleClass().add(VALUE_CSS_STYLE);
		maxBP.getStyleClass().add(VALUE_CSS_STYLE);
		minBPxHR.getStyleClass().add(VALUE_CSS_STYLE);
		maxBPxHR.getStyleClass().add(VALUE_CSS_STYLE);
		dpFactor.getStyleClass().add(VALUE_CSS_STYLE);

		// Lifts the default max width, which is the label's preferred width, so each value label
		// can stretch across the growing second column.
		maxLoad.setMaxWidth(Integer.MAX_VALUE);
		maxMETs.setMaxWidth(Integer.MAX_VALUE);
		pwc130.setMaxWidth(Integer.MAX_VALUE);
		pwc150.setMaxWidth(Integer.MAX_VALUE);
		pwc170.setMaxWidth(Integer.MAX_VALUE);
		maxBP.setMaxWidth(Integer.MAX_VALUE);
		minBPxHR.setMaxWidth(Integer.MAX_VALUE);
		maxBPxHR.setMaxWidth(Integer.MAX_VALUE);
		dpFactor.setMaxWidth(Integer.MAX_VALUE);

		buildGrid();
		bindData();
	}

	@Override
	public void onResume() {
		// Binding immediately adopts the controller's current set, which invalidates the model's
		// property and triggers a recompute of every string.
		dataModel.measurementsProperty().bind(controller.getDataModel().temporaryGlobalMeasurementsProperty());
		// The unit is bound as well, so changing the unit in the controller's model reformats the
		// BPxHR values without a new measurement set.
		dataModel.hrXBpUnitProperty().bind(controller.getDataModel().hrXbpUnitProperty());

	}

	@Override
	public void onPause() {
		// After unbinding, the model properties keep their last values, so the displayed
		// indicators freeze rather than reset to "--".
		dataModel.measurementsProperty().unbind();
		dataModel.hrXBpUnitProperty().unbind();

	}

	/**
	 * Row index pairs each caption in column 0 with its value in column 1; the order here sets the
	 * on-screen order.
	 */
	private void buildGrid() {
		this.add(maxLoadLabel, 0, 0);
		this.add(maxMETsLabel, 0, 1);
		this.add(pwc130Label, 0, 2);
		this.add(pwc150Label, 0, 3);
		this.add(pwc170Label, 0, 4);
		this.add(maxBPLabel, 0, 5);
		this.add(minBPxHRLabel, 0, 6);
		this.add(maxBPxHRLabel, 0, 7);
		this.add(dpFactorLabel, 0, 8);

		this.add(maxLoad, 1, 0);
		this.add(maxMETs, 1, 1);
		this.add(pwc130, 1, 2);
		this.add(pwc150, 1, 3);
		this.add(pwc170, 1, 4);
		this.add(maxBP, 1, 5);
		this.add(minBPxHR, 1, 6);
		this.add(maxBPxHR, 1, 7);
		this.add(dpFactor, 1, 8);
	}

	private void bindData() {
		maxLoad.textProperty().bind(dataModel.maxLoadProperty());
		maxMETs.textProperty().bind(dataModel.maxMETsProperty());
		pwc130.textProperty().bind(dataModel.pwc130Property());
		pwc150.textProperty().bind(dataModel.pwc150Property());
		pwc170.textProperty().bind(dataModel.pwc170Property());
		maxBP.textProperty().bind(dataModel.maxBPProperty());
		minBPxHR.textProperty().bind(dataModel.minBPxHRProperty());
		maxBPxHR.textProperty().bind(dataModel.maxBPxHRProperty());
		dpFactor.textProperty().bind(dataModel.dpFactorProperty());
	}
}
