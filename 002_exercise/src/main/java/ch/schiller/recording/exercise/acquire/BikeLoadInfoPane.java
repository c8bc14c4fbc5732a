/*
 * Builds a three-row grid showing the bike's current load in watts, a target-load value and the
 * pedal speed in RPM, each next to a translated unit label. Decrease and increase buttons that
 * call the exercise controller are placed in row 0 on top of the load value and its unit. The
 * value labels are bound to the data model only between onResume and onPause, while the buttons'
 * disable rules are bound once in the constructor and stay live. The width accessors expose the
 * first row's unit label so another layout can line up with that column.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

class BikeLoadInfoPane extends GridPane implements ILifecycleComponent {
  private static final String CSS_VALUE = "value";
  /**
   * Taken from the controller once; it feeds both the label bindings and the button disable rules.
   */
  private final ExerciseEcgAcquireModel dataModel;
  private Label loadValue;
  private Label targetLoadValue;
  private Label bikespeedValue;
  /**
   * Only row 0's unit label is kept in a field, so the width accessors at the end always refer to
   * that row.
   */
  private Label loadUnit;

  BikeLoadInfoPane(ExerciseEcgDataController exerciseController) {
    dataModel = exerciseController.getDataModel();

    getStyleClass().add("load-info-pane");

    // Rows 0 to 2 hold value and unit columns; the buttons then go into row 0, columns 0 and 1,
    // the same cells as the load value and its unit.
    addLoadInfo(0);
    addTargetLoadInfo(1);
    addBikespeedInfo(2);
    addLoadControls(exerciseController, 0);
  }

  private void addLoadInfo(final int row) {
    loadValue = new Label();
    loadValue.setId("LoadValueLabel");
    loadValue.getStyleClass().add(CSS_VALUE);
    GridPane.setHalignment(loadValue, HPos.RIGHT);
    GridPane.setHgrow(loadValue, Priority.ALWAYS);
    add(loadValue, 0, row);
    loadUnit = new Label(EnumTranslator.translate(EUnit.Watt, "Name"));
    loadUnit.getStyleClass().add("unit");
    add(loadUnit, 1, row);
  }

  private void addTargetLoadInfo(final int row) {
    targetLoadValue = new Label();
    targetLoadValue.getStyleClass().addAll(CSS_VALUE, "target-value");
    GridPane.setHalignment(targetLoadValue, HPos.RIGHT);
    GridPane.setHgrow(targetLoadValue, Priority.ALWAYS);
    add(targetLoadValue, 0, row);
    // A separate local label with the same text, so the loadUnit field used by the width accessors
    // stays the row-0 label.
    final Label loadUnit = new Label(EnumTranslator.translate(EUnit.Watt, "Name"));
    loadUnit.getStyleClass().add("unit");
    add(loadUnit, 1, row);
  }

  private void addBikespeedInfo(final int row) {
    bikespeedValue = new Label();
    bikespeedValue.getStyleClass().addAll(CSS_VALUE, "rpm-value");
    GridPane.setHalignment(bikespeedValue, HPos.RIGHT);
    GridPane.setHgrow(bikespeedValue, Priority.ALWAYS);
    add(bikespeedValue, 0, row);
    final Label bikespeedUnit = new Label(EnumTranslator.translate(EUnit.RPM, "Acronym"));
    bikespeedUnit.getStyleClass().add("unit");
    add(bikespeedUnit, 1, row);
  }

  @Override
  public void onResume() {
    // The integer load is formatted with "%d", so a load of 125 shows as "125" with the watt unit
    // beside it.
    loadValue.textProperty().bind(Bindings.format("%d", dataModel.currentLoadBinding()));
    targetLoadValue.textProperty().bind(dataModel.loadPercentOfTargetLoadStringBinding());
    bikespeedValue.textProperty().bind(dataModel.currentBikespeedStringBinding());
  }

  @Override
  public void onPause() {
    // After unbinding, each label keeps its last text until onResume binds it again.
    loadValue.textProperty().unbind();
    targetLoadValue.textProperty().unbind();
    bikespeedValue.textProperty().unbind();
  }

  private void addLoadControls(final ExerciseEcgDataController exerciseController, final int row) {
    final Button decreaseButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_LEFT));
    decreaseButton.setId("DecreaseLoadButton");
    decreaseButton.getStyleClass().addAll("sidebar-tool", "recorder-button");
    decreaseButton.setOnAction(event -> exerciseController.decreaseLoad());
    // Disabled when the test is not running, when the load is already 0 or below, or in full
    // recovery; e.g. running at load 0 gives a disabled button.
    decreaseButton.disableProperty().bind(exerciseController.runningProperty().not()
        .or(Bindings.lessThanOrEqual(dataModel.currentLoadBinding(), 0)).or(dataModel.fullRecoveryProperty()));
    add(decreaseButton, 0, row);
    final Button increaseButton = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_RIGHT));
    increaseButton.setId("IncreaseLoadButton");
    increaseButton.getStyleClass().addAll("sidebar-tool", "recorder-button");
    increaseButton.setOnAction(event -> exerciseController.increaseLoad());
    increaseButton.disableProperty()
        .bind(Bindings.createBooleanBinding(() -> {
          final int current = dataModel.currentLoadBinding().get();
          final int max = dataModel.maxLoadProperty().get();
          final boolean fullRecovery = dataModel.fullRecoveryProperty().get();
          final boolean running = exerciseController.runningProperty().get();
          if (running && !fullRecovery) {
            return current >= max;
          } else {
            return Boolean.TRUE;
          }
        }, exerciseController.runningProperty(), dataModel.currentLoadBinding(), dataModel.maxLoadProperty(),
            dataModel.fullRecoveryProperty()));
    GridPane.setHalignment(increaseButton, HPos.RIGHT);
    add(increaseButton, 1, row);
  }

  /**
   * Width of the row-0 unit label only, not of the target or RPM unit labels.
   */
  public ReadOnlyDoubleProperty rightColWidthProperty() {
    return loadUnit.widthProperty();
  }

  public DoubleProperty rightColMinWidthProperty() {
    return loadUnit.minWidthProperty();
  }

}
