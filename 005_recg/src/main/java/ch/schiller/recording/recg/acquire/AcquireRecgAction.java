package ch.schiller.recording.recg.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.recording.recg.RecgRecordingService;
import ch.schiller.ui.workflow.ActivityAction;

/**
 * Action to start a new recording/measurement. This should be available whenever there is no ongoing recording.
 */
public final class AcquireRecgAction extends ActivityAction {

    private static final String KEY = "AcquireRecgAction";

    /**
     * @param restingEcgRecorder that is to be controlled by action
     */
    public AcquireRecgAction(final RecgRecordingService restingEcgRecorder) {
        super(KEY, I18N.translate(AcquireRecgAction.class, "restingecgactivity.acquirerecgaction.text"), null);

        // The action is disabled for as long as the recorder runs and becomes available again when
        // it stops.
        disabledProperty().bind(restingEcgRecorder.runningProperty());
        getStyleClass().add("acquire-recg-action");

        // Restart begins a fresh recording, whether or not one ran before.
        setEventHandler(e -> restingEcgRecorder.restart());
    }

}
