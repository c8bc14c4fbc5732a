package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.ui.EStepTimeType;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

public final class ProtocolInfoPane extends GridPane implements ILifecycleComponent {

    /**
     * Item list of the combo box, replaced with the current type's protocols on each resume.
     */
    private final ObservableList<IExerciseProtocol> protocols = FXCollections.observableArrayList();

    private final ExerciseEcgDataController exerciseController;
    private final ExerciseEcgAcquireModel dataModel;
    private final ObjectProperty<EStepTimeType> stepTimeType = new SimpleObjectProperty<>();

    /**
     * Filled by the setters below; the selector only sees their content when onResume copies it
     * in.
     */
    private final List<IExerciseProtocol> bikeProtocols = new ArrayList<>();
    private final List<IExerciseProtocol> treadmillProtocols = new ArrayList<>();
    private final ComboBox<IExerciseProtocol> protocolBox = new ComboBox<>(protocols);

    private Label line1Name;
    private Label line1Time;
    private Label line2Name;
    private Label line2Time;

    private ProgressBar line1ProgressBar;
    private ProgressBar line2ProgressBar;

    public ProtocolInfoPane(ExerciseEcgDataController exerciseController, boolean showProtocolDropdown) {
        this.exerciseController = exerciseController;
        this.dataModel = exerciseController.getDataModel();

        getStyleClass().add("protocol-info-pane");

        // Rows 1 and 2 stay empty when the dropdown is hidden, so the rows below keep fixed
        // indices.
        if (showProtocolDropdown) {
            addTestInfo(1);
            addSpacer(2);
        }
        addLine1Info(3);
        addSpacer(4);

        // progress bar shares its row with the spacer above it
        addStepTypeProgressBar(4);

        addLine2Info(5);
        addSpacer(6);

        addStepProgressBar(6);
    }

    private void addTestInfo(int row) {
        protocolBox.setId("ProtocolBox");

        // Only toString is used for display; fromString throws, so the box must not be made
        // editable.
        protocolBox.setConverter(new StringConverter<IExerciseProtocol>() {
            @Override
            public String toString(IExerciseProtocol protocol) {
                return protocol.getProtocolName();
            }

            @Override
            public IExerciseProtocol fromString(String string) {
                throw new UnsupportedOperationException();
            }
        });

        // Clears the text for empty cells, because reused list cells would otherwise keep a stale
        // protocol name.
        protocolBox.setCellFactory(list -> new ListCell<IExerciseProtocol>() {
            @Override
            protected void updateItem(IExerciseProtocol item, boolean empty) {
                super.updateItem(item, empty);
                setText(item == null || empty ? null : item.getProtocolName());
            }
        });

        // The button cell ignores the selected item and always shows the model's protocol name;
        // the binding builds a new cell whenever that name changes, which refreshes the text.
        protocolBox.buttonCellProperty().bind(
                Bindings.createObjectBinding(() -> new ListCell<IExerciseProtocol>() {
                    @Override
                    protected void updateItem(IExerciseProtocol item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(dataModel.protocolNameStringBinding().get());
                    }
                }, dataModel.protocolNameStringBinding()));

        protocolBox.getStyleClass().addAll("recorder-box", "value", "protocol-value");
        GridPane.setHalignment(protocolBox, HPos.CENTER);
        GridPane.setColumnSpan(protocolBox, 2);
        GridPane.setHgrow(protocolBox, Priority.ALWAYS);

        add(protocolBox, 0, row);
    }

    private void addLine1Info(int row) {
        line1Name = new Label();
        line1Name.setId("Line1NameLabel");

        line1Name.getStyleClass().addAll("value", "steptypename-value");
        GridPane.setHalignment(line1Name, HPos.RIGHT);
        GridPane.setHgrow(line1Name, Priority.ALWAYS);

        add(line1Name, 0, row);

        line1Time = new Label();
        line1Time.setId("Line1TimeLabel");
        line1Time.getStyleClass().addAll("time", "steptypetime-value");

        add(line1Time, 1, row);
    }

    private void addStepTypeProgressBar(int row) {
        line1ProgressBar = new ProgressBar();
        line1ProgressBar.setId("Line1ProgressBar");

        // Visible only while progress is zero or more, so the -1 returned by the progress bindings
        // hides the bar; binding managed as well frees its grid space.
        line1ProgressBar.visibleProperty().bind(line1ProgressBar.progressProperty().greaterThanOrEqualTo(0));
        line1ProgressBar.managedProperty().bind(line1ProgressBar.visibleProperty());

        GridPane.setColumnSpan(line1ProgressBar, 2);
        GridPane.setHgrow(line1ProgressBar, Priority.ALWAYS);

        add(line1ProgressBar, 0, row);
    }

    private void addLine2Info(int row) {
        line2Name = new Label();
        line2Name.setId("Line2NameLabel");

        line2Name.getStyleClass().addAll("value", "stepname-value");
        GridPane.setHalignment(line2Name, HPos.RIGHT);
        GridPane.setHgrow(line2Name, Priority.ALWAYS);

        add(line2Name, 0, row);

        line2Time = new Label();
        line2Time.setId("Line2TimeLabel");
        line2Time.getStyleClass().addAll("time", "steptime-value");

        line2Time.visibleProperty().bind(line2Name.textProperty().isNotEmpty());

        add(line2Time, 1, row);
    }

    private void addStepProgressBar(int row) {
        line2ProgressBar = new ProgressBar();
        line2ProgressBar.setId("Line2ProgressBar");

        line2ProgressBar.visibleProperty().bind(line2ProgressBar.progressProperty().greaterThanOrEqualTo(0));
        line2ProgressBar.managedProperty().bind(line2ProgressBar.visibleProperty());

        GridPane.setColumnSpan(line2ProgressBar, 2);
        GridPane.setHgrow(line2ProgressBar, Priority.ALWAYS);

        add(line2ProgressBar, 0, row);
    }

    private void addSpacer(int row) {
        Pane spacer = new Pane();
        spacer.getStyleClass().add("spacer");
        add(spacer, 0, row);
    }

    @Override
    public void onResume() {
        // Copies the current type's list into the combo box list, so later setter calls show only
        // after the next resume.
        protocols.setAll(getProtocols());

        // The link is bidirectional: picking an entry sets the controller's protocol, and a
        // protocol set elsewhere shows up in the box. The box is disabled while the exercise runs.
        protocolBox.valueProperty().bindBidirectional(exerciseController.protocolProperty());
        protocolBox.disableProperty().bind(exerciseController.runningProperty());

        line1Name.textProperty().bind(Bindings.
                when(dataModel.exercisePhaseProperty().isEqualTo(EExercisePhase.RECOVERY))
                .then(EnumTranslator.translate(EExerciseStepType.Work)) //in recovery phase we need to display the work
                .otherwise(dataModel.stepTypeNameStringBinding())); //else display step type

        line1Time.textProperty().bind(Bindings.
                when(dataModel.exercisePhaseProperty().isEqualTo(EExercisePhase.RECOVERY))
                .then(dataModel.workPhaseDurationStringBinding()) //in recovery phase we need to display the work
                .otherwise(dataModel.phaseDurationStringBinding())); //else display step type duration

        line2Name.textProperty().bind(Bindings.
                when(dataModel.exercisePhaseProperty().isEqualTo(EExercisePhase.RECOVERY))
                .then(dataModel.stepTypeNameStringBinding()) //in recovery phase we need to display the step type
                .otherwise(dataModel.stepIndexNameStringBinding())); //else display step index

        line2Time.textProperty().bind(Bindings.
                when(dataModel.exercisePhaseProperty().isEqualTo(EExercisePhase.RECOVERY))
                .then(dataModel.phaseDurationStringBinding()) //in recovery phase we need to display the recovery duration
                .otherwise(Bindings.when(stepTimeType.isEqualTo(EStepTimeType.Remaining))
                        .then(dataModel.remainingStepDurationStringBinding())//else remaining step time
                        .otherwise(dataModel.stepDurationStringBinding()))); //or elapsed step time

        line1ProgressBar.progressProperty().bind(createLine1ProgressBinding());
        line2ProgressBar.progressProperty().bind(createLine2ProgressBinding());
    }

    @Override
    public void onPause() {
        // Removes every binding made in onResume, so the model stops updating this pane while it
        // is paused; the displayed values stay as they were.
        protocolBox.valueProperty().unbindBidirectional(exerciseController.protocolProperty());
        protocolBox.disableProperty().unbind();
        line1Name.textProperty().unbind();
        line1Time.textProperty().unbind();
        line2Name.textProperty().unbind();
        line2Time.textProperty().unbind();
        line1ProgressBar.progressProperty().unbind();
        line2ProgressBar.progressProperty().unbind();
    }

    private DoubleBinding createLine1ProgressBinding() {
        return Bindings.createDoubleBinding(() -> {
            ExerciseProtocolStep step = dataModel.currentStepProperty().get();
            double phaseDuration = dataModel.phaseDurationProperty().get().toMillis();
            double plannedPhaseDuration = dataModel.plannedPhaseDurationProperty().get().toMillis();

            if (step != null && step.getPhase() == EExercisePhase.WORK) {
                return calcStepTypeTimeProgress(phaseDuration, plannedPhaseDuration);
            } else {
                return -1d;
            }
        }, dataModel.currentStepProperty(), dataModel.phaseDurationProperty(), dataModel.plannedPhaseDurationProperty());
    }

    private DoubleBinding createLine2ProgressBinding() {
        return Bindings.createDoubleBinding(() -> {
            ExerciseProtocolStep step = dataModel.currentStepProperty().get();

            double stepDuration = dataModel.stepDurationProperty().get().toMillis();
            double plannedStepDuration = dataModel.plannedStepDurationProperty().get().toMillis();
            double phaseDuration = dataModel.phaseDurationProperty().get().toMillis();
            double plannedPhaseDuration = dataModel.plannedPhaseDurationProperty().get().toMillis();

            if (step == null) {
                return -1d;
            }

            switch (step.getPhase()) {
                case WORK:
                    return calcStepTimeProgress(stepDuration, plannedStepDuration);
                case RECOVERY:
                    return calcStepTypeTimeProgress(phaseDuration, plannedPhaseDuration);
                default:
                    return -1d;
            }
        }, dataModel.currentStepProperty(), dataModel.phaseDurationProperty(), dataModel.plannedPhaseDurationProperty(),
                dataModel.stepDurationProperty(), dataModel.plannedStepDurationProperty());
    }

    /**
     * Plain ratio of elapsed to planned time in milliseconds; it is not clamped, so time past the
     * plan gives values above 1.
     */
    private double calcStepTypeTimeProgress(double phaseDuration, double plannedPhaseDuration) {
        return phaseDuration / plannedPhaseDuration;
    }

    private double calcStepTimeProgress(double stepDuration, double plannedStepDuration) {
        return stepDuration / plannedStepDuration;
    }

    /**
     * Returns the internal list itself rather than a copy; any other exercise type yields an empty
     * selector instead of an exception.
     */
    private List<IExerciseProtocol> getProtocols() {
        switch (dataModel.exerciseTypeProperty().get()) {
            case Bicycle: {
                return bikeProtocols;
            }
            case Treadmill: {
                return treadmillProtocols;
            }
            default: {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Copies the entries into the internal list, so later changes to the caller's list have no
     * effect here.
     */
    public void setBikeProtocols(List<IExerciseProtocol> bikeProtocols) {
        this.bikeProtocols.clear();
        this.bikeProtocols.addAll(bikeProtocols);
    }

    public void setTreadmillProtocols(List<IExerciseProtocol> treadmillProtocols) {
        this.treadmillProtocols.clear();
        this.treadmillProtocols.addAll(treadmillProtocols);
    }

    public ReadOnlyDoubleProperty rightColWidthProperty() {
        return line1Time.widthProperty();
    }

    public DoubleProperty rightColMinWidthProperty() {
        return line1Time.minWidthProperty();
    }

    public ObjectProperty<EStepTimeType> stepTimeTypeProperty() {
        return stepTimeType;
    }

}
