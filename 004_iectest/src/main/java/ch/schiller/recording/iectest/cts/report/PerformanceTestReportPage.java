/*
 * Lays out one results page for a single waveform test, using the data object handed to the
 * constructor. The drawing override places three blocks down the page at fixed vertical offsets
 * from the left inset. The first is a label/value block with the verdict and device identity, the
 * second is a heading plus the global measurements table, and the third is a heading plus the
 * per-lead measurements table. The other overrides supply the localized title, subtitle, document
 * name and footer strings, all read from the same data object.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSWaveFormTest;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.io.IOException;

public class PerformanceTestReportPage
				extends AbstractReportPage {

	/**
	 * Single source for every value on the page; it is read on each call, so the output reflects
	 * the object's state at drawing time.
	 */
	private final ReportCTSWaveFormTest ctsTestData;

	public PerformanceTestReportPage(final ReportCTSWaveFormTest ctsTestData) {
		this.ctsTestData = ctsTestData;
	}

	@Override
	protected void drawContent(final IGraphicsContext graphics) throws IOException {
		// Offsets decrease from block to block (175, then 150, then 105), so each block sits below
		// the previous one. A block that grows taller needs the following offsets moved down.
		drawTestInformation(graphics, INSETS_IN_MM, 175);
		drawGlobalMeasurementsTable(graphics, INSETS_IN_MM, 150);
		drawLeadMeasurementsTable(graphics, INSETS_IN_MM, 105);
	}

	/**
	 * Writes two parallel text columns from the same baseline: bold labels at xOffset and plain
	 * values 35 units to the right. Each newLine in one column must be matched in the other, so
	 * the fourth value (serial number) stays level with the fourth label.
	 */
	private void drawTestInformation(final IGraphicsContext graphics, final float xOffset, final float yOffset) throws IOException {
		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.BOLD, 10);
		graphics.setTextMatrix(xOffset, yOffset - 4);
		graphics.setLeading(xOffset);
		graphics.showText(I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Info.TestResult"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Info.DeviceModel"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Info.DeviceVersion"), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Info.SerialNumber"), EReportAlign.LEFT);
		graphics.endText();

		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
		graphics.setTextMatrix(xOffset + 35, yOffset - 4);
		// Shows the localized Success text when the result is valid and the Failed text otherwise.
		graphics.showText(this.ctsTestData.isResultValid() ? I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Info.Success") : I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Info.Failed"),
										EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(this.ctsTestData.getDeviceModel(), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(this.ctsTestData.getDeviceVersion(), EReportAlign.LEFT);
		graphics.newLine();
		graphics.showText(this.ctsTestData.getDeviceSerialNo(), EReportAlign.LEFT);
		graphics.endText();
	}

	/**
	 * The heading baseline is 6 below yOffset and the table starts 10 below it, which leaves a gap
	 * between title and table. This table is drawn 42 wide, while the lead table uses the full
	 * content width.
	 */
	private void drawGlobalMeasurementsTable(final IGraphicsContext graphics, final float xOffset, final float yOffset) throws IOException {
		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.BOLD, 15);
		graphics.setTextMatrix(xOffset, yOffset - 6);
		graphics.showText(I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Section.Globals"), EReportAlign.LEFT);
		graphics.endText();

		final GlobalMeasurementsTable table = new GlobalMeasurementsTable(this.ctsTestData.getGlobalMeasurements());
		table.draw(graphics, xOffset, yOffset - 10, 42);
	}

	private void drawLeadMeasurementsTable(final IGraphicsContext graphics, final float xOffset, final float yOffset) throws IOException {
		graphics.beginText();
		graphics.setFont(IGraphicsContext.EFontType.BOLD, 15);
		graphics.setTextMatrix(xOffset, yOffset - 6);
		graphics.showText(I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Section.LeadMeasurements"), EReportAlign.LEFT);
		graphics.endText();

		final LeadMeasurementsTable table = new LeadMeasurementsTable(this.ctsTestData.getLeadMeasurements());
		table.draw(graphics, xOffset, yOffset - 10, CONTENT_WIDTH_IN_MM);
	}

	@Override
	protected String getTitle() {
		// The title key receives the waveform's enum constant name as its argument.
		return I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Title", this.ctsTestData.getTestWaveDataType().name());
	}

	@Override
	protected String getSubTitle() {
		return I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Subtitle");
	}

	@Override
	protected String getDocumentName() {
		return I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.DocumentName");
	}

	@Override
	protected String getFooterTextLeft() {
		return I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Footer.DeviceModel", this.ctsTestData.getDeviceModel(), this.ctsTestData.getDeviceVersion());
	}

	@Override
	protected String getFooterTextCenter() {
		// Shows the test time as a local date-time string without its zone, or an empty string
		// when no time is recorded.
		return this.ctsTestData.getTestTime() != null ? this.ctsTestData.getTestTime().toLocalDateTime().toString() : "";
	}

	@Override
	protected String getFooterTextRight() {
		return I18N.translate(PerformanceTestReportPage.class, "PerformanceTestReportPage.Footer.SerialNumber", this.ctsTestData.getDeviceSerialNo());
	}

}
