/*
 * Lets the user record five exercise results with choice boxes: termination reason, resting ECG
 * result, functional capacity, heart-rate response and blood-pressure response. The choice boxes
 * read from and write to a shared ExerciseEcgAcquireModel. The link is made in onResume and
 * removed in onPause, both times through bidirectional bindings. While resumed, the whole pane is
 * disabled unless the model's current step type is Recover. Option lists for three boxes are
 * sorted by translated name with the normal or appropriate entry moved to the top. The
 * blood-pressure list has a fixed order.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.commons.TranslatedEnumComparator;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.fx.components.combobox.EnumChoiceBox;
import ch.schiller.recording.exercise.interpretation.EExerciseBpResponse;
import ch.schiller.recording.exercise.interpretation.EExerciseHrResponse;
import ch.schiller.recording.exercise.interpretation.EExerciseRecgResult;
import ch.schiller.recording.exercise.interpretation.EFunctionalCapacity;
import ch.schiller.recording.exercise.interpretation.ETerminationReason;
import ch.schiller.ui.UIUtils;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Pane for exercise result selectors.
 *
 */
public final class ExerciseRecorderResultPane extends GridPane implements ILifecycleComponent {
	/**
	 * Shared model passed in by the caller; this pane reads and writes its result properties but
	 * does not create it.
	 */
	private final ExerciseEcgAcquireModel dataModel;

	private final Label terminationLabel = new Label(
			I18N.translate(ExerciseRecorderResultPane.class, "ExerciseRecorderResultPane.ReasonForTermination"));
	private final Label recgStateLabel = new Label(
			I18N.translate(ExerciseRecorderResultPane.class, "ExerciseRecorderResultPane.RestingECG"));
	private final Label capacityLabel = new Label(
			I18N.translate(ExerciseRecorderResultPane.class, "ExerciseRecorderResultPane.FunctionalCapacity"));
	private final Label hrResponseLabel = new Label(
			I18N.translate(ExerciseRecorderResultPane.class, "ExerciseRecorderResultPane.HrResponses"));
	private final Label bpResponseLabel = new Label(
			I18N.translate(ExerciseRecorderResultPane.class, "ExerciseRecorderResultPane.BbResponses"));

	private final EnumChoiceBox<ETerminationReason> termination = new EnumChoiceBox<>(ETerminationReason.class, true,
			null, null);
	/**
	 * The option array comes from a static helper evaluated once when this pane's fields are
	 * initialised, so the order is fixed for the pane's lifetime.
	 */
	private final EnumChoiceBox<EExerciseRecgResult> recgState = new EnumChoiceBox<>(EExerciseRecgResult.class, false,
			null, null, getResults());
	private final EnumChoiceBox<EFunctionalCapacity> capacity = new EnumChoiceBox<>(EFunctionalCapacity.class, false,
			null, null, getCapacities());
	private final EnumChoiceBox<EExerciseHrResponse> hrResponse = new EnumChoiceBox<>(EExerciseHrResponse.class, false,
			null, null, getHRResponses());
	private final EnumChoiceBox<EExerciseBpResponse> bpResponse = new EnumChoiceBox<>(EExerciseBpResponse.class, false,
			null, null, getBPResponses());

	public ExerciseRecorderResultPane(ExerciseEcgAcquireModel dataModel) {
		this.dataModel = dataModel;
		this.getStyleClass().add("exercise-recorder-result-pane");

		// Caption column stays at its preferred width; the column with the choice boxes grows.
		this.getColumnConstraints().addAll(UIUtils.newColConstraint(Priority.NEVER),
				UIUtils.newColConstraint(Priority.ALWAYS));

		// Common style class for the five choice boxes.
		termination.getStyleClass().add("recorder-box");
		recgState.getStyleClass().add("recorder-box");
		capacity.getStyleClass().add("recorder-box");
		hrResponse.getStyleClass().add("recorder-box");
		bpResponse.getStyleClass().add("recorder-box");

		buildGrid();
	}

	@Override
	public void onResume() {
		// Pushes the model's stored results into the selection models first; bindBidirectional
		// then also copies the model values into the boxes, so the model, not a leftover
		// selection, decides what is shown.
		termination.getSelectionModel().select(dataModel.terminationReasonProperty().get());
		recgState.getSelectionModel().select(dataModel.recgResultProperty().get());
		capacity.getSelectionModel().select(dataModel.functionalCapacityProperty().get());
		hrResponse.getSelectionModel().select(dataModel.hrResponseProperty().get());
		bpResponse.getSelectionModel().select(dataModel.bpResponseProperty().get());

		termination.valueProperty().bindBidirectional(dataModel.terminationReasonProperty());
		recgState.valueProperty().bindBidirectional(dataModel.recgResultProperty());
		capacity.valueProperty().bindBidirectional(dataModel.functionalCapacityProperty());
		hrResponse.valueProperty().bindBidirectional(dataModel.hrResponseProperty());
		bpResponse.valueProperty().bindBidirectional(dataModel.bpResponseProperty());

		// isNotEqualTo is true for any step type other than Recover, including null, so results
		// can only be edited in the recovery phase.
		disableProperty().bind(dataModel.currentStepTypeProperty().isNotEqualTo(EExerciseStepType.Recover));
	}

	@Override
	public void onPause() {
		// Each pair must be unbound with the same two properties it was bound with; a pair left
		// bound would keep syncing with the model while the pane is paused.
		termination.valueProperty().unbindBidirectional(dataModel.terminationReasonProperty());
		recgState.valueProperty().unbindBidirectional(dataModel.recgResultProperty());
		capacity.valueProperty().unbindBidirectional(dataModel.functionalCapacityProperty());
		hrResponse.valueProperty().unbindBidirectional(dataModel.hrResponseProperty());
		bpResponse.valueProperty().unbindBidirectional(dataModel.bpResponseProperty());

		// Releases the disable binding; the pane keeps whatever disabled state it had at that
		// moment.
		disableProperty().unbind();
	}

	private void buildGrid() {
		this.add(terminationLabel, 0, 0);
		this.add(recgStateLabel, 0, 1);
		this.add(capacityLabel, 0, 2);
		this.add(hrResponseLabel, 0, 3);
		this.add(bpResponseLabel, 0, 4);

		this.add(termination, 1, 0);
		this.add(recgState, 1, 1);
		this.add(capacity, 1, 2);
		this.add(hrResponse, 1, 3);
		this.add(bpResponse, 1, 4);
	}

	/**
	 * Collects into an ArrayList because the list is then modified; sorting by translated name
	 * comes first, then Normal is moved to index 0, for example [A, Normal, B] becomes [Normal, A,
	 * B].
	 */
	private static EExerciseRecgResult[] getResults() {
		List<EExerciseRecgResult> values = Arrays.asList(EExerciseRecgResult.values()).stream()
				.sorted(new TranslatedEnumComparator<>()).collect(Collectors.toCollection(ArrayList::new));
		values.remove(EExerciseRecgResult.Normal);
		values.add(0, EExerciseRecgResult.Normal);
		return values.toArray(new EExerciseRecgResult[values.size()]);
	}

	/**
	 * Same ordering as getResults: translated-name order, with Normal moved to the front.
	 */
	private static EFunctionalCapacity[] getCapacities() {
		List<EFunctionalCapacity> values = Arrays.asList(EFunctionalCapacity.values()).stream()
				.sorted(new TranslatedEnumComparator<>()).collect(Collectors.toCollection(ArrayList::new));
		values.remove(EFunctionalCapacity.Normal);
		values.add(0, EFunctionalCapacity.Normal);
		return values.toArray(new EFunctionalCapacity[values.size()]);
	}

	/**
	 * Same ordering, with Appropriate as the first option.
	 */
	private static EExerciseHrResponse[] getHRResponses() {
		List<EExerciseHrResponse> values = Arrays.asList(EExerciseHrResponse.values()).stream()
				.sorted(new TranslatedEnumComparator<>()).collect(Collectors.toCollection(ArrayList::new));
		values.remove(EExerciseHrResponse.Appropriate);
		values.add(0, EExerciseHrResponse.Appropriate);
		return values.toArray(new EExerciseHrResponse[values.size()]);
	}

	/**
	 * Not sorted by translation: the resting-BP entries come first, then the resting-hypertension
	 * ones, each in appropriate, blunted, exaggerated order. Only these six constants are offered.
	 */
	private static EExerciseBpResponse[] getBPResponses() {
		return new EExerciseBpResponse[] { EExerciseBpResponse.NormalRestingBP_AppropriateResponses,
				EExerciseBpResponse.NormalRestingBP_BluntedResponses,
				EExerciseBpResponse.NormalRestingBP_ExaggeratedResponses,
				EExerciseBpResponse.RestingHypertension_AppropriateResponses,
				EExerciseBpResponse.RestingHypertension_BluntedResponses,
				EExerciseBpResponse.RestingHypertension_ExaggeratedResponses };
	}
}
