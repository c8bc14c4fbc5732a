/*
 * Renders the interval-measurement page: a block of device details, followed by a table of global
 * deviation statistics with a side panel of explanatory text. drawContent places both sections at
 * fixed heights; smaller y values lie lower on the page, as the row offsets subtracted from y
 * show. Each table row colours its mean and standard-deviation cells by the acceptability flags of
 * its NormTestGlobalDeviation, then writes the limits, the title and the values on top. The grid
 * and column headings are drawn after all rows, so their lines lie over the coloured backgrounds.
 * All figures come from testResults, which the base class holds.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;
import ch.schiller.recording.iectest.cts.report.model.ReportAnalogCTSTest;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/**
 * Seite mit EKG-Test-Summary <br/>
 * Inhalt:
 * <ul>
 * <li>Geräteinformationen</li>
 * <li>Intervallmessungen</li>
 * </ul>
 * 
 */
public final class CTSIntervalMeasurementsPage extends AbstractCTSReportPage {
	/**
	 * Font size for labels, values, headings and the calculation text; the threshold hints inside
	 * the table cells use size 6 instead.
	 */
	private static final int TEXT_SIZE = 11;

	/**
	 * @param testResults Test results
	 */
	public CTSIntervalMeasurementsPage(ReportAnalogCTSTest testResults) {
		super(testResults);
	}

	@Override
	protected void drawContent(IGraphicsContext graphics) throws IOException {
		drawDeviceInformationSection(graphics, INSETS_IN_MM, 170);
		drawIntervalMeasurementsSection(graphics, INSETS_IN_MM, 130);
	}

	/**
	 * Draws two text blocks that start at the same height: labels at x and values at x + 35. Both
	 * blocks emit the same sequence of lines, so each value lines up beside its label.
	 */
	private void drawDeviceInformationSection(IGraphicsContext graphics, float x, float y) throws IOException {
		drawTitle(graphics, I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.DeviceInfo.Title"), x, 180, CONTENT_WIDTH_IN_MM);
		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.PLAIN, TEXT_SIZE);
		graphics.setTextMatrix(x, y - 4);
		graphics.setLeading(x);
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.Info.DeviceModel"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.Info.DeviceVersion"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.Info.SerialNumber"), EReportAlign.LEFT);
		graphics.newLine();
		// The comment row appears only when a comment is present. The same test is repeated in the
		// value block below, so that both columns skip the row together and stay in step.
		if (Strings.isNotEmpty(testResults.getComment())) {
			graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.Info.Comment"), EReportAlign.LEFT);
			graphics.newLine();
		}
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.Info.ETMVersion"), EReportAlign.LEFT);
		graphics.endText();

		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.PLAIN, TEXT_SIZE);
		graphics.setTextMatrix(x + 35, y - 4);
		graphics.showText(testResults.getDeviceModel(), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(testResults.getDeviceVersion(), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(testResults.getDeviceSerialNo(), EReportAlign.LEFT);
		graphics.newLine();
		if (Strings.isNotEmpty(testResults.getComment())) {
			graphics.showText(testResults.getComment(), EReportAlign.LEFT);
			graphics.newLine();
		}
		graphics.showText(testResults.getETMVersion(), EReportAlign.LEFT);
		graphics.endText();
	}

	/**
	 * The table is 105 wide and starts at x, so the explanation placed at x + 130 begins 25 to the
	 * right of the table's right edge. Both start 15 below the section title.
	 */
	private void drawIntervalMeasurementsSection(IGraphicsContext graphics, float x, float y) throws IOException {
		drawTitle(graphics, I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.Title"), x, y, CONTENT_WIDTH_IN_MM);
		drawIntervalTable(graphics, x, y - 15, 105);
		drawDeviationCalculationInfo(graphics, x + 130, y - 15);
	}
	
	/**
	 * Splits width into three equal columns: title, mean deviation and standard deviation (105 / 3
	 * = 35 each). The position passed to drawIntervalRow is the row's top edge. Slot 0 is left for
	 * the column headings, slots 1–4 hold the global intervals, slot 5 stays empty as a separator,
	 * and slots 6–8 hold the wave durations. With y = 115 and cellHeight 7, the header spans
	 * 115–108, the P duration row spans 108–101, the gap spans 80–73 and the S duration row ends
	 * at 52.
	 */
	private void drawIntervalTable(IGraphicsContext graphics, float x, float y, float width) throws IOException {
		float cellWidth = width/3.0f;
		float cellHeight = 7;

		// global intervals
		drawIntervalRow(graphics, x, y - cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.PDUR.Title"),
				testResults.getGlobalStatistic(ECalculatedSignal.P_DUR));
		drawIntervalRow(graphics, x, y - 2 * cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.PQ.Title"),
				testResults.getGlobalStatistic(ECalculatedSignal.PQ));
		drawIntervalRow(graphics, x, y - 3 * cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.QRS.Title"),
				testResults.getGlobalStatistic(ECalculatedSignal.QRS));
		drawIntervalRow(graphics, x, y - 4 * cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.QT.Title"),
				testResults.getGlobalStatistic(ECalculatedSignal.QT));
		
		//separator
		
		// wave durations
		drawIntervalRow(graphics, x, y - 6 * cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.QDUR.Title"),
				testResults.getGlobalStatistic(ECTSMeasurement.Q_Duration));
		drawIntervalRow(graphics, x, y - 7 * cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.RDUR.Title"),
				testResults.getGlobalStatistic(ECTSMeasurement.R_Duration));
		drawIntervalRow(graphics, x, y - 8 * cellHeight, cellWidth, cellHeight,
				I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.SDUR.Title"),
				testResults.getGlobalStatistic(ECTSMeasurement.S_Duration));
		
		// Called after the rows, so the grid lines are stroked over the filled cell backgrounds.
		drawIntervalGrid(graphics, x, y, width, cellHeight, cellWidth);
	}

	/**
	 * Draws horizontal lines under the header, on both sides of the separator slot and at the
	 * bottom (y − 9·cellHeight). Two vertical dividers run the full height between the three
	 * columns. All segments are collected first and stroked by a single call.
	 */
	private void drawIntervalGrid(IGraphicsContext graphics, float x, float y, float width, float cellHeight,
			float cellWidth) throws IOException {
		graphics.moveTo(x, y-cellHeight);
		graphics.lineTo(x+width, y-cellHeight);
		graphics.moveTo(x, y-5*cellHeight);
		graphics.lineTo(x+width, y-5*cellHeight);
		graphics.moveTo(x, y-6*cellHeight);
		graphics.lineTo(x+width, y-6*cellHeight);
		graphics.moveTo(x, y-9*cellHeight);
		graphics.lineTo(x+width, y-9*cellHeight);
		graphics.moveTo(x+cellWidth, y);
		graphics.lineTo(x+cellWidth, y-9*cellHeight);
		graphics.moveTo(x+2*cellWidth, y);
		graphics.lineTo(x+2*cellWidth, y-9*cellHeight);
		graphics.stroke();
		
		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.PLAIN, TEXT_SIZE);
		// The headings are centred in the second and third columns, with their baseline 2 above
		// the header's lower line.
		graphics.setTextMatrix(x+cellWidth+cellWidth/2f, y-cellHeight+2);
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalTable.AverageDeviation.Title"), EReportAlign.CENTER);
		graphics.setTextMatrix(x+2*cellWidth+cellWidth/2f, y-cellHeight+2);
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalTable.StdDeviation.Title"), EReportAlign.CENTER);
		graphics.endText();
	}

	/**
	 * Expects y to be the row's top edge; the row fills down to y − cellHeight. entry is
	 * dereferenced at once, so a null statistic throws a NullPointerException. The backgrounds are
	 * filled before any text, so the text stays readable on top of them.
	 */
	private void drawIntervalRow(IGraphicsContext graphics, float x, float y, float cellWidth, float cellHeight,
			String rowTitle, NormTestGlobalDeviation entry) throws IOException {
		//Hintergründe einfügen
		graphics.setNonstrokingColor(entry.isMeanDiffAcceptable() ? SUCCESS_COLOR : FAILED_COLOR);
		graphics.addRect(x+cellWidth, y-cellHeight, cellWidth, cellHeight);
		graphics.fill();

		graphics.setNonstrokingColor(entry.isStdDevAcceptable() ? SUCCESS_COLOR : FAILED_COLOR);
		graphics.addRect(x+2*cellWidth, y-cellHeight, cellWidth, cellHeight);
		graphics.fill();
		
		graphics.beginText();
		// Resets the fill colour to black; otherwise the text would be drawn in the last
		// background colour.
		graphics.setNonstrokingColor(Color.BLACK);
		//Treshold einfügen
		graphics.setFont(IGraphicsContext.EFontType.PLAIN, 6);
		graphics.setTextMatrix(x+cellWidth+1, y-2.5f);
		// The cast truncates the limit toward zero, so a limit of 2.9 is shown as "[±2]". The hint
		// sits 2.5 below the cell's top edge, with an inset of 1 from its left.
		graphics.showText(String.format("[\u00B1%d]", (int)entry.getAcceptableMeanDiff()), EReportAlign.LEFT);
		graphics.setTextMatrix(x+2*cellWidth+1, y-2.5f);
		graphics.showText(String.format("[\u00B1%d]", (int)entry.getAcceptableStdDev()), EReportAlign.LEFT);
		
		graphics.setFont(IGraphicsContext.EFontType.PLAIN, TEXT_SIZE);
		
		//header einfügen
		graphics.setTextMatrix(x, y - cellHeight + 2);
		graphics.showText(rowTitle, EReportAlign.LEFT);
		
		//average deviation einfügen
		graphics.setTextMatrix(x+2*cellWidth-4, y-cellHeight+2);
		// Right-aligned 4 units short of the cell's right edge, with four decimals. String.format
		// without a locale uses the default locale, so the decimal separator follows it.
		graphics.showText(String.format("%.4f", entry.getMeanDiff()), EReportAlign.RIGHT);

		//standard deviation einfügen
		graphics.setTextMatrix(x+3*cellWidth-4, y-cellHeight+2);
		graphics.showText(String.format("%.4f", entry.getStdDev()), EReportAlign.RIGHT);
		graphics.endText();
	}
	
	/**
	 * Writes a bold heading at y − 5, then two translated paragraphs with leading 12. The first
	 * paragraph starts at y − 12, so its lines fall at y − 12, y − 24 and y − 36. The second
	 * paragraph is anchored at a fixed y − 45, whatever the length of the first, so a fourth line
	 * of the first paragraph would land at y − 48, below that anchor.
	 */
	private void drawDeviationCalculationInfo(IGraphicsContext graphics, float x, float y) throws IOException {

		graphics.beginText();
		graphics.setNonstrokingColor(Color.BLACK);
		graphics.setFont(IGraphicsContext.EFontType.BOLD, TEXT_SIZE);
		graphics.setTextMatrix(x, y - 5);
		graphics.showText(I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.Calculation.Title"), EReportAlign.LEFT);

		graphics.setFont(IGraphicsContext.EFontType.PLAIN, TEXT_SIZE);
		graphics.setLeading(12);
		graphics.setTextMatrix(x, y - 12);
		
		// text formatting
		String[] formatted1stSection = I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.Calculation.1stSection").split("\\n");
		for(String text : formatted1stSection) {
			graphics.showText(text, EReportAlign.LEFT);
			graphics.newLine();
		}
		graphics.setTextMatrix(x, y - 45);
		// text formatting
		String[] formatted2ndSection = I18N.translate(CTSIntervalMeasurementsPage.class, "CTSIntervalMeasurementPage.IntervalMeasurements.Calculation.2ndSection").split("\\n");
		for(String text : formatted2ndSection) {
			graphics.showText(text, EReportAlign.LEFT);
			graphics.newLine();
		}
		graphics.endText();
	}
}
