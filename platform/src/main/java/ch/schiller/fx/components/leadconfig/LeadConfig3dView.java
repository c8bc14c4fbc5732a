/*
 * Draws a fixed torso outline with one electrode view for each electrode the current lead
 * configuration uses, placed from a fixed table of drawing coordinates. A change to the coding
 * schema, the configuration or the selection rebuilds all electrode views. A click on a view
 * writes its position into the selection property, which triggers that rebuild. The whole pane can
 * be turned about its vertical axis.
 */
package ch.schiller.fx.components.leadconfig;

import ch.schiller.ecg.EElectrodeCodingSchema;
import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadToElectrodeMapping;
import ch.schiller.fx.components.electrode.ElectrodeView;

import java.util.EnumSet;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Point3D;
import javafx.scene.layout.Pane;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Rotate;

/**
 * The electrodes of a lead configuration on the body, seen from the front, drawn flat: an outline of the torso
 * with each electrode the configuration uses, in the colours and labels of the coding schema. Clicking an
 * electrode selects it; the selected one has the pseudo-class {@code selected}. Style class
 * {@code lead-config-view}.
 */
public class LeadConfig3dView extends Pane {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    /**
     * These are the drawing's coordinate sizes; the outline and the electrode points below assume
     * them, and the pane's minimum size keeps it from being laid out smaller.
     */
    private static final double WIDTH = 240;
    private static final double HEIGHT = 340;

    private final ObjectProperty<EElectrodeCodingSchema> codingSchema =
            new SimpleObjectProperty<>(this, "codingSchema", EElectrodeCodingSchema.IEC);
    private final ObjectProperty<ELeadConfiguration> leadConfiguration =
            new SimpleObjectProperty<>(this, "leadConfiguration", ELeadConfiguration.UNDEFINED);
    private final ObjectProperty<EElectrodePosition> selectedElectrode = new SimpleObjectProperty<>(this, "selected");
    /**
     * Pivots about x = 120, the drawing's horizontal middle, so a turn keeps the figure centred.
     */
    private final Rotate rotation = new Rotate(0, WIDTH / 2, 0, 0, Rotate.Y_AXIS);
    /**
     * Electrode views live in their own pane above the outline, so a rebuild clears only them.
     */
    private final Pane electrodes = new Pane();

    public LeadConfig3dView() {
        getStyleClass().add("lead-config-view");
        SVGPath body = new SVGPath();
        body.setContent("M100 28 A20 22 0 1 1 140 28 A20 22 0 1 1 100 28 Z M105 50 H135 V62 L190 75 Q210 80 212 110"
                + " L222 250 H204 L190 130 L186 330 H130 L120 220 L110 330 H54 L50 130 L36 250 H18 L28 110"
                + " Q30 80 50 75 L105 62 Z");
        body.getStyleClass().add("body-outline");
        getChildren().addAll(body, electrodes);
        setPrefSize(WIDTH, HEIGHT);
        setMinSize(WIDTH, HEIGHT);
        getTransforms().add(rotation);
        rotation.setAxis(new Point3D(0, 1, 0));
        codingSchema.addListener(o -> update());
        leadConfiguration.addListener(o -> update());
        selectedElectrode.addListener(o -> update());
        update();
    }

    public ObjectProperty<EElectrodeCodingSchema> codingSchemaProperty() {
        return codingSchema;
    }

    public ObjectProperty<ELeadConfiguration> leadConfigurationProperty() {
        return leadConfiguration;
    }

    public ObjectProperty<EElectrodePosition> selectedElectrodeProperty() {
        return selectedElectrode;
    }

    public EElectrodePosition getSelectedElectrode() {
        return selectedElectrode.get();
    }

    public void setSelectedElectrode(EElectrodePosition electrode) {
        selectedElectrode.set(electrode);
    }

    /** Turns the drawing about its vertical axis by the given degrees. */
    public void rotateY(double degrees) {
        // The remainder keeps the angle between -360 and 360; 350 plus 20 gives 10, and -10 minus
        // 355 gives -5.
        rotation.setAngle((rotation.getAngle() + degrees) % 360);
    }

    /** The electrodes the configuration uses: those of its leads, and the neutral one. */
    public static Set<EElectrodePosition> electrodesOf(ELeadConfiguration configuration) {
        Set<EElectrodePosition> used = EnumSet.noneOf(EElectrodePosition.class);
        if (configuration != null) {
            for (ISignal lead : configuration.getSignals()) {
                // An electrode shared by several leads appears once, because the set ignores
                // duplicates.
                used.addAll(LeadToElectrodeMapping.getElectrodePositions(lead));
            }
        }
        // The neutral electrode is added only when some lead needs an electrode, so an empty or
        // null configuration draws nothing.
        if (!used.isEmpty()) {
            used.add(EElectrodePosition.RIGHT_LEG);
        }
        // An EnumSet iterates in declaration order, so views are created and stacked in that
        // order.
        return used;
    }

    private void update() {
        electrodes.getChildren().clear();
        for (EElectrodePosition position : electrodesOf(leadConfiguration.get())) {
            ElectrodeView view = new ElectrodeView(position, codingSchema.get());
            double[] xy = place(position);
            // Shifts the view by the electrode view's disc radius so that the disc, rather than
            // the view's top-left corner, sits about on the point.
            view.relocate(xy[0] - 12, xy[1] - 12);
            view.pseudoClassStateChanged(SELECTED, position == selectedElectrode.get());
            // Clicking the electrode that is already selected sets the same value, which does not
            // invalidate the property, so nothing is rebuilt.
            view.setOnMouseClicked(e -> selectedElectrode.set(position));
            electrodes.getChildren().add(view);
        }
    }

    /** Where the electrode sits on the drawing (the patient's right is on the left). */
    private static double[] place(EElectrodePosition position) {
        // Coordinates are in the 240 by 340 drawing; the switch has no default, so each new
        // electrode position needs an entry here.
        return switch (position) {
            case RIGHT_ARM -> new double[] {30, 200};
            case LEFT_ARM -> new double[] {210, 200};
            case RIGHT_LEG -> new double[] {80, 310};
            case LEFT_LEG -> new double[] {160, 310};
            case C1 -> new double[] {110, 110};
            case C2 -> new double[] {132, 110};
            case C3 -> new double[] {140, 128};
            case C4 -> new double[] {150, 146};
            case C5 -> new double[] {168, 146};
            case C6 -> new double[] {186, 146};
            case C4R -> new double[] {90, 146};
        };
    }
}
