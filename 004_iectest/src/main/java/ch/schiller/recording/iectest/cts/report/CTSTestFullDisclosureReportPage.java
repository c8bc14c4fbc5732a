/*
 * Renders a detail page for one recorded CTS test: an information block of labels and values, a
 * table of global measurements and a table of per-lead measurements, placed top-down at heights
 * 178, 150 and 105. The page-wide test results go to the base class, while this page's own
 * recording is held separately. Both tables are built fresh on each draw from the recording's
 * measurement data, and then draw themselves through the measurement table component they extend.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.cts.report.model.ReportAnalogCTSTest;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSRecording;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.io.IOException;

/**
 * Report-Page for the full disclosure information of a CTS test <br/>
 * Inhalt:
 * <ul>
 * <li>Testinformationen</li>
 * <li>Globale Test Messwerte (Abweichung)</li>
 * <li>Pro-Lead Test Messwerte (Abweichung)</li>
 * </ul>
 * 
 */
public class CTSTestFullDisclosureReportPage extends AbstractCTSReportPage {
	/**
	 * The recording whose name, time, signal, filters, result and measurements fill this page.
	 */
	private final ReportCTSRecording ctsTestData;

	/**
	 * @param testResults Test results
	 * @param ctsTestData CTS test that shall be printed on page
	 */
	public CTSTestFullDisclosureReportPage(ReportAnalogCTSTest testResults, ReportCTSRecording ctsTestData) {
		super(testResults);
		this.ctsTestData = ctsTestData;
	}

	@Override
	protected void drawContent(IGraphicsContext graphics) throws IOException {
		drawTestInformation(graphics, INSETS_IN_MM, 178);
		drawGlobalMeasurementsTable(graphics, INSETS_IN_MM, 150);
		drawLeadMeasurementsTable(graphics, INSETS_IN_MM, 105);
	}
	
	/**
	 * Writes all content in one text block. The labels are written first in bold, then the text
	 * position is reset to x + 35 at the same starting height, and the values are written in plain
	 * font. The values use the same leading of 15, so each value sits on its label's line.
	 */
	private void drawTestInformation(IGraphicsContext graphics, float x, float y) throws IOException {
		graphics.beginText();
		graphics.setLeading(15);
		graphics.setFont(IGraphicsContext.EFontType.BOLD, 10);
		graphics.setTextMatrix(x, y - 4);
		graphics.showText(I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.Testrun"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.TestTime"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.InputSignal"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.Filters"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.TestResult"), EReportAlign.LEFT);

		graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
		graphics.setTextMatrix(x + 35, y - 4);
		graphics.showText(ctsTestData.getTestName(), EReportAlign.LEFT);
		graphics.newLine();
		// Shows the test time in whatever form its toString produces.
		graphics.showText(ctsTestData.getTestTime().toString(), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(ctsTestData.getTestWaveDataType().name(), EReportAlign.LEFT);
		graphics.newLine();
		// The filter text is reached through the wave data and its metadata. A null at either step
		// would throw a NullPointerException.
		graphics.showText(ctsTestData.getTestWaveData().getMetaData().getFilterAsDisplayText(), EReportAlign.LEFT);
		graphics.newLine();
		// Shows the translated success or failure text, depending on whether the recording's
		// result is valid.
		graphics.showText(ctsTestData.isResultValid() ? 
				I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.TestResult.Success") :
				I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Info.TestResult.Failed"),
				EReportAlign.LEFT);
		graphics.endText();
	}

	private void drawGlobalMeasurementsTable(IGraphicsContext graphics, float x, float y) throws IOException {
		drawTitle(graphics,I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Section.Globals"),
				x, y, CONTENT_WIDTH_IN_MM);
		
		GlobalMeasurementsTable table = new GlobalMeasurementsTable(ctsTestData.getGlobalMeasurements());
		// The global table has a single value column, so it is drawn only 42 wide, 10 below its
		// title.
		table.draw(graphics, x, y - 10, 42);
	}
	
	private void drawLeadMeasurementsTable(IGraphicsContext graphics, float x, float y) throws IOException {
		drawTitle(graphics,I18N.translate(CTSTestFullDisclosureReportPage.class, "CTSTestFullDisclosureReportPage.Section.LeadMeasurements"),
				x, y, CONTENT_WIDTH_IN_MM);

		LeadMeasurementsTable table = new LeadMeasurementsTable(ctsTestData.getLeadMeasurements());
		// The lead table has one column per lead, so it spans the full content width.
		table.draw(graphics, x, y - 10, CONTENT_WIDTH_IN_MM);
	}
}
