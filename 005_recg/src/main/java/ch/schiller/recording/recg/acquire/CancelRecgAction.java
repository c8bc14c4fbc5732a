package ch.schiller.recording.recg.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.recording.recg.RecgRecordingService;
import ch.schiller.ui.workflow.ActivityAction;

/**
 * Action to cancel the currently running {@link RecgRecordingService}.
 */
public final class CancelRecgAction extends ActivityAction {

    private static final String KEY = "CancelRhythmAction";

    /**
     * @param restingEcgRecorder service that is to be controlled by action
     */
    public CancelRecgAction(final RecgRecordingService restingEcgRecorder) {
        super(KEY, I18N.translate(CancelRecgAction.class, "restingecgactivity.cancelrecgaction.text"), null);
        // Unlike the acquire action, this class binds no disabled state to the recorder.
        setEventHandler(e -> restingEcgRecorder.cancel());
    }

}
