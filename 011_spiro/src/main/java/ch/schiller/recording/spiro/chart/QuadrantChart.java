/*
 * Plots one pre and one post spirometry result as points on a quadrant chart. The x-axis is the
 * Fev10 value as a percentage of the larger of the FVC and SVC values, and the y-axis is FVC as a
 * percentage of its predicted value. Callers set the eight value properties, and bindings turn
 * them into prePoint and postPoint. Those points then drive the axis bounds and the visibility of
 * the point markers. layoutPlotChildren splits the plot at x = 70 and y = 80 into four styled,
 * labelled rectangles and places the markers inside that layout.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.canvas.FontMetrics;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Dimension2D;
import javafx.geometry.Point2D;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * A class for a quadrant spirometry chart.
 */
public final class QuadrantChart extends AbstractSpirometryChart {

   /**
    * Pixel gap kept between each quadrant label and the edges of its rectangle.
    */
   private static final int TEXT_INSET = 5;

   /**
    * Inputs for the pre point, and any change recomputes prePoint. A NaN SVC falls back to FVC;
    * other NaN inputs make the point non-finite, which hides its marker.
    */
   private final DoubleProperty preFev10Value = new SimpleDoubleProperty();
   private final DoubleProperty preFvcPredValue = new SimpleDoubleProperty();
   private final DoubleProperty preFvcValue = new SimpleDoubleProperty();
   private final DoubleProperty preSvcValue = new SimpleDoubleProperty();
   /**
    * Non-null once the constructor binds it, because the binding builds a new Point2D on every
    * evaluation.
    */
   private final ObjectProperty<Point2D> prePoint = new SimpleObjectProperty<>();

   /**
    * Inputs for the post point, handled the same way as the pre inputs.
    */
   private final DoubleProperty postFev10Value = new SimpleDoubleProperty();
   private final DoubleProperty postFvcPredValue = new SimpleDoubleProperty();
   private final DoubleProperty postFvcValue = new SimpleDoubleProperty();
   private final DoubleProperty postSvcValue = new SimpleDoubleProperty();
   private final ObjectProperty<Point2D> postPoint = new SimpleObjectProperty<>();

   private final Text combinedText = new Text(I18N.translate(QuadrantChart.class, "QuadrantChart.Combined.Text"));
   private final Text restrictiveText = new Text(I18N.translate(QuadrantChart.class, "QuadrantChart.Restrictive.Text"));
   private final Text obstructiveText = new Text(I18N.translate(QuadrantChart.class, "QuadrantChart.Obstructive.Text"));
   private final Text normalText = new Text(I18N.translate(QuadrantChart.class, "QuadrantChart.Normal.Text"));

   private final Line horizontalLine = new Line();
   private final Line verticalLine = new Line();
   private final Rectangle combinedRect = new Rectangle();
   private final Rectangle restrictiveRect = new Rectangle();
   private final Rectangle obstructiveRect = new Rectangle();
   private final Rectangle normalRect = new Rectangle();
   /**
    * Markers for the two points; each is shown only while both coordinates of its point are
    * finite.
    */
   private final Rectangle bestPreRect = new Rectangle();
   private final Rectangle bestPostRect = new Rectangle();

   public QuadrantChart() {
      super(I18N.translate(QuadrantChart.class, "QuadrantChart.Fev10PerVcAxis.Text"), I18N.translate(QuadrantChart.class, "QuadrantChart.FvcPerPredAxis.Text"));
      getStyleClass().add("quadrant-chart");

      // axis bound
      getXAxis().lowerBoundProperty().bind(Bindings.createDoubleBinding(
              () -> getMin(30, prePoint.get(), postPoint.get(), dpiXProperty().get(), Point2D::getX),
              prePoint, postPoint, dpiXProperty()));
      // Each axis bound starts at 30 (lower) or 110 (upper) and only widens to take in finite
      // points plus a margin. Because these bound properties are bound, calling setLowerBound or
      // setUpperBound on the axes later throws.
      getXAxis().upperBoundProperty().bind(Bindings.createDoubleBinding(
              () -> getMax(110, prePoint.get(), postPoint.get(), dpiXProperty().get(), Point2D::getX),
              prePoint, postPoint, dpiXProperty()));
      getXAxis().setTickUnit(10);
      getYAxis().lowerBoundProperty().bind(Bindings.createDoubleBinding(
              () -> getMin(30, prePoint.get(), postPoint.get(), dpiYProperty().get(), Point2D::getY),
              prePoint, postPoint, dpiYProperty()));
      getYAxis().upperBoundProperty().bind(Bindings.createDoubleBinding(
              () -> getMax(110, prePoint.get(), postPoint.get(), dpiYProperty().get(), Point2D::getY),
              prePoint, postPoint, dpiYProperty()));
      getYAxis().setTickUnit(10);

      // point
      prePoint.bind(Bindings.createObjectBinding(() -> {
         // Example: Fev10 2.4, FVC 3.0 and SVC 3.2 give x = 240 / 3.2 = 75. With a predicted FVC
         // of 4.0, y = 300 / 4.0 = 75, which lies right of the 70 split and below the 80 split, in
         // the restrictive quadrant.
         double x = (preFev10Value.get() * 100.0d) / getMaxValue(preFvcValue.get(), preSvcValue.get());
         // A predicted FVC of zero yields an infinite or NaN y, which hides the marker through the
         // visibility binding instead of failing.
         double y = (preFvcValue.get() * 100.0d) / preFvcPredValue.get();
         return new Point2D(x, y);
      }, preFev10Value, preFvcPredValue, preFvcValue, preSvcValue));
      postPoint.bind(Bindings.createObjectBinding(() -> {
         double x = (postFev10Value.get() * 100.0d) / getMaxValue(postFvcValue.get(), postSvcValue.get());
         double y = (postFvcValue.get() * 100.0d) / postFvcPredValue.get();
         return new Point2D(x, y);
      }, postFev10Value, postFvcPredValue, postFvcValue, postSvcValue));

      // add shapes and text
      combinedText.getStyleClass().add("combined-text");
      restrictiveText.getStyleClass().add("restrictive-text");
      obstructiveText.getStyleClass().add("obstructive-text");
      normalText.getStyleClass().add("normal-text");
      horizontalLine.getStyleClass().add("horizontal-line");
      verticalLine.getStyleClass().add("vertical-line");
      combinedRect.getStyleClass().add("combined-rectangle");
      restrictiveRect.getStyleClass().add("restrictive-rectangle");
      obstructiveRect.getStyleClass().add("obstructive-rectangle");
      normalRect.getStyleClass().add("normal-rectangle");
      bestPreRect.getStyleClass().add("best-pre-point");
      bestPreRect.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(prePoint.get().getX()) && Double.isFinite(prePoint.get().getY()), prePoint));
      bestPostRect.getStyleClass().add("best-post-point");
      bestPostRect.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(postPoint.get().getX()) && Double.isFinite(postPoint.get().getY()), postPoint));
      // Every shape and label is added only here; layoutPlotChildren just repositions them and
      // reorders them with toBack and toFront.
      getPlotChildren().addAll(combinedText, restrictiveText, obstructiveText, normalText, horizontalLine, verticalLine, combinedRect, restrictiveRect, obstructiveRect, normalRect, bestPreRect, bestPostRect);
   }

   public DoubleProperty preFev10ValueProperty() {
      return preFev10Value;
   }

   public DoubleProperty preFvcPredValueProperty() {
      return preFvcPredValue;
   }

   public DoubleProperty preFvcValueProperty() {
      return preFvcValue;
   }

   public DoubleProperty preSvcValueProperty() {
      return preSvcValue;
   }

   public DoubleProperty postFev10ValueProperty() {
      return postFev10Value;
   }

   public DoubleProperty postFvcPredValueProperty() {
      return postFvcPredValue;
   }

   public DoubleProperty postFvcValueProperty() {
      return postFvcValue;
   }

   public DoubleProperty postSvcValueProperty() {
      return postSvcValue;
   }

   @Override
   protected void layoutPlotChildren() {
      super.layoutPlotChildren();
      // The quadrant splits are fixed at 70 on x and 80 on y in axis units. They are converted to
      // pixels on every layout, so they follow the axis bounds when the points widen them.
      double vSplit = getXAxis().getDisplayPosition(70);
      double hSplit = getYAxis().getDisplayPosition(80);

      double minX = getXAxis().getDisplayPosition(getXAxis().getLowerBound());
      double maxX = getXAxis().getDisplayPosition(getXAxis().getUpperBound());
      // Pixel y grows downward, so the upper bound gives the top edge minY and the lower bound
      // gives the bottom edge maxY.
      double minY = getYAxis().getDisplayPosition(getYAxis().getUpperBound());
      double maxY = getYAxis().getDisplayPosition(getYAxis().getLowerBound());

      horizontalLine.setStartX(minX);
      horizontalLine.setStartY(hSplit);
      horizontalLine.setEndX(maxX);
      horizontalLine.setEndY(hSplit);

      verticalLine.setStartX(vSplit);
      verticalLine.setStartY(minY);
      verticalLine.setEndX(vSplit);
      verticalLine.setEndY(maxY);

      // Obstructive
      obstructiveRect.setX(minX);
      // Obstructive is the top-left quadrant: x below 70 and y above 80.
      obstructiveRect.setY(minY);
      obstructiveRect.setWidth(vSplit);
      obstructiveRect.setHeight(hSplit);
      // toBack puts each rectangle behind the other plot children, and the later toFront calls
      // lift the labels and markers above the rectangles.
      obstructiveRect.toBack();
      obstructiveText.setX(obstructiveRect.getX() + TEXT_INSET);
      // A Text's y is its baseline by default, so adding the ascent puts the top of the label
      // TEXT_INSET pixels below the rectangle's top edge.
      obstructiveText.setY(obstructiveRect.getY() + TEXT_INSET + getTextSize(obstructiveText).getHeight());
      obstructiveText.toFront();

      // Normal
      normalRect.setX(obstructiveRect.getX() + obstructiveRect.getWidth());
      // Normal is the top-right quadrant and starts where the obstructive rectangle ends.
      normalRect.setY(minY);
      normalRect.setWidth(maxX - vSplit);
      normalRect.setHeight(hSplit);
      normalRect.toBack();
      // The label is right-aligned: its measured width is subtracted so that its right end sits
      // TEXT_INSET pixels inside the rectangle's edge.
      normalText.setX(normalRect.getX() + normalRect.getWidth() - TEXT_INSET - getTextSize(normalText).getWidth());
      normalText.setY(normalRect.getY() + TEXT_INSET + getTextSize(normalText).getHeight());
      normalText.toFront();

      // Combined
      combinedRect.setX(obstructiveRect.getX());
      // Combined is the bottom-left quadrant, running from the horizontal split down to maxY.
      combinedRect.setY(obstructiveRect.getY() + hSplit);
      combinedRect.setWidth(vSplit);
      combinedRect.setHeight(maxY - hSplit);
      combinedRect.toBack();
      combinedText.setX(combinedRect.getX() + TEXT_INSET);
      // Bottom labels put their baseline TEXT_INSET pixels above the bottom edge, so no ascent is
      // added.
      combinedText.setY(combinedRect.getY() + combinedRect.getHeight() - TEXT_INSET);
      combinedText.toFront();

      // Restrictive
      restrictiveRect.setX(normalRect.getX());
      // Restrictive is the bottom-right quadrant and reuses the normal column and the combined
      // row.
      restrictiveRect.setY(combinedRect.getY());
      restrictiveRect.setWidth(normalRect.getWidth());
      restrictiveRect.setHeight(combinedRect.getHeight());
      restrictiveRect.toBack();

      // Pre point
      if (bestPreRect.isVisible()) {
         configure2x2Rectangle(bestPreRect, new Point2D(prePoint.get().getX(), prePoint.get().getY()));
         bestPreRect.toFront();
      }
      // Post point
      if (bestPostRect.isVisible()) {
         configure2x2Rectangle(bestPostRect, new Point2D(postPoint.get().getX(), postPoint.get().getY()));
         bestPostRect.toFront();
      }

      // The restrictive label is placed and raised after the markers, so it stays above them. The
      // other three labels were raised earlier, so a marker can cover them.
      restrictiveText.setX(restrictiveRect.getX() + restrictiveRect.getWidth() - TEXT_INSET - getTextSize(restrictiveText).getWidth());
      restrictiveText.setY(restrictiveRect.getY() + restrictiveRect.getHeight() - TEXT_INSET);
      restrictiveText.toFront();

   }

   /**
    * The width comes from FontMetrics for the label's current text and font. The height is the
    * ascent only, which is what baseline placement needs.
    */
   private Dimension2D getTextSize(final Text text) {
      FontMetrics metrics = new FontMetrics(text.getFont());
      return new Dimension2D(metrics.computeStringWidth(text.getText()), metrics.getAscent());
   }

   /**
    * Takes the larger value while ignoring a single NaN, and returns NaN (value2) only when both
    * inputs are NaN. Math.max alone returns NaN if either input is NaN.
    */
   private double getMaxValue(final double value1, final double value2) {
      if (Double.isNaN(value1)) {
         return value2;
      }
      if (Double.isNaN(value2)) {
         return value1;
      }

      // None of them NaN
      return Math.max(value1, value2);
   }

   /**
    * Computes the lower bound for one axis, with the callback selecting x or y. With no finite
    * coordinate it returns defaultMin; otherwise it returns the smallest finite coordinate minus
    * millimeterInPixel(2, dpi), never above defaultMin. Example: with a default of 30 and x values
    * 25 and 60, it returns min(30, 25 − margin).
    */
   private double getMin(final double defaultMin, final Point2D point1, final Point2D point2, final int dpi, final Callback<Point2D, Double> callback) {
      if ((point1 == null || !Double.isFinite(callback.call(point1))) && (point2 == null || !Double.isFinite(callback.call(point2)))) {
         return defaultMin;
      }

      // The both-invalid case has already returned, so reaching here with point2 unusable means
      // point1 is finite.
      if ((point2 == null || !Double.isFinite(callback.call(point2)))) {
         return Math.min(defaultMin, callback.call(point1) - millimeterInPixel(2, dpi));
      }

      if ((point1 == null || !Double.isFinite(callback.call(point1)))) {
         return Math.min(defaultMin, callback.call(point2) - millimeterInPixel(2, dpi));
      }

      return Math.min(defaultMin, Math.min(callback.call(point1), callback.call(point2)) - millimeterInPixel(2, dpi));
   }

   /**
    * Works like getMin in the other direction: the largest finite coordinate plus the margin,
    * never below defaultMax. For example, a default of 110 and a point at y = 125 give 125 +
    * margin.
    */
   private double getMax(final double defaultMax, final Point2D point1, final Point2D point2, final int dpi, final Callback<Point2D, Double> callback) {
      if ((point1 == null || !Double.isFinite(callback.call(point1))) && (point2 == null || !Double.isFinite(callback.call(point2)))) {
         return defaultMax;
      }

      if ((point2 == null || !Double.isFinite(callback.call(point2)))) {
         return Math.max(defaultMax, callback.call(point1) + millimeterInPixel(2, dpi));
      }

      if ((point1 == null || !Double.isFinite(callback.call(point1)))) {
         return Math.max(defaultMax, callback.call(point2) + millimeterInPixel(2, dpi));
      }

      return Math.max(defaultMax, Math.max(callback.call(point1), callback.call(point2)) + millimeterInPixel(2, dpi));
   }

}
