/*
 * Gives a chart caption the colour, name and unit of a curve.
 */
package ch.schiller.reporting.component.chart;

import java.awt.Color;

/** What the caption of a chart curve shows. */
public interface ICurveLabel {

    Color getColor();

    String getName();

    String getUnit();
}
