/*
 * Base drawing layer holding shared layout settings for vector ECG layers as JavaFX properties:
 * scale, point of origin, axis directions, colour and line width. Subclasses read these properties
 * when drawing, and each change of the scale property is also pushed into the inherited setMmPerY.
 */
package ch.schiller.recording.recg.ui.vectorecg;

import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.fx.components.wavewidget.layer.AbstractAbsoluteDrawingLayer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

public abstract class AbstractVectorLayoutLayer extends AbstractAbsoluteDrawingLayer {

	/**
	 * Only changes reach the inherited setMmPerY, so the initial value 0 is never forwarded.
	 */
	private final DoubleProperty mmPerY = new SimpleDoubleProperty();
	
	/**
	 * Starts null; subclasses that draw relative to it need it set before drawing.
	 */
	private final ObjectProperty<Point2D> pointOfOrigin = new SimpleObjectProperty<>();
	
	/**
	 * Defaults are x growing to the right and y growing upward, since topToBottom starts false.
	 */
	private final BooleanProperty leftToRight = new SimpleBooleanProperty(true);
	private final BooleanProperty topToBottom = new SimpleBooleanProperty(false);
	private final ObjectProperty<Color> color = new SimpleObjectProperty<>(Color.BLACK);
	private final ObjectProperty<ELineWidth> lineWidth = new SimpleObjectProperty<>(ELineWidth.Normal);
	
	public AbstractVectorLayoutLayer(){
		this.mmPerY.addListener((obs,oldValue,newValue) -> AbstractVectorLayoutLayer.this.setMmPerY(newValue.doubleValue()));
	}
	
	public final DoubleProperty mmPerYProperty(){
		return this.mmPerY;
	}
	
	public final ObjectProperty<Point2D> pointOfOriginProperty(){
		return this.pointOfOrigin;
	}
	
	public final ObjectProperty<Color> colorProperty(){
		return this.color;
	}
	
	public final BooleanProperty leftToRightProperty(){
		return this.leftToRight;
	}
	
	public final BooleanProperty topToBottomProperty(){
		return this.topToBottom;
	}
	
	public final ObjectProperty<ELineWidth> lineWidthProperty(){
		return this.lineWidth;
	}
}
