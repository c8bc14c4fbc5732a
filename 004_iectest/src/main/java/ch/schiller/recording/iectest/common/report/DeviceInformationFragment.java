package ch.schiller.recording.iectest.common.report;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.recording.iectest.common.report.model.AbstractReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.io.IOException;

/**
 * A device information fragment. <br>
 * It shows the following information:<br>
 * - Device model<br>
 * - Device Version<br>
 * - Serial No<br>
 * - Comment<br>
 * - Used ETM Version<br>
 */
public class DeviceInformationFragment extends AbstractReportComponent {
    /**
     * Initialize me at a given position with a given config.
     *
     * @param config Report configuration in millimeter.
     * @param relY   Relative top position in millimeter.
     */
    public DeviceInformationFragment(ReportConfig config, float relY) {
        // A fixed block: the full 272 mm content width, 40 mm high, at x 0 relative to the config.
        super(config, 0.0f, relY, AbstractReportPage.CONTENT_WIDTH_IN_MM, 40.0f);
    }

    /**
     * Draw device information fragment.
     *
     * @param graphics   Graphics context to draw on.
     * @param reportData The generated report data model.
     * @throws IOException if the drawing fails.
     */
    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // The report data must hold an AbstractReportModel, otherwise this cast throws
        // ClassCastException.
        final AbstractReportModel reportModel = (AbstractReportModel)reportData.getRecordingData();
        
        AbstractReportPage.drawTitle(graphics, I18N.translate(DeviceInformationFragment.class, "DeviceInformationComponent.DeviceInfo.Title"), getAbsX(), getAbsY(), getWidth());
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        // The labels begin 12 mm below the top, under the title rule that drawTitle places 6 mm
        // below it.
        graphics.setTextMatrix(getAbsX(), getAbsY() - 12);
        // The value column below does not set its own leading and relies on this value staying in
        // effect.
        graphics.setLeading(10.8f);
        graphics.showText(I18N.translate(DeviceInformationFragment.class, "DeviceInformationComponent.Info.DeviceModel"), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(I18N.translate(DeviceInformationFragment.class, "DeviceInformationComponent.Info.DeviceVersion"), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(I18N.translate(DeviceInformationFragment.class, "DeviceInformationComponent.Info.SerialNumber"), EReportAlign.LEFT);
        graphics.newLine();
        // The comment row is skipped in both columns under the same condition, so the label and
        // value rows stay aligned.
        if (Strings.isNotEmpty(reportModel.getComment())) {
            graphics.showText(I18N.translate(DeviceInformationFragment.class, "DeviceInformationComponent.Info.Comment"), EReportAlign.LEFT);
            graphics.newLine();
        }
        graphics.showText(I18N.translate(DeviceInformationFragment.class, "DeviceInformationComponent.Info.ETMVersion"), EReportAlign.LEFT);
        graphics.endText();
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        // The values start 35 mm to the right of the labels, on the same baselines.
        graphics.setTextMatrix(getAbsX() + 35, getAbsY() - 12);
        graphics.showText(reportModel.getDeviceModel(), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(reportModel.getDeviceVersion(), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(reportModel.getDeviceSerialNo(), EReportAlign.LEFT);
        graphics.newLine();
        if (Strings.isNotEmpty(reportModel.getComment())) {
            graphics.showText(reportModel.getComment(), EReportAlign.LEFT);
            graphics.newLine();
        }
        graphics.showText(reportModel.getETMVersion(), EReportAlign.LEFT);
        graphics.endText();
    }
}
