/*
 * Lays out a table on a report page: an optional column header row, then one row per entry, and
 * finally one stroked grid over the body. Each row shows its name in a fixed-width row header
 * column, and its cells are filled by the subclass through drawCell. The y coordinate grows
 * upward, so each row is placed by subtracting rowHeight from the current top. Subclasses supply
 * the column and row counts and names. The width left after the row header is split evenly among
 * the columns.
 */
package ch.schiller.recording.iectest.common.report;

import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/**
 * Abstract fragment for a measurement table.
 */
public abstract class AbstractTableFragment {
    /**
     * Measured in the same units as the coordinates passed to draw. ROW_HEADER_WIDTH is the
     * name-column width used when the constructor gets none.
     */
    public static final float DEFAULT_ROW_HEIGHT = 7;
    private static final float ROW_HEADER_WIDTH = 21;
    private final boolean showColumnHeader;
    private final float rowHeight;
    private final float rowHeaderWidth;
    
    public AbstractTableFragment(boolean showColumnHeader, float rowHeight) {
        this(showColumnHeader, rowHeight, ROW_HEADER_WIDTH);
    }
    
    public AbstractTableFragment(boolean showColumnHeader, float rowHeight, float rowHeaderWidth) {
        this.showColumnHeader = showColumnHeader;
        this.rowHeight = rowHeight;
        this.rowHeaderWidth = rowHeaderWidth;
    }
    
    public float getRowHeight() {
        return rowHeight;
    }
    
    protected abstract int getColumnCount();
    
    protected abstract String getColumnName(int colIdx);
    
    protected abstract int getRowCount();
    
    protected abstract String getRowName(int rowIdx);
    
    public void draw(IGraphicsContext graphics, float x, float y, float width) throws IOException {
        // Example: width 272 with header width 21 and 5 columns gives cells of (272 - 21) / 5 =
        // 50.2. With zero columns this float division yields infinity rather than throwing.
        final float cellWidth = (width - rowHeaderWidth) / getColumnCount();
        float startY = y;
        
        graphics.setLineCapStyle(0);
        graphics.setLineJoinStyle(0);
        graphics.setLineWidth(0.5f);
        graphics.setStrokingColor(Color.BLACK);
        if (showColumnHeader) {
            // drawHeader returns its own height, so the body starts one row lower. gridStartY
            // keeps that top so the grid covers only the body, since the header strokes its own
            // outline.
            startY -= drawHeader(graphics, x, y, width);
        }
        
        final float gridStartY = startY;
        
        for (int rowIdx = 0; rowIdx < getRowCount(); ++rowIdx) {
            graphics.beginText();
            graphics.setFont(IGraphicsContext.EFontType.PLAIN, 11);
            // The row name's baseline sits 2 units above the row's bottom edge.
            graphics.setTextMatrix(x + 1.0f, startY - rowHeight + 2.0f);
            graphics.showText(getRowName(rowIdx), EReportAlign.LEFT);
            graphics.endText();
            
            float startX = x + rowHeaderWidth;
            for (int colIdx = 0; colIdx < getColumnCount(); ++colIdx) {
                drawCell(graphics, startX, startY, cellWidth, rowHeight, colIdx, rowIdx);
                startX += cellWidth;
            }
            
            startY -= rowHeight;
        }
        
        // The grid is drawn after all cells so its lines lie on top of the filled cell
        // backgrounds.
        drawGrid(graphics, x, gridStartY, cellWidth, rowHeight);
    }
    
    protected float drawHeader(IGraphicsContext graphics, float x, float y, float width) throws IOException {
        final float cellWidth = (width - rowHeaderWidth) / getColumnCount();
        
        graphics.addRect(x, y - rowHeight, width, rowHeight);
        graphics.stroke();
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        for (int colIdx = 0; colIdx < getColumnCount(); ++colIdx) {
            // Each name is centered on its column; for example, column 1 with cellWidth 50.2 and
            // header width 21 sits at x + 21 + 50.2 + 25.1.
            graphics.setTextMatrix(x + rowHeaderWidth + colIdx * cellWidth + cellWidth / 2.0f, y - 5);
            graphics.showText(getColumnName(colIdx), EReportAlign.CENTER);
        }
        graphics.endText();
        
        return rowHeight;
    }
    
    protected void drawGrid(IGraphicsContext graphics, float x, float y, float cellWidth, float cellHeight) throws IOException {
        // Draw row lines
        for (int horizontal = 0; horizontal <= getRowCount(); ++horizontal) {
            // rowCount + 1 horizontal lines bound rowCount rows, each spanning the row header plus
            // all columns.
            graphics.moveTo(x, y - horizontal * cellHeight);
            graphics.lineTo(x + rowHeaderWidth + getColumnCount() * cellWidth, y - horizontal * cellHeight);
        }
        
        // Draw column lines
        for (int vertical = 0; vertical <= 1 + getColumnCount(); ++vertical) {
            // Index 0 is the table's left edge, index 1 the right edge of the row header, and each
            // later index a column boundary, giving columnCount + 2 vertical lines.
            final float lineX = vertical == 0 ? x : x + rowHeaderWidth + (vertical - 1) * cellWidth;
            graphics.moveTo(lineX, y);
            graphics.lineTo(lineX, y - getRowCount() * cellHeight);
        }
        
        graphics.setStrokingColor(Color.BLACK);
        // The color is set right before the single stroke that renders all queued lines, so the
        // grid is black whatever color earlier calls left.
        graphics.stroke();
    }
    
    /**
     * Receives the cell's top-left corner; implementations draw downward from startY over
     * rowHeight.
     */
    protected abstract void drawCell(IGraphicsContext graphics, float startX, float startY, float cellWidth, float rowHeight, int colIdx, int rowIdx) throws IOException;
}
