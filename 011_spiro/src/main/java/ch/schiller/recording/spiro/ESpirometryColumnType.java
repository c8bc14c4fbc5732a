/*
 * Enumerates the columns of a spirometry result table, each paired with the text shown for it; the
 * display text is not unique across constants.
 */
package ch.schiller.recording.spiro;

public enum ESpirometryColumnType {

    Ref("Ref"),
    Pre("Pre"),
    LLN("LLN"),
    /**
     * PrePercent and PostPercent share "%Ref", and both Z-score columns share "Z-Score", so map
     * back by constant, not by text.
     */
    PrePercent("%Ref"),
    Post("Post"),
    PostPercent("%Ref"),
    Diff("%Diff"),
    PreZScore("Z-Score"),
    PostZScore("Z-Score"),
    PreTrial1("PreTrial1"),
    PreTrial2("PreTrial2"),
    PreTrial3("PreTrial3"),
    PreTrial4("PreTrial4"),
    PreTrial5("PreTrial5"),
    PostTrial1("PostTrial1"),
    PostTrial2("PostTrial2"),
    PostTrial3("PostTrial3"),
    PostTrial4("PostTrial4"),
    PostTrial5("PostTrial5"),

    ;

    private final String displayText;

    private ESpirometryColumnType(final String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }

}
