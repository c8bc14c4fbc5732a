/*
 * Implements the drawing interface by forwarding each call to a JavaFX GraphicsContext, widening
 * float coordinates to the doubles it takes. One colour serves for both stroke and fill. Text
 * drawing swaps the font in and back out, so the context's font is unchanged afterwards. A new
 * instance sets round joins and resets line width and dashes on the underlying context, so each
 * paint starts from those defaults even though the context keeps its state between paints.
 */
package ch.schiller.fx.components.canvas;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;

/** {@link IGraphicsContext} on a JavaFX canvas. */
final class FXGraphicsContext implements IGraphicsContext {

    private final GraphicsContext gc;

    FXGraphicsContext(GraphicsContext gc) {
        this.gc = gc;
        gc.setLineJoin(StrokeLineJoin.ROUND);
        // The canvas' GraphicsContext is reused for every paint and keeps width and dashes from
        // the last one, so they are reset here.
        clearStroke();
    }

    @Override
    public void setColor(Color color) {
        gc.setStroke(color);
        gc.setFill(color);
    }

    @Override
    public void setStroke(float width) {
        gc.setLineWidth(width);
    }

    @Override
    public void clearStroke() {
        gc.setLineWidth(1);
        gc.setLineDashes((double[]) null);
    }

    @Override
    public void setLineDashes(double... dashes) {
        // An empty array becomes null, which JavaFX draws as a solid line.
        gc.setLineDashes(dashes == null || dashes.length == 0 ? null : dashes);
    }

    @Override
    public Font getFont() {
        return gc.getFont();
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2) {
        gc.strokeLine(x1, y1, x2, y2);
    }

    @Override
    public void drawRect(float x, float y, float width, float height) {
        gc.strokeRect(x, y, width, height);
    }

    @Override
    public void fillRect(float x, float y, float width, float height) {
        gc.fillRect(x, y, width, height);
    }

    @Override
    public void fillOval(float x, float y, float width, float height) {
        gc.fillOval(x, y, width, height);
    }

    @Override
    public void drawString(String text, Font font, float x, float y) {
        // The previous font is put back after drawing, so the given font applies to this text
        // only.
        Font old = gc.getFont();
        gc.setFont(font);
        gc.fillText(text, x, y);
        gc.setFont(old);
    }

    @Override
    public void drawArrow(float x1, float y1, float x2, float y2, float arrowLength, float arrowWidth, boolean drawLine) {
        double length = Math.hypot(x2 - x1, y2 - y1);
        if (drawLine) {
            gc.strokeLine(x1, y1, x2, y2);
        }
        // Coinciding points give no direction, so no head is drawn; returning here also avoids
        // dividing by zero below.
        if (length == 0) {
            return;
        }
        // The head is a triangle: its tip is at x2, y2, and its base centre lies arrowLength back
        // along the unit direction ux, uy. The base corners sit arrowWidth / 2 to either side
        // along the normal. Example: from 0,0 to 10,0 with length 4 and width 2, the tip is at
        // 10,0 and the corners at 6,1 and 6,-1.
        double ux = (x2 - x1) / length;
        double uy = (y2 - y1) / length;
        double baseX = x2 - ux * arrowLength;
        double baseY = y2 - uy * arrowLength;
        double half = arrowWidth / 2d;
        gc.fillPolygon(new double[] {x2, baseX - uy * half, baseX + uy * half},
                new double[] {y2, baseY + ux * half, baseY - ux * half}, 3);
    }

    @Override
    public void beginPath() {
        gc.beginPath();
    }

    @Override
    public void moveTo(float x, float y) {
        gc.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        gc.lineTo(x, y);
    }

    @Override
    public void stroke() {
        gc.stroke();
    }

    @Override
    public void fill() {
        gc.fill();
    }

    @Override
    public void translate(float dx, float dy) {
        gc.translate(dx, dy);
    }

    @Override
    public void save() {
        gc.save();
    }

    @Override
    public void restore() {
        gc.restore();
    }

    @Override
    public void clip(Rect2D rect) {
        // A fresh path keeps earlier segments out of the clip shape; the second beginPath keeps
        // the rectangle out of the next stroke or fill.
        gc.beginPath();
        gc.rect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        gc.clip();
        gc.beginPath();
    }
}
