/*
 * Lays out an exercise summary as a grid, with a title row spanning every column and three label
 * and value column pairs below it. Most value labels are bound to string expressions of an
 * ExerciseSummaryModel, so they update on their own when the model's inputs change. The ST maximum
 * cell is an AutomaticSTMaxLabel that shares the model's event list and gets its step map,
 * reference and J-point straight from the pane's accessors. The three PWC rows are shown only
 * while exerciseType is Bicycle.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.ui.UIUtils;

import java.util.SortedMap;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.util.Pair;

/** SummaryInfo JavaFX Component */
public final class SummaryInfoPane extends GridPane {
	private final ObjectProperty<EExerciseType> exerciseType;

	private final ExerciseSummaryModel summaryModel;

	/**
	 * Unlike the other value cells, this label computes its own text from the event list, step
	 * map, ST-max reference and J-point it is given.
	 */
	private final AutomaticSTMaxLabel stMaxLabel;

	/**
	 * Creates new {@link SummaryInfoPane}.
	 */
	public SummaryInfoPane() {
		exerciseType = new SimpleObjectProperty<>(EExerciseType.Undefined);

		summaryModel = new ExerciseSummaryModel();
		stMaxLabel = new AutomaticSTMaxLabel();

		getStyleClass().add("summary-info-pane");

		{ // header
			final Label titleLabel = new Label(
					I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.Title"));
			titleLabel.getStyleClass().add("title");
			// Integer.MAX_VALUE is GridPane's REMAINING span, so the title stretches across all
			// six columns.
			GridPane.setColumnSpan(titleLabel, Integer.MAX_VALUE);
			this.add(titleLabel, 0, 0);
		}

		// Label columns 0, 2 and 4 keep their preferred width, and only the value columns 1, 3 and
		// 5 take extra horizontal space.
		getColumnConstraints().addAll(
				UIUtils.newColConstraint(Priority.NEVER),// 0 -Label
				UIUtils.newColConstraint(Priority.ALWAYS), // 1 -Value
				UIUtils.newColConstraint(Priority.NEVER), // 2- Label
				UIUtils.newColConstraint(Priority.ALWAYS), // 3- Value
				UIUtils.newColConstraint(Priority.NEVER), // 4- Label
				UIUtils.newColConstraint(Priority.ALWAYS)); // 5- Value

		{
			int col = 0;
			int row = 1;
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.Protocol.Text")), col, row++);
			this.add(createNameLabel(
					I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.Prephase.Text")), col, row++);
			this.add(createNameLabel(EnumTranslator.translate(EExerciseStepType.WarmUp)), col,
					row++);
			this.add(createNameLabel(EnumTranslator.translate(EExerciseStepType.Work)), col,
					row++);
			this.add(createNameLabel(EnumTranslator.translate(EExerciseStepType.Recover)), col,
					row++);
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.Total.Text")), col, row++);
		}

		{
			int col = 1;
			int row = 1;

			// Each value cell sits in the same row as its name in column 0, which holds only
			// because both blocks start at row 1 and add rows in the same order.
			this.add(createValueLabel(summaryModel.protocolProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.prephaseProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.warmupProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.exerciseProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.recoveryProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.totalProperty()), col, row++);
		}

		{ // Info for exercise type
			int col = 2;
			int row = 1;

			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.MaxLoad.Text")), col, row++);
			this.add(createNameLabel(
					I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.MaxMets.Text")), col, row++);

			// Skips row 3, so the PWC rows sit at rows 4 to 6 with a blank row between them and
			// the max MET row; the value column below repeats the same skip to stay aligned.
			++row;

			// Hidden nodes stay managed by the GridPane, so these rows keep their space and the
			// grid does not shift when the exercise type changes.
			addBicycleChild(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.PWC130.Text")), col, row++);
			addBicycleChild(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.PWC150.Text")), col, row++);
			addBicycleChild(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.PWC170.Text")), col, row++);

			col++;
			row = 1;
			final Label maxLoad = createValueLabel(summaryModel
					.maxLoadProperty());
			this.add(maxLoad, col, row++);
			final Label maxMets = createValueLabel(summaryModel
					.maxMETsProperty());
			this.add(maxMets, col, row++);

			++row;
			addBicycleChild(createValueLabel(summaryModel.pwc130Property()),
					col, row++);
			addBicycleChild(createValueLabel(summaryModel.pwc150Property()),
					col, row++);
			addBicycleChild(createValueLabel(summaryModel.pwc170Property()),
					col, row++);
		}

		{
			int col = 4;
			int row = 1;
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.MaxHR.Text")), col, row++);
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.MaxBP.Text")), col, row++);
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.MinBPxHR.Text")), col, row++);
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.MaxBPxHR.Text")), col, row++);
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.DPFactor.Text")), col, row++);
			this.add(
					createNameLabel(I18N.translate(SummaryInfoPane.class,
							"SummaryInfoPane.STMax.Text")), col, row++);
		}

		{
			int col = 5;
			int row = 1;
			this.add(createValueLabel(summaryModel.maxHRProperty()), col, row++);
			this.add(createValueLabel(summaryModel.maxBPProperty()), col, row++);
			this.add(createValueLabel(summaryModel.minBPxHRProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.maxBPxHRProperty()), col,
					row++);
			this.add(createValueLabel(summaryModel.dpFactorProperty()), col,
					row++);
			// This cell is added directly rather than through createValueLabel, so it gets the
			// value style class here by hand.
			this.add(stMaxLabel, col, row++);
			stMaxLabel.getStyleClass().add("value");

			// Because eventListProperty() returns the model's property, one event list set by the
			// caller feeds both the summary values and the ST maximum.
			stMaxLabel.eventListProperty().bind(summaryModel.eventListProperty());
		}
	}

	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
		return summaryModel.measurementsProperty();
	}

	public ObjectProperty<IEventList> eventListProperty() {
		return summaryModel.eventListProperty();
	}

	/**
	 * The step map, ST-max reference and J-point go only to the ST maximum label; the summary
	 * model never receives them.
	 */
	public ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty() {
		return stMaxLabel.stepMapProperty();
	}

	public ObjectProperty<EHRxBPUnit> hrXBpUnitProperty() {
		return summaryModel.hrXBpUnitProperty();
	}

	public ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReferenceProperty() {
		return stMaxLabel.stMaxReferenceProperty();
	}

	public ObjectProperty<EJPoint> jPointProperty() {
		return stMaxLabel.jPointProperty();
	}

	/** @return {@link #exerciseType} */
	public ObjectProperty<EExerciseType> exerciseTypeProperty() {
		return exerciseType;
	}


	private Label createNameLabel(final String name) {
		final Label label = new Label(name);
		label.getStyleClass().add("name");
		return label;
	}

	/**
	 * The label's text stays bound for the pane's lifetime, so it cannot be set directly without
	 * unbinding first.
	 */
	private Label createValueLabel(final StringExpression expression) {
		final Label label = new Label();
		label.getStyleClass().add("value");
		label.textProperty().bind(expression);
		return label;
	}

	/**
	 * Binds the node's visibility to whether exerciseType equals Bicycle before adding it at the
	 * given cell.
	 */
	private void addBicycleChild(final Node child, final int col, final int row) {
		child.visibleProperty().bind(
				exerciseType.isEqualTo(EExerciseType.Bicycle));
		this.add(child, col, row);
	}
}
