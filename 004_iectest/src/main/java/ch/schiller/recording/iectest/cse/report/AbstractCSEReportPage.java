/*
 * Base for CSE report pages. It supplies the translated title, subtitle and document name. The
 * footer texts are built from the shared AnalogCSEReportModel: device model and version on the
 * left, test time in the center and serial number on the right.
 */
package ch.schiller.recording.iectest.cse.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cse.report.model.AnalogCSEReportModel;

public abstract class AbstractCSEReportPage extends AbstractReportPage {

    /**
     * The model must have its device fields and test time filled in before the footers are drawn.
     */
    protected final AnalogCSEReportModel testResults;

    public AbstractCSEReportPage(final AnalogCSEReportModel testResults) {
        this.testResults = testResults;
    }

    @Override
    protected String getTitle() {
        return I18N.translate(AbstractCSEReportPage.class, "CSETestReport.Title");
    }

    @Override
    protected String getSubTitle() {
        return I18N.translate(AbstractCSEReportPage.class, "CSETestReport.Subtitle");
    }

    @Override
    protected String getDocumentName() {
        return I18N.translate(AbstractCSEReportPage.class, "CSETestReport.DocumentName");
    }

    @Override
    protected String getFooterTextLeft() {
        return I18N.translate(AbstractCSEReportPage.class, "CSETestReport.Footer.DeviceModel", this.testResults.getDeviceModel(), this.testResults.getDeviceVersion());
    }

    @Override
    protected String getFooterTextCenter() {
        // Drops the zone and prints the ISO local form. This fails with NullPointerException if no
        // test time was set.
        return this.testResults.getTestDataTime().toLocalDateTime().toString();
    }

    @Override
    protected String getFooterTextRight() {
        return I18N.translate(AbstractCSEReportPage.class, "CSETestReport.Footer.SerialNumber", this.testResults.getDeviceSerialNo());
    }


}
