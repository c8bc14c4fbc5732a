/*
 * Supplies the shared title, subtitle, document name and footers for every CTS report page, all
 * built from translated resources and the device data in the test results.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cts.report.model.ReportAnalogCTSTest;

public abstract class AbstractCTSReportPage extends AbstractReportPage {

	/**
	 * Shared with subclasses, which read their page data from it.
	 */
	protected final ReportAnalogCTSTest testResults;

	public AbstractCTSReportPage(final ReportAnalogCTSTest testResults) {
		this.testResults = testResults;
	}

	@Override
	protected String getTitle() {
		return I18N.translate(AbstractCTSReportPage.class, "CTSTestReport.Title");
	}

	@Override
	protected String getSubTitle() {
		return I18N.translate(AbstractCTSReportPage.class, "CTSTestReport.Subtitle");
	}

	@Override
	protected String getDocumentName() {
		return I18N.translate(AbstractCTSReportPage.class, "CTSTestReport.DocumentName");
	}

	@Override
	protected String getFooterTextLeft() {
		return I18N.translate(AbstractCTSReportPage.class, "CTSTestReport.Footer.DeviceModel",
				testResults.getDeviceModel(), testResults.getDeviceVersion());
	}

	@Override
	protected String getFooterTextCenter() {
		// Shows the test time as local date-time text with its zone dropped.
		return testResults.getTestDataTime().toLocalDateTime().toString();
	}

	@Override
	protected String getFooterTextRight() {
		return I18N.translate(AbstractCTSReportPage.class, "CTSTestReport.Footer.SerialNumber",
				testResults.getDeviceSerialNo());
	}

}
