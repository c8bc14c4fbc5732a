/*
 * Shows an enlarged part of the widget's canvas in a lens while the primary button is held. A
 * press takes a snapshot of the canvas and puts it in a circle-clipped image view on the widget's
 * overlay; drags move that view with the pointer, and release removes it. The snapshot is taken
 * once per press, so the lens shows the curves as they were at that moment.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Circle;

/** A magnifying lens: while the mouse is pressed on the widget it shows the curves around it enlarged. */
public class MagnifierTool extends AbstractToggleTool {

    private static final String GLYPH = "M6.5 1 A5.5 5.5 0 1 1 6.49 1 Z M6.5 3 A3.5 3.5 0 1 0 6.51 3 Z M10 11.4 L11.4 10 L15.5 14.1 L14.1 15.5 Z";
    private static final double ZOOM = 2.5;
    private static final double RADIUS = 80;

    private final ImageView lens = new ImageView();
    private WritableImage snapshot;

    public MagnifierTool() {
        super("magnifier-tool", GLYPH);
        lens.getStyleClass().add("magnifier-lens");
        lens.setFitWidth(2 * RADIUS);
        lens.setFitHeight(2 * RADIUS);
        // A circle centred in the 2 × RADIUS square, so the lens is round.
        lens.setClip(new Circle(RADIUS, RADIUS, RADIUS));
        lens.setMouseTransparent(true);
    }

    @Override
    public void handleMouse(WaveDataWidget widget, MouseEvent event) {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseButton.PRIMARY) {
            snapshot = widget.getLayeredCanvas().snapshot(null, null);
            lens.setImage(snapshot);
            // Keeps the lens from being added twice if a press comes without a release.
            if (!widget.getOverlay().getChildren().contains(lens)) {
                widget.getOverlay().getChildren().add(lens);
            }
            moveLens(toCanvas(event));
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && snapshot != null) {
            moveLens(toCanvas(event));
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            reset();
        }
    }

    private void moveLens(Point2D point) {
        // The viewport is 2 × RADIUS / ZOOM = 64 px square around the pointer, scaled up to the
        // 160 px view, which enlarges it 2.5 times.
        double half = RADIUS / ZOOM;
        lens.setViewport(new Rectangle2D(point.getX() - half, point.getY() - half, 2 * half, 2 * half));
        // Centres the lens on the pointer, placing it at canvas coordinates within the overlay.
        lens.relocate(point.getX() - RADIUS, point.getY() - RADIUS);
    }

    @Override
    public void reset() {
        snapshot = null;
        lens.setImage(null);
        if (getWidget() != null) {
            getWidget().getOverlay().getChildren().remove(lens);
        }
    }
}
