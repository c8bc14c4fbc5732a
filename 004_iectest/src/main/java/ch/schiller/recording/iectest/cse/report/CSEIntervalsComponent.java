/*
 * Draws the interval section of the CSE report. It shows a title, a table of global deviation
 * statistics for P duration, PQ, QRS and QT, and a translated block that explains the calculation.
 * The data model is read from ReportData at draw time. Each table row colours its mean-difference
 * and standard-deviation cells by whether they pass, then prints the limits and values. Y
 * coordinates decrease downward: rows and text are placed by subtracting from the component's top.
 */
package ch.schiller.recording.iectest.cse.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cse.report.model.AnalogCSEReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

public final class CSEIntervalsComponent extends AbstractReportComponent {

    public CSEIntervalsComponent(final ReportConfig config, final float relY) {
        // Spans the full content width and 80 units of height at the given relative Y.
        super(config, 0f, relY, AbstractReportPage.CONTENT_WIDTH_IN_MM, 80f);
    }

    @Override
    public void draw(final IGraphicsContext graphics, final ReportData reportData) throws IOException {

        // The recording data must be an AnalogCSEReportModel; any other type throws
        // ClassCastException.
        final AnalogCSEReportModel dataModel = (AnalogCSEReportModel) reportData.getRecordingData();

        AbstractReportPage.drawTitle(graphics, I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.Title"), getAbsX(), getAbsY(), getWidth());

        // The table is 105 wide and starts 15 below the top. The text block starts 130 from the
        // left, which leaves a 25 gap after the table.
        drawIntervalTable(graphics, getAbsX(), getAbsY() - 15f, 105f, dataModel);
        drawDeviationCalculationInfo(graphics, getAbsX() + 130f, getAbsY() - 15f);
    }

    private void drawIntervalTable(final IGraphicsContext graphics, final float x, final float y, final float width, final AnalogCSEReportModel dataModel) throws IOException {

        // 105 / 3 = 35 per column. Column 0 holds the row titles, column 1 the mean difference and
        // column 2 the standard deviation.
        final float cellWidth = width / 3f;
        final float cellHeight = 7f;

        // Row k's top is y - k*7. The band from y down to y - 7 is the header row, drawn by the
        // grid method.
        drawIntervalRow(graphics, x, y - cellHeight, cellWidth, cellHeight, I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.PDUR.Title"),
            dataModel.getGlobalStatistic(ECalculatedSignal.P_DUR));
        drawIntervalRow(graphics, x, y - 2 * cellHeight, cellWidth, cellHeight, I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.PQ.Title"),
            dataModel.getGlobalStatistic(ECalculatedSignal.PQ));
        drawIntervalRow(graphics, x, y - 3 * cellHeight, cellWidth, cellHeight, I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.QRS.Title"),
            dataModel.getGlobalStatistic(ECalculatedSignal.QRS));
        drawIntervalRow(graphics, x, y - 4 * cellHeight, cellWidth, cellHeight, I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.QT.Title"),
            dataModel.getGlobalStatistic(ECalculatedSignal.QT));

        // The grid is drawn after the rows so its lines paint over the coloured cell fills.
        drawIntervalGrid(graphics, x, y, width, cellHeight, cellWidth);
    }


    private void drawIntervalGrid(final IGraphicsContext graphics, final float x, final float y, final float width, final float cellHeight, final float cellWidth) throws IOException {

        // Horizontal lines are drawn only under the header and at the bottom of the fourth data
        // row (y - 35). The two vertical separators at 35 and 70 span all five rows. No outer
        // border is drawn.
        graphics.moveTo(x, y - cellHeight);
        graphics.lineTo(x + width, y - cellHeight);

        graphics.moveTo(x, y - 5 * cellHeight);
        graphics.lineTo(x + width, y - 5 * cellHeight);

        graphics.moveTo(x + cellWidth, y);
        graphics.lineTo(x + cellWidth, y - 5 * cellHeight);

        graphics.moveTo(x + 2 * cellWidth, y);
        graphics.lineTo(x + 2 * cellWidth, y - 5 * cellHeight);
        graphics.stroke();

        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);

        // The header labels are centred in columns 1 and 2, with their baseline 2 above the bottom
        // of the header row.
        graphics.setTextMatrix(x + cellWidth + cellWidth / 2f, y - cellHeight + 2f);
        graphics.showText(I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalTable.AverageDeviation.Title"), EReportAlign.CENTER);

        graphics.setTextMatrix(x + 2 * cellWidth + cellWidth / 2f, y - cellHeight + 2f);
        graphics.showText(I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalTable.StdDeviation.Title"), EReportAlign.CENTER);

        graphics.endText();
    }

    private void drawIntervalRow(final IGraphicsContext graphics, final float x, final float y, final float cellWidth, final float cellHeight,
                                 String rowTitle, final NormTestGlobalDeviation entry)
        throws IOException {

        // Here y is the row's top, so the filled cell spans from y - 7 up to y. For the first data
        // row that is y0 - 14 to y0 - 7.
        graphics.setNonstrokingColor(entry.isMeanDiffAcceptable() ? AbstractReportPage.SUCCESS_COLOR : AbstractReportPage.FAILED_COLOR);
        graphics.addRect(x + cellWidth, y - cellHeight, cellWidth, cellHeight);
        graphics.fill();

        graphics.setNonstrokingColor(entry.isStdDevAcceptable() ? AbstractReportPage.SUCCESS_COLOR : AbstractReportPage.FAILED_COLOR);
        graphics.addRect(x + 2 * cellWidth, y - cellHeight, cellWidth, cellHeight);
        graphics.fill();

        graphics.beginText();

        // Resets the colour to black so the text is not drawn in the pass or fail fill colour.
        graphics.setNonstrokingColor(Color.BLACK);

        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 6);
        graphics.setTextMatrix(x + cellWidth + 1f, y - 2.5f);
        // Small 6-point limits near the top left of each cell. The cast truncates, so a limit of
        // 2.9 prints "[±2]".
        graphics.showText(String.format("[\u00b1%d]", (int)entry.getAcceptableMeanDiff()), EReportAlign.LEFT);

        graphics.setTextMatrix(x + 2 * cellWidth + 1f, y - 2.5f);
        graphics.showText(String.format("[\u00b1%d]", (int)entry.getAcceptableStdDev()), EReportAlign.LEFT);

        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        graphics.setTextMatrix(x, y - cellHeight + 2f);
        graphics.showText(rowTitle, EReportAlign.LEFT);

        // The values are right-aligned 4 units inside each column's right edge, with four
        // decimals; 1.23456 prints "1.2346".
        graphics.setTextMatrix(x + 2 * cellWidth - 4f, y - cellHeight + 2f);
        graphics.showText(String.format("%.4f", entry.getMeanDiff()), EReportAlign.RIGHT);

        graphics.setTextMatrix(x + 3 * cellWidth - 4f, y - cellHeight + 2f);
        graphics.showText(String.format("%.4f", entry.getStdDev()), EReportAlign.RIGHT);

        graphics.endText();
    }


    private void drawDeviationCalculationInfo(final IGraphicsContext graphics, final float x, final float y) throws IOException {

        graphics.beginText();
        graphics.setNonstrokingColor(Color.BLACK);

        graphics.setFont(IGraphicsContext.EFontType.BOLD, 10);
        graphics.setTextMatrix(x, y - 5f);
        graphics.showText(I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.Calculation.Title"), EReportAlign.LEFT);

        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        // newLine moves down by the 12-unit leading. The translated text is split at newline
        // characters and each piece is printed on its own line, starting 12 below the top.
        graphics.setLeading(12f);
        graphics.setTextMatrix(x, y - 12f);
        for(final String line : I18N.translate(CSEIntervalsComponent.class, "CSEIntervalsComponent.IntervalMeasurements.Calculation").split("\\n"))
        {
            graphics.showText(line, EReportAlign.LEFT);
            graphics.newLine();
        }

        graphics.endText();
    }

}
