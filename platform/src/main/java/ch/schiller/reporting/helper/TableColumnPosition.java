/*
 * Moves a PDF text line start across table columns through the graphics context's relative
 * offsets, keeping the running sum so one reset returns to the row's first column.
 */
package ch.schiller.reporting.helper;

import ch.schiller.reporting.IGraphicsContext;

import java.io.IOException;

/** Steps the text line start from column to column of a table row and back to the first column. */
public final class TableColumnPosition {

    private final IGraphicsContext context;
    /**
     * Sum of all increments since the last reset, e.g. 20 + 35 = 55, so reset moves by -55.
     */
    private float position;

    public TableColumnPosition(IGraphicsContext context) {
        this.context = context;
    }

    /** Moves the line start right by the column width in millimetres. */
    public void incrementPosition(float width) throws IOException {
        context.newLineAtOffset(width, 0);
        position += width;
    }

    /** Moves the line start back to where the row began. */
    public void reset() throws IOException {
        context.newLineAtOffset(-position, 0);
        position = 0;
    }
}
