/*
 * Draws a report page with one CTS statistics table. It has one row per norm waveform and one
 * column per standard 12-lead signal, and each cell is filled with a color for its state and shows
 * its formatted value. The page can add a chapter title above the table. The nested table class
 * supplies counts, names, an extra header row with the table type, and cell drawing to the shared
 * table fragment.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.report.AbstractTableFragment;
import ch.schiller.recording.iectest.cts.report.model.ReportAnalogCTSTest;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSStatisticsTable;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSStatisticsTableRow;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CTSAmplitudeMeasurementsPage extends AbstractCTSReportPage {

    private final ReportCTSStatisticsTable tableData;
    /**
     * Lets only the first of several such pages carry the chapter title, while the table stays at
     * the same height either way.
     */
    private final boolean showChapterTitle;

    public CTSAmplitudeMeasurementsPage(final ReportAnalogCTSTest testResults, final ReportCTSStatisticsTable tableData, final boolean showChapterTitle) {
        super(testResults);
        this.tableData = tableData;
        this.showChapterTitle = showChapterTitle;
    }

    @Override
    protected void drawContent(final IGraphicsContext graphics) throws IOException {
        if (showChapterTitle) {
            drawTitle(graphics, I18N.translate(CTSAmplitudeMeasurementsPage.class, "CTSAmplitudeMeasurementsPage.AmplitudeMeasurements.Title"), INSETS_IN_MM, 180,
                    CONTENT_WIDTH_IN_MM);
        }
        final AmplitudeMeasurementsTable table = new AmplitudeMeasurementsTable(tableData);
        table.draw(graphics, INSETS_IN_MM, 170, CONTENT_WIDTH_IN_MM);
    }

    private static final class AmplitudeMeasurementsTable extends AbstractTableFragment {

        /**
         * Columns follow the standard order of the standard 12-lead set, and drawCell uses the
         * same list to look up each cell's signal.
         */
        private static final List<ISignal> COLS = ELeadConfiguration.Standard12.getSignals(ELeadOrder.STANDARD);
        /**
         * Rows are all norm values in declaration order, and drawCell relies on row i of the
         * statistics table matching norm value i of this list.
         */
        private static final List<ECTSNormData> ROWS = Arrays.asList(ECTSNormData.values());
        private final ReportCTSStatisticsTable statisticsTable;

        AmplitudeMeasurementsTable(final ReportCTSStatisticsTable statisticsTable) {
            super(true, DEFAULT_ROW_HEIGHT);
            this.statisticsTable = statisticsTable;
        }

        @Override
        protected int getColumnCount() {
            return COLS.size();
        }

        @Override
        protected String getColumnName(final int colIdx) {
            return COLS.get(colIdx).getDisplayName();
        }

        @Override
        protected int getRowCount() {
            return ROWS.size();
        }

        @Override
        protected String getRowName(final int rowIdx) {
            return ROWS.get(rowIdx).name();
        }

        /**
         * Draws a boxed row with the table type name first, then lets the base class draw the
         * column headers one row lower. It returns both heights so the body starts below them.
         */
        @Override
        protected float drawHeader(final IGraphicsContext graphics, final float x, final float y, final float width) throws IOException {
            graphics.setLineWidth(0.5f);
            graphics.setStrokingColor(Color.BLACK);
            graphics.addRect(x, y - getRowHeight(), width, getRowHeight());
            graphics.stroke();
            graphics.beginText();
            graphics.setFont(IGraphicsContext.EFontType.PLAIN, 11);
            // Centers the text horizontally and places its baseline 5 units below the top of the
            // header box.
            graphics.setTextMatrix(x + width / 2, y - 5);
            graphics.showText(statisticsTable.getTableType().getDisplayName(), EReportAlign.CENTER);
            graphics.endText();
            return getRowHeight() + super.drawHeader(graphics, x, y - getRowHeight(), width);
        }

        @Override
        protected void drawCell(final IGraphicsContext graphics, final float startX, final float startY, final float cellWidth, final float rowHeight,
                final int colIdx, final int rowIdx) throws IOException {
            final ReportCTSStatisticsTableRow.EState state = statisticsTable.getTableRows().get(rowIdx).getState(COLS.get(colIdx));
            graphics.addRect(startX, startY - rowHeight, cellWidth, rowHeight);
            // SUCCESS and WARNING get their own colors, and any other state, including null, is
            // drawn in the failure color.
            graphics.setNonstrokingColor((state == ReportCTSStatisticsTableRow.EState.SUCCESS) ? SUCCESS_COLOR
                    : ((state == ReportCTSStatisticsTableRow.EState.WARNING) ? WARNING_COLOR : FAILED_COLOR));
            graphics.fill();
            // Resets the fill to black so the cell text is not drawn in the background color.
            graphics.setNonstrokingColor(Color.BLACK);
            graphics.beginText();
            graphics.setFont(IGraphicsContext.EFontType.PLAIN, 11);
            // Places the centered text baseline 2 units above the bottom of the cell.
            graphics.setTextMatrix(startX + cellWidth / 2, startY - rowHeight + 2);
            graphics.showText(statisticsTable.getTableRows().get(rowIdx).getFormattedValue(COLS.get(colIdx)),
                    EReportAlign.CENTER);
            graphics.endText();
        }
    }
}
