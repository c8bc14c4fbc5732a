/*
 * A JavaFX editor for one exercise protocol: a bike or treadmill header above a scrollable column
 * with one step pane per protocol step. setProtocol drives everything, since it records the
 * protocol, decides whether it is editable, picks the header and rebuilds the panes. Inserting or
 * removing a row changes the protocol's step list, the stepPanes list and the container's children
 * at the same index, and then refreshes the total work duration, the per-type counters and the
 * step numbers. The generation dialogs replace all steps and call setProtocol again.
 * exerciseProtocolSetting has to be set before a non-null protocol is passed in, because it is
 * read to decide editability.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.FTDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public final class ExerciseProtocolEditor extends VBox {
    /**
     * Read in protocolChanged: a protocol counts as custom, and so editable, only if its key is
     * found in this setting.
     */
    private final ObjectProperty<CustomExerciseProtocolSetting> exerciseProtocolSetting = new SimpleObjectProperty<>();
    
    private final ObjectProperty<CustomExerciseProtocol> protocol = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> workphaseDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<ESpeed> speedUnit = new SimpleObjectProperty<>();
    private final BooleanProperty customProtocol = new SimpleBooleanProperty();
    /**
     * Shared with every step pane and recomputed by updateStepTypeCounters; true once two or more
     * Work steps exist, for example Work, Recover, Work.
     */
    private final BooleanProperty multipleWorkStepsPresent = new SimpleBooleanProperty();
    private final BooleanProperty multipleRecoveryStepsPresent = new SimpleBooleanProperty();
    private final BooleanProperty hasRamp = new SimpleBooleanProperty();
    /**
     * A single listener instance is reused so that it can be detached from panes that are rebuilt
     * or removed; it reads the duration from the protocol rather than from the pane that fired.
     */
    private final ChangeListener<Duration> stepDurationListener = (obs, oldV, newV) -> {
        updateTotalWorkDuration();
    };
    
    private final Duration maxExerciseDuration;
    private final BikeProtocolHeader bikeHeader;
    private final TreadmillProtocolHeader treadmillHeader;
    private final ScrollPane stepScroller;
    private final VBox stepContainer;
    /**
     * Kept parallel to the protocol's step list and to stepContainer's children, so index i in
     * each refers to the same step.
     */
    private final List<ProtocolStepPane> stepPanes = new ArrayList<>();

    public ExerciseProtocolEditor(Duration maxExerciseDuration) {
        this.maxExerciseDuration = maxExerciseDuration;            
        getStyleClass().add("protocol-editor");
        setFillWidth(true);
        // Both headers share the protocol and hasRamp properties, and their generate action opens
        // the matching generation dialog.
        bikeHeader = new BikeProtocolHeader(event -> showGenerateBikeProtocolDialog(), protocol, hasRamp);
        treadmillHeader = new TreadmillProtocolHeader(event -> showGenerateTreadmillProtocolDialog(), protocol, hasRamp);
        stepContainer = new VBox();
        stepContainer.getStyleClass().add("step-container");
        treadmillHeader.speedUnitProperty().bind(speedUnit);
        stepScroller = new ScrollPane(stepContainer);
        stepScroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        stepScroller.setFitToWidth(true);
    }
    
    /**
     * protocolChanged is called directly rather than through a property listener, so passing the
     * same protocol again still rebuilds the view; generateProtocolSteps relies on this.
     */
    public void setProtocol(CustomExerciseProtocol protocol) {
        this.protocol.set(protocol);
        protocolChanged(protocol);
    }
    
    public BooleanProperty hasRampProperty() {
        return hasRamp;
    }

    public CustomExerciseProtocol getProtocol() {
        return protocol.get();
    }

    public ObjectProperty<Duration> workphaseDurationProperty() {
        return workphaseDuration;
    }

    public BooleanProperty customProtocolProperty() {
        return customProtocol;
    }

    public ObjectProperty<ESpeed> speedUnitProperty() {
        return speedUnit;
    }

    public ObjectProperty<CustomExerciseProtocolSetting> exerciseProtocolSettingProperty() {
        return exerciseProtocolSetting;
    }
    
    private void protocolChanged(CustomExerciseProtocol newProtocol) {    
        // A null protocol gives false here; otherwise the key lookup in exerciseProtocolSetting
        // decides.
        boolean isCustomProtocol = newProtocol == null ? false : exerciseProtocolSetting.get().getProtocolByKey(newProtocol.getKey()).isPresent();
        customProtocol.set(isCustomProtocol);
        // Clearing first leaves exactly one header followed by the scroller after each call.
        getChildren().clear();
        switch (protocol.get().getType()) {
            case Bicycle:
                getChildren().add(bikeHeader);
                break;
            case Treadmill:
                getChildren().add(treadmillHeader);
                break;
            default:
                // Only Bicycle and Treadmill are accepted; for any other type the children have
                // already been cleared when this is thrown.
                throw new UnsupportedOperationException("Exercise type not supported");
        }
        getChildren().add(stepScroller);
        rebuildStepScroller();
    }
    
    private void rebuildStepScroller() {
        // Detaching from the old panes keeps discarded panes from triggering duration updates.
        for(ProtocolStepPane stepPane : stepPanes) {
            stepPane.durationProperty().removeListener(stepDurationListener);
        }
        stepPanes.clear();
        for(int rowIdx = 0; rowIdx < protocol.get().getStepList().size(); rowIdx++) {
            CustomExerciseProtocolStep protocolStep = protocol.get().getStepList().get(rowIdx);
           
            // Create and configure a new ProtocolStepPane for the current row of the settings list
            ProtocolStepPane stepPane = new ProtocolStepPane(protocol.get().getType(), 
                                                             protocol.get().isLoadWeight(), 
                                                             protocolStep,
                                                             multipleWorkStepsPresent,
                                                             multipleRecoveryStepsPresent);
            stepPane.speedUnitProperty().bind(speedUnit);
            // The index is looked up at click time, because earlier inserts or removals shift
            // positions; a pane built at index 2 sits at 3 after a row is inserted at 0.
            stepPane.setAddStepAction(event -> insertRow(stepPanes.indexOf(stepPane) + 1, stepPane));
            stepPane.setDeleteStepAction(event -> removeRow(stepPanes.indexOf(stepPane)));
            // Panes of a protocol not found in the custom settings are disabled, so its steps
            // cannot be edited.
            stepPane.setDisable(!customProtocol.get());            
            stepPane.durationProperty().addListener(stepDurationListener);
            stepPanes.add(stepPane);
        }
        stepContainer.getChildren().clear();
        stepContainer.getChildren().addAll(stepPanes);
        // The duration, counters and step numbers are recomputed only after all panes are in
        // place, so each sees the complete list.
        updateTotalWorkDuration();
        updateStepTypeCounters();
        updateStepNumbers();
    }
    
    /**
     * The new step is a copy of the clicked pane's step and goes at rowIdx, which the add action
     * sets to the clicked pane's index plus one, so it lands directly below it.
     */
    private void insertRow(int rowIdx, ProtocolStepPane psp) {
        // Create a duplicate of the ProtocolStep that the selected ProtocolStepPane is based on
        final CustomExerciseProtocolStep newStep = new CustomExerciseProtocolStep(psp.getProtocolStep());
        
        // Create and configure a new ProtocolStepPane for the previously created ProtocolStep
        ProtocolStepPane stepPane = new ProtocolStepPane(protocol.get().getType(), 
                                                         protocol.get().isLoadWeight(), 
                                                         newStep, 
                                                         multipleWorkStepsPresent,
                                                         multipleRecoveryStepsPresent);
        stepPane.speedUnitProperty().bind(speedUnit);
        stepPane.setAddStepAction(event -> insertRow(stepPanes.indexOf(stepPane) + 1, stepPane));
        stepPane.setDeleteStepAction(event -> removeRow(stepPanes.indexOf(stepPane)));                        
        stepPane.durationProperty().addListener(stepDurationListener);
        // Insert both in lists and in the scroller
        protocol.get().getStepList().add(rowIdx, newStep);
        stepPanes.add(rowIdx, stepPane);
        stepContainer.getChildren().add(rowIdx, stepPane);
        updateTotalWorkDuration();
        updateStepTypeCounters();
        updateStepNumbers();
    }
    
    private void removeRow(int rowIdx) {
        // The model, the pane list and the container lose the same index, and the listener is
        // detached from the removed pane.
        protocol.get().getStepList().remove(rowIdx);
        ProtocolStepPane paneToRemove = stepPanes.remove(rowIdx);
        paneToRemove.durationProperty().removeListener(stepDurationListener);
        stepContainer.getChildren().remove(paneToRemove);
        updateTotalWorkDuration();
        updateStepTypeCounters();
        updateStepNumbers();
    }
    
    /**
     * Work and Recover steps are numbered separately, each from 1, so Work, Recover, Work, Recover
     * gives 1, 1, 2, 2; panes of any other type are not renumbered.
     */
    private void updateStepNumbers() {
        int stepCounterWork = 1;
        int stepCounterRecovery = 1;
        for (ProtocolStepPane stepPane : stepPanes) {
            if(stepPane.getProtocolStep().getStepType() == EExerciseStepType.Work) {
                stepPane.setStepNumber(stepCounterWork);
                stepCounterWork++;
            } else if (stepPane.getProtocolStep().getStepType() == EExerciseStepType.Recover) {
                stepPane.setStepNumber(stepCounterRecovery);
                stepCounterRecovery++;
            }
        }
    }
    
    /**
     * The total comes from the protocol's own getExerciseDuration, and is zero when no protocol is
     * set.
     */
    private void updateTotalWorkDuration() {
        Duration duration = Duration.ZERO;
        if(protocol.get() != null) {
            duration = protocol.get().getExerciseDuration();
        }
        workphaseDuration.set(duration);
    }
    
    /**
     * Each flag is true only when more than one step of its type exists, so a single Work step
     * leaves multipleWorkStepsPresent false.
     */
    private void updateStepTypeCounters() {
        multipleWorkStepsPresent.set(protocol.get().getStepList().stream().
                                        filter(p -> p.getStepType() == EExerciseStepType.Work).count() > 1);
        
        multipleRecoveryStepsPresent.set(protocol.get().getStepList().stream().
                                        filter(p -> p.getStepType() == EExerciseStepType.Recover).count() > 1);
    }
    
    
    // --- Bike protocol generation --------------------------------------------
    /**
     * Shows the bike protocol generation dialog.
     */
    private void showGenerateBikeProtocolDialog() {
        // The pane receives the maximum exercise duration, the protocol's load-weight flag and the
        // current ramp choice.
        showGenerateProtocolDialog(new BikeProtocolGenerationPane(maxExerciseDuration, protocol.get().isLoadWeight(), hasRamp.get()));
    }
    
    // --- Treadmill protocol generation ---------------------------------------
    /**
     * Shows the treadmill protocol generation dialog.
     */
    private void showGenerateTreadmillProtocolDialog() {
        showGenerateProtocolDialog(new TreadmillProtocolGenerationPane(maxExerciseDuration, hasRamp.get(), speedUnit.get()));
    }
    
    private void showGenerateProtocolDialog(AbstractProtocolGenerationPane generatePane) {
        // Show the generation dialog
        Label icon = hasRamp.get() ? SchillerIconViewFactory.createGlyph(ESchillerIcon.STEPPROTOCOL_RAMP) : SchillerIconViewFactory.createGlyph(ESchillerIcon.STEPPROTOCOL_STEP);
        FTDialog generateDialog = new FTDialog(I18N.translate(ExerciseProtocolEditor.class, "ExerciseProtocolEditor.ReplaceAllSteps"), 
                                               icon, 
                                               "BikeProtocolGenerateDialog");
        generateDialog.getDialogPane().setContent(generatePane);
        // Bind the disabled state of the generate button to the pane's generateReady value
        ButtonType generate = new ButtonType(I18N.translate(ExerciseProtocolEditor.class, "ExerciseProtocolEditor.Generate"), ButtonBar.ButtonData.OK_DONE);
        Node generateButton = generateDialog.addButton(generate, "Generate");
        // The generate button is disabled whenever the pane's generateReady value is true.
        generateButton.disableProperty().bind(generatePane.generateReady());
        // Configure cancel button
        ButtonType cancel = new ButtonType(I18N.translate(ExerciseProtocolEditor.class, "ExerciseProtocolEditor.Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        generateDialog.addButton(cancel, "Cancel");
        
        Optional<ButtonType> pressedButton = generateDialog.showDialogAndWait();
        // Only the generate button replaces the steps; cancelling or closing the dialog leaves the
        // protocol unchanged.
        if (pressedButton.filter(b -> b == generate).isPresent()) {
            // Replace the protocol steps with the generated ones
            generateProtocolSteps(generatePane.getStepList());
        }
    }

    /**
     * The steps are replaced in place on the same protocol object, and setProtocol then rebuilds
     * the header, the panes and the custom flag from the new list.
     */
    private void generateProtocolSteps(List<CustomExerciseProtocolStep> steps) {
        CustomExerciseProtocol cep = protocol.get();
        cep.getStepList().clear();
        cep.getStepList().addAll(steps);
        setProtocol(cep);
    }
}
