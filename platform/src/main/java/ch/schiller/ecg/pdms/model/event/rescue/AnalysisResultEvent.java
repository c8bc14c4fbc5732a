/*
 * Records an ANALYSIS_RESULT event; the renderer translates the result and shows it as the first
 * text.
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EAnalysisResult;

/** The result of an AED rhythm analysis. */
public class AnalysisResultEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final EAnalysisResult analysisResult;

    public AnalysisResultEvent(int timestamp, EAnalysisResult analysisResult) {
        super(EEventType.ANALYSIS_RESULT, timestamp);
        // Null becomes Undefined, so getAnalysisResult never returns null and the renderer always
        // has a constant to translate.
        this.analysisResult = analysisResult == null ? EAnalysisResult.Undefined : analysisResult;
    }

    public EAnalysisResult getAnalysisResult() {
        return analysisResult;
    }
}
