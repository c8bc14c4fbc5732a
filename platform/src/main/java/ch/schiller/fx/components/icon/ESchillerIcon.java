/*
 * Lists the workstation's icons; each constant here has either a display text or an SVG path, and
 * the icon view turns it into a label. The enum name also yields the CSS style class, so renaming
 * a constant changes the class that the stylesheets must match.
 */
package ch.schiller.fx.components.icon;

import javafx.scene.control.Label;

/**
 * The icons of the workstation. Each one is drawn without a font file: either as a shape (an SVG path on a
 * 16 x 16 grid, filled even-odd so that inner parts are cut out) or as a short text.
 */
public enum ESchillerIcon {
    /**
     * Paths use absolute coordinates, and a shape's size comes from its own bounds, so moving a
     * point outside 0 to 16 enlarges that icon.
     */
    ANGLE_DOWN(null, "M2 6 L8 12 L14 6 L12.5 4.5 L8 9 L3.5 4.5 Z"),
    ANGLE_LEFT(null, "M10 2 L4 8 L10 14 L11.5 12.5 L7 8 L11.5 3.5 Z"),
    ANGLE_RIGHT(null, "M6 2 L12 8 L6 14 L4.5 12.5 L9 8 L4.5 3.5 Z"),
    ANGLE_UP(null, "M2 10 L8 4 L14 10 L12.5 11.5 L8 7 L3.5 11.5 Z"),
    BLOOD_DROP(null, "M8 1 C8 1 3 7.5 3 10.5 A5 5 0 0 0 13 10.5 C13 7.5 8 1 8 1 Z"),
    BLOOD_PRESSURE(null, "M1 10 A7 7 0 0 1 15 10 H13 A5 5 0 0 0 3 10 Z M7.2 10.4 L11.5 5 L8.8 11.6 Z"),
    CHECK_SQUARE(null, "M2 2 H14 V14 H2 Z M4 8.5 L5.5 7 L7 8.5 L11 4.5 L12.5 6 L7 11.5 Z"),
    CHEVRON_DOWN(null, "M1 5 L8 12 L15 5 L12.5 3 L8 7.5 L3.5 3 Z"),
    CHEVRON_UP(null, "M1 11 L8 4 L15 11 L12.5 13 L8 8.5 L3.5 13 Z"),
    COMPACT(null, "M2 4 H14 V6.5 H2 Z M2 9.5 H14 V12 H2 Z M7 1 H9 V3 H7 Z M7 13 H9 V15 H7 Z"),
    /**
     * Several circles end 0.01 beside their start point, because an SVG arc whose end equals its
     * start is not drawn at all.
     */
    COUNTDOWN(null, "M8 3 A6 6 0 1 1 7.99 3 Z M7.3 5 H8.7 V9.5 H7.3 Z M6 0.5 H10 V2 H6 Z"),
    ECG_AMPLITUDE(null, "M8 1 L11 4 H9 V12 H11 L8 15 L5 12 H7 V4 H5 Z"),
    ECG_SPEED(null, "M1 8 L4 5 V7 H12 V5 L15 8 L12 11 V9 H4 V11 Z"),
    EDIT(null, "M2 14 L3 10 L11 2 L14 5 L6 13 Z"),
    ELECTRODE_PLACEMENT(null, "M8 1 A2 2 0 1 1 7.99 1 Z M4 5.5 H12 L13 15 H3 Z M6 8 A1 1 0 1 0 6.01 8 Z"
            + " M10 8 A1 1 0 1 0 10.01 8 Z M8 11 A1 1 0 1 0 8.01 11 Z"),
    HEART(null, "M8 15 L1.5 8.5 A3.5 3.5 0 0 1 8 3.5 A3.5 3.5 0 0 1 14.5 8.5 Z"),
    /**
     * This path starts with the same outline as HEART, and under even-odd filling the second shape
     * added to it is cut out.
     */
    HEARTBEAT(null, "M8 15 L1.5 8.5 A3.5 3.5 0 0 1 8 3.5 A3.5 3.5 0 0 1 14.5 8.5 Z"
            + " M3 8 H6 L7 6 L8.5 11 L9.5 8 H13 V9 H10.2 L8.5 13.5 L7 8.5 L6.6 9 H3 Z"),
    ISO_AUTO(null, "M8 1 L15 14 H1 Z M7.2 5 H8.8 V10 H7.2 Z M7.2 11 H8.8 V12.6 H7.2 Z"),
    LOOPS(null, "M8 3 A6 4 0 1 1 7.99 3 Z M8 5 A4 2 0 1 0 8.01 5 Z"),
    LOWPASS(null, "M1 5 H8 Q11 5 15 13 H13.4 Q10.5 7 8 6.5 H1 Z"),
    /**
     * Text icons carry a null path, so the view shows the text instead of a graphic.
     */
    MEDICINE("Rx", null),
    PATIENT_RPE(null, "M8 1 A2.5 2.5 0 1 1 7.99 1 Z M3 15 A5 6 0 0 1 13 15 Z"),
    PLUS(null, "M7 2 H9 V7 H14 V9 H9 V14 H7 V9 H2 V7 H7 Z"),
    PLUS_CIRCLE(null, "M8 1 A7 7 0 1 1 7.99 1 Z M7 4 H9 V7 H12 V9 H9 V12 H7 V9 H4 V7 H7 Z"),
    QUESTION_CIRCLE("?", null),
    REFRESH(null, "M8 2 A6 6 0 1 0 14 8 H12 A4 4 0 1 1 8 4 V6 L11 3 L8 0 Z"),
    SPIRO_REF(null, "M7 2 V14 C4 15 1 14 1 10 C1 6 4 4 7 4 Z M9 2 V14 C12 15 15 14 15 10 C15 6 12 4 9 4 Z"),
    STEPPROTOCOL_RAMP(null, "M1 15 L15 3 V15 Z"),
    STEPPROTOCOL_STEP(null, "M1 15 V11 H5 V7 H9 V3 H15 V15 Z"),
    TIMES_CIRCLE(null, "M8 1 A7 7 0 1 1 7.99 1 Z M5 6.4 L6.4 5 L8 6.6 L9.6 5 L11 6.4 L9.4 8 L11 9.6 L9.6 11 L8 9.4"
            + " L6.4 11 L5 9.6 L6.6 8 Z"),
    TRASH(null, "M3 3 H13 V4.5 H3 Z M6 1 H10 V3 H6 Z M4 5.5 H12 L11 15 H5 Z");

    private final String text;
    private final String path;

    ESchillerIcon(String text, String path) {
        this.text = text;
        this.path = path;
    }

    /** The text the icon shows, or null when it is drawn as a shape. */
    public String getText() {
        return text;
    }

    /** The SVG path of the shape, or null when the icon is a text. */
    public String getPath() {
        return path;
    }

    /** The style class of this icon's views, for example {@code icon-blood-drop}. */
    public String getStyleClass() {
        // Lowercases the name and turns underscores into hyphens, so QUESTION_CIRCLE gives
        // icon-question-circle.
        return "icon-" + name().toLowerCase().replace('_', '-');
    }

    /** A new label showing this icon. */
    public Label createIconLabel() {
        // Builds a new view on each call, the same as the factory, because a node can sit in only
        // one parent.
        return new SchillerIconView(this);
    }
}
