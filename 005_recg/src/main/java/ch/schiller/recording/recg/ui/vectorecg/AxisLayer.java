/*
 * Draws a horizontal and a vertical axis through the point of origin, each with an arrowhead, tick
 * marks and a text label. Arrow directions come from the inherited leftToRight and topToBottom
 * flags, and both axes take their tick spacing from getPixelPerY, so they share one scale. The
 * label font is sized in millimetres, built lazily on the first draw and discarded whenever
 * fontSize changes. Centimetre scales are rounded up to whole pixels, which also sets the tick
 * spacing.
 */
package ch.schiller.recording.recg.ui.vectorecg;

import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import com.sun.javafx.geom.Line2D;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.text.Font;

public final class AxisLayer extends AbstractVectorLayoutLayer {

	/**
	 * Arrowhead size in pixels; tick ranges are shortened by ARROW_LENGTH so ticks stay off the
	 * arrowhead.
	 */
	private static final int ARROW_LENGTH = 10;
	private static final int ARROW_WIDTH = 10;
	/**
	 * Ticks extend this many pixels to each side of the axis line.
	 */
	private static final float TICK_LENGTH = 3.5f;
	private static final int TEXT_GAP = 7;
	private final DoubleProperty fontSize = new SimpleDoubleProperty();
	
	private final String descH;
	private final String descV;
	
	private Font font;
	private FontMetrics metrics;
	
	public AxisLayer(String descH, String descV){
		this.descH = descH;
		this.descV = descV;
		// Dropping the cached font makes updateFont rebuild it at the new size during the repaint.
		this.fontSize.addListener((obs,oldValue,newValue) -> {
			this.font = null;
			this.metrics = null;
			this.repaintAll();
		});
	}
	
	public DoubleProperty fontSizeProperty() {
		return this.fontSize;
	}
	
	@Override
	protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
		// Must run first because the labels drawn below need font and metrics.
		this.updateFont(graphics);
		
		Rect2D bounds = this.getBounds();
		
		Point2D pointOfOrigin = this.pointOfOriginProperty().get();
		
		graphics.setStroke(this.lineWidthProperty().get().getValue());
		
		graphics.setColor(this.colorProperty().get());
		
		// Draw x-Axis
		Line2D horizontalAxis = new Line2D(
				(float)(bounds.getX() + this.getPixelPerCentimeterX()),
				(float)pointOfOrigin.getY(),
				(float)(bounds.getMaxX() - this.getPixelPerCentimeterX()),
				(float)pointOfOrigin.getY());
		
		// Horizontal axis spans the bounds minus one rounded-up centimetre on each side at the
		// origin's height, with the arrowhead at the end the flag points to.
		if(!this.leftToRightProperty().get()){
			this.drawLeftArrowAxis(graphics, horizontalAxis);
		}
		else{
			this.drawRightArrowAxis(graphics, horizontalAxis);
		}
		
		// Draw y-Axis
		
		Line2D verticalAxis = new Line2D(
				(float)pointOfOrigin.getX(),
				(float)(bounds.getY() + this.getPixelPerCentimeterY()),
				(float)pointOfOrigin.getX(),
				(float)(bounds.getMaxY() - this.getPixelPerCentimeterY()));
		// With the default topToBottom of false, the arrow points up.
		if(!this.topToBottomProperty().get()){
			this.drawUpArrowAxis(graphics, verticalAxis);
		}
		else{
			this.drawDownArrowAxis(graphics, verticalAxis);
		}
		graphics.clearStroke();
	}
	
	private void updateFont(IGraphicsContext graphics){
		if(this.font == null){
			// fontSize is in millimetres and converted with the vertical DPI; the family is taken
			// from the graphics context.
			this.font = Font.font(graphics.getFont().getFamily(), CanvasUtils.millimeterInPixel(fontSize.get(), this.getDpiY()));
			this.metrics = new FontMetrics(this.font);
		}
	}
	
	private void drawLeftArrowAxis(IGraphicsContext graphics, Line2D axis){
		graphics.drawArrow(axis.x2, axis.y2, axis.x1, axis.y1, ARROW_LENGTH, ARROW_WIDTH, true);
		
		float leftBound = axis.x1 + ARROW_LENGTH;
		// Ticks start past the arrowhead and are aligned so one lands on the origin, e.g.
		// leftBound 50, origin 120, spacing 25: 70 % 25 = 20, so ticks fall at 70, 95, 120 and on.
		float tickOffset = (float)(leftBound + (this.pointOfOriginProperty().get().getX() - leftBound) % this.getPixelPerY());	
		float tickMax = axis.x2;
		
		this.drawHorizontalTicks(graphics, axis, tickOffset, tickMax);
		
		// Draw description
		graphics.drawString(this.descH, this.font, axis.x1, axis.y1 + metrics.getAscent() + TEXT_GAP);
	}

	private void drawRightArrowAxis(IGraphicsContext graphics, Line2D axis){
		graphics.drawArrow(axis.x1, axis.y1, axis.x2, axis.y2, ARROW_LENGTH, ARROW_WIDTH, true);
		
		// Counting starts at the line start because the arrowhead is at x2, and ticks end
		// ARROW_LENGTH short of it; the label is right-aligned under the arrow end.
		float tickOffset = (float)(axis.x1 + (this.pointOfOriginProperty().get().getX() - axis.x1) % this.getPixelPerY());
		float tickMax = axis.x2 - ARROW_LENGTH;

		this.drawHorizontalTicks(graphics, axis, tickOffset, tickMax);

		// Draw description
		graphics.drawString(this.descH, this.font, axis.x2 - this.metrics.computeStringWidth(this.descH), axis.y2 + metrics.getAscent() + TEXT_GAP);
	}	

	private void drawHorizontalTicks(IGraphicsContext graphics, Line2D horizontalAxis, float tickOffset, float tickMax){
		// With a spacing of 0 the offset becomes NaN and the loop draws nothing, so ticks need a
		// positive spacing.
		for(float horizontalTick=tickOffset;horizontalTick < tickMax; horizontalTick+=this.getPixelPerY()){
			graphics.drawLine(horizontalTick, horizontalAxis.y1-TICK_LENGTH, horizontalTick, horizontalAxis.y1+TICK_LENGTH);
		}
	}
	
	private void drawUpArrowAxis(IGraphicsContext graphics, Line2D axis){
		graphics.drawArrow(axis.x2, axis.y2, axis.x1, axis.y1, ARROW_LENGTH, ARROW_WIDTH, true);
		
		float upperBound = axis.y1 + ARROW_LENGTH;
		// Same alignment as the horizontal case, measured from below the top arrowhead so a tick
		// lands on the origin's y.
		float tickOffset = (float)(upperBound + (this.pointOfOriginProperty().get().getY() - upperBound) % this.getPixelPerY());	
		float tickMax = axis.y2;
		
		this.drawVerticalTicks(graphics, axis, tickOffset, tickMax);
		
		// Draw description
		graphics.drawString(this.descV, this.font, axis.x1 + TEXT_GAP, axis.y1 + metrics.getAscent());
	}

	private void drawDownArrowAxis(IGraphicsContext graphics, Line2D axis){
		graphics.drawArrow(axis.x1, axis.y1, axis.x2, axis.y2, ARROW_LENGTH, ARROW_WIDTH, true);
		
		// Ticks start at the top end and stop ARROW_LENGTH short of the bottom arrowhead; the
		// label sits right of the bottom end.
		float tickOffset = (float)(axis.y1 + (this.pointOfOriginProperty().get().getY() - axis.y1) % this.getPixelPerY());
		float tickMax = axis.y2 - ARROW_LENGTH;

		this.drawVerticalTicks(graphics, axis, tickOffset, tickMax);

		// Draw description
		graphics.drawString(this.descV, this.font, axis.x2 + TEXT_GAP, axis.y2);
	}
	
	private void drawVerticalTicks(IGraphicsContext graphics, Line2D verticalAxis, float tickOffset, float tickMax){
		for(float verticalTick=tickOffset; verticalTick < tickMax; verticalTick+=this.getPixelPerY()){
			graphics.drawLine(verticalAxis.x1-TICK_LENGTH, verticalTick,  verticalAxis.x1+TICK_LENGTH, verticalTick);
		}	
	}
	
	/**
	 * Rounded up to whole pixels, e.g. 37.8 becomes 38, so the axis insets land on integer
	 * positions.
	 */
	@Override
	public double getPixelPerCentimeterX() {
		return Math.ceil(super.getPixelPerCentimeterX());
	}

	@Override
	public double getPixelPerCentimeterY() {
		return Math.ceil(super.getPixelPerCentimeterY());
	}
	
	@Override
	public double getPixelPerY(){
		// Uses the rounded centimetre scale, so with 38 px per cm and mmPerY 10 the ticks are 38
		// px apart.
		return this.getPixelPerCentimeterY() * this.getMmPerY() / 10d;
	}	
}
