/*
 * Adds a lactate event to the acquire model each time the action fires, then blocks further firing
 * for one second. One busy flag drives both the guard in the handler and the icon: the icon shows
 * a progress indicator instead of the blood-drop glyph while the flag is set. A one-shot timeline
 * clears the flag when the second is over. Pausing the lifecycle clears the flag and stops the
 * timeline at once.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.event.LactateEvent;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.util.Duration;

public final class LactateEventAction extends ActivityAction implements ILifecycleComponent {

    private static final Duration DELAY = Duration.seconds(1);
    private static final String KEY = "LactateEventAction";

    private final BooleanProperty busy = new SimpleBooleanProperty();
    /**
     * Set only while the one-second delay runs, so onPause can stop it; null when idle.
     */
    private Timeline delayTimer = null;

    public LactateEventAction(ExerciseEcgAcquireModel dataModel, Supplier<Integer> eventTimeSupplier) {
        super(KEY, I18N.translate(LactateEventAction.class, KEY + ".Text"), null);

        Label iconLabel = new Label();
        iconLabel.getStyleClass().add("icon-label");
        // The binding swaps the label's graphic between the two nodes, which are each created once
        // here, whenever busy changes.
        iconLabel.graphicProperty().bind(
                Bindings.when(busy)
                        .then((javafx.scene.Node) new ProgressIndicator())
                        .otherwise(SchillerIconViewFactory.createGlyph(ESchillerIcon.BLOOD_DROP)));
        setGraphic(iconLabel);
        getStyleClass().add("lactate-event-action");

        setEventHandler((event) -> {
            // Ignores clicks during the delay, so a rapid double tap adds only one event.
            if (busy.get()) {
                return;
            }

            //disable button during delay time
            busy.set(true);

            // The event time is taken from the supplier at the moment of the click, not when the
            // timer ends.
            dataModel.addEvent(new LactateEvent(eventTimeSupplier.get(), (short) -1, null));

            delayTimer = new Timeline(new KeyFrame(DELAY));
            delayTimer.setOnFinished((f) -> {
                busy.set(false);
                delayTimer = null;
            });
            delayTimer.playFromStart();
        });
    }

    @Override
    public void onPause() {
        // Clears busy here because a stopped Timeline does not run its onFinished handler, so the
        // icon would otherwise stay in the busy state.
        busy.set(false);

        if (delayTimer != null) {
            delayTimer.stop();
            delayTimer = null;
        }
    }
}
