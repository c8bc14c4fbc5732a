/*
 * Draws each table cell for a norm test measurement. The cell gets a green or red background
 * depending on whether the result is valid. The expected value with its tolerance is printed small
 * at the top left, the ETM deviance at the bottom left, and the measured ETM value right-aligned
 * at the bottom right. Subclasses supply the measurement for each cell through getMeasurement.
 */
package ch.schiller.recording.iectest.common.report;

import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

public abstract class AbstractMeasurementTableComponent extends AbstractTableFragment {
    private static final Color SUCCESS_COLOR = new Color(0x44, 0xff, 0x44);
    private static final Color FAILED_COLOR = new Color(0xff, 0x44, 0x44);
    
    public AbstractMeasurementTableComponent(boolean showColumnHeader, float rowHeight) {
        super(showColumnHeader, rowHeight);
    }
    
    @Override
    protected void drawCell(IGraphicsContext graphics, float startX, float startY, float cellWidth, float rowHeight, int colIdx, int rowIdx) throws IOException {
        final NormTestMeasurement measurement = getMeasurement(colIdx, rowIdx);
        
        graphics.addRect(startX, startY - rowHeight, cellWidth, rowHeight);
        graphics.setNonstrokingColor(measurement.isResultValid() ? SUCCESS_COLOR : FAILED_COLOR);
        graphics.fill();
        // The fill color is reset to black so the text drawn next, and any later drawing, does not
        // inherit the cell color.
        graphics.setNonstrokingColor(Color.BLACK);
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 6);
        graphics.setTextMatrix(startX + 1.0f, startY - 2.5f);
        // Values are truncated to int; for example, norm 1000.7 with deviance 25.9 prints as
        // [1000±25].
        graphics.showText(String.format("[%d±%d]", (int)measurement.getNormValue(), (int)measurement.getNormDeviance()), EReportAlign.LEFT);
        graphics.setTextMatrix(startX + 1.0f, startY - rowHeight + 1.0f);
        graphics.showText(String.valueOf((int)measurement.getEtmDeviance()));
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 11);
        graphics.setTextMatrix(startX + cellWidth - 1.0f, startY - rowHeight + 2.0f);
        graphics.showText(String.valueOf((int)measurement.getEtmValue()), EReportAlign.RIGHT);
        graphics.endText();
    }
    
    protected abstract NormTestMeasurement getMeasurement(int colIdx, int rowIdx);
}
