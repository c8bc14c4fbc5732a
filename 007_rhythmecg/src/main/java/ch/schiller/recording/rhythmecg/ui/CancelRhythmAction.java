/*
 * Workflow action registered under the fixed key "CancelRhythmAction" with a translated label and
 * a null third argument. Triggering it calls cancelRecording on the RhythmEcgDataController passed
 * to the constructor.
 */
package ch.schiller.recording.rhythmecg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.recording.rhythmecg.RhythmEcgDataController;
import ch.schiller.ui.workflow.ActivityAction;

public final class CancelRhythmAction extends ActivityAction {

    private static final String KEY = "CancelRhythmAction";

    public CancelRhythmAction(final RhythmEcgDataController rhythmController) {
        super(KEY,
                I18N.translate(CancelRhythmAction.class, "restingecgactivity.cancelRhythmAction.text"),
                null);
        setEventHandler(e -> rhythmController.cancelRecording());
    }
    
}
