/*
 * Draws one electrode as a disc stacked under a label, with colours and text that follow an
 * observable coding schema. Setting the schema redraws through a listener, and the static colour
 * lookup is public so that other code can colour electrodes the same way.
 */
package ch.schiller.fx.components.electrode;

import ch.schiller.ecg.EElectrodeCodingSchema;
import ch.schiller.ecg.EElectrodePosition;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * One electrode as it looks in the coding schema: a disc in the electrode's colour (chest electrodes with the
 * schema's chest colour as ring) with its label. Style class {@code electrode-view}.
 */
public class ElectrodeView extends StackPane {

    private static final double RADIUS = 12;

    private final EElectrodePosition position;
    private final ObjectProperty<EElectrodeCodingSchema> codingSchema = new SimpleObjectProperty<>(this, "codingSchema");
    private final Circle disc = new Circle(RADIUS);
    private final Label label = new Label();

    public ElectrodeView(EElectrodePosition position, EElectrodeCodingSchema codingSchema) {
        this.position = position;
        getStyleClass().add("electrode-view");
        disc.setStrokeWidth(3);
        label.getStyleClass().add("electrode-label");
        getChildren().addAll(disc, label);
        this.codingSchema.addListener(o -> update());
        // The listener is attached first, so this set, which always replaces the initial null,
        // already draws once; a null argument means IEC.
        this.codingSchema.set(codingSchema == null ? EElectrodeCodingSchema.IEC : codingSchema);
        update();
    }

    public ObjectProperty<EElectrodeCodingSchema> codingSchemaProperty() {
        return codingSchema;
    }

    private void update() {
        EElectrodeCodingSchema schema = codingSchema.get() == null ? EElectrodeCodingSchema.IEC : codingSchema.get();
        Color fill = color(position, schema);
        disc.setFill(fill);
        // Limb electrodes get a darker rim of their own colour, and chest electrodes get the
        // schema's ring colour.
        disc.setStroke(isChest(position) ? chestColor(schema) : fill.darker());
        label.setText(position.getLabel(schema));
        // Text is black only on light, pale fills; white, with brightness 1 and saturation 0, gets
        // black text, while yellow, with brightness 1 and saturation 1, gets white text.
        label.setTextFill(fill.getBrightness() > 0.6 && fill.getSaturation() < 0.5 ? Color.BLACK : Color.WHITE);
    }

    /** The colour of the electrode in the schema. */
    public static Color color(EElectrodePosition position, EElectrodeCodingSchema schema) {
        boolean aha = schema == EElectrodeCodingSchema.AHA;
        // The switch has no default, so every position must be listed; a new position needs a case
        // here and in the lead view's placement table.
        return switch (position) {
            case RIGHT_ARM -> aha ? Color.WHITE : Color.RED;
            case LEFT_ARM -> aha ? Color.BLACK : Color.YELLOW;
            case LEFT_LEG -> aha ? Color.RED : Color.GREEN;
            case RIGHT_LEG -> aha ? Color.GREEN : Color.BLACK;
            case C1 -> Color.RED;
            case C2 -> Color.YELLOW;
            case C3 -> Color.GREEN;
            case C4, C4R -> aha ? Color.BLUE : Color.BROWN;
            case C5 -> aha ? Color.ORANGE : Color.BLACK;
            case C6 -> Color.PURPLE;
        };
    }

    private static boolean isChest(EElectrodePosition position) {
        // Counts every position declared at or after C1 as a chest electrode, so the declaration
        // order of the position enum decides it.
        return position.ordinal() >= EElectrodePosition.C1.ordinal();
    }

    private static Color chestColor(EElectrodeCodingSchema schema) {
        return schema == EElectrodeCodingSchema.AHA ? Color.SADDLEBROWN : Color.WHITE;
    }
}
