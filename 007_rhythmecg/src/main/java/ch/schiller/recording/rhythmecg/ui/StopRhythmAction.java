/*
 * Workflow action registered under the fixed key "StopRhythmAction" with a translated label and a
 * null third argument. Triggering it calls stopRecording on the RhythmEcgDataController passed to
 * the constructor.
 */
package ch.schiller.recording.rhythmecg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.recording.rhythmecg.RhythmEcgDataController;
import ch.schiller.ui.workflow.ActivityAction;

public final class StopRhythmAction extends ActivityAction {
    
    private static final String KEY = "StopRhythmAction";

    public StopRhythmAction(final RhythmEcgDataController rhythmController) {
        super(KEY,
                I18N.translate(StopRhythmAction.class, "restingecgactivity.stopRhythmAction.text"),
                null);
        setEventHandler(e -> rhythmController.stopRecording());
    }
    
}
