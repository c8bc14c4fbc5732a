package ch.schiller.recording.iectest.common.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.model.AbstractReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/**
 * A footer component which draws a line across a given range in height of 6mm with a given font size of 10pt.
 * The text of the elements left, center, right can be overridden by inherit.
 */
public class FooterFragment extends AbstractReportComponent {
    /**
     * Initialize me at a given position with a given config.
     *
     * @param config Report configuration in millimeter.
     */
    public FooterFragment(ReportConfig config) {
        // Placed 6 mm up with a height of 6 mm, across the full 272 mm content width.
        super(config, 0.0f, 6.0f, AbstractReportPage.CONTENT_WIDTH_IN_MM, 6.0f);
    }

    /**
     * Draw footer fragment.
     *
     * @param graphics   Graphics context to draw on.
     * @param reportData The generated report data model.
     * @throws IOException if the drawing fails.
     */
    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        final AbstractReportModel reportModel = (AbstractReportModel)reportData.getRecordingData();
        
        graphics.setLineWidth(0.5f);
        graphics.setStrokingColor(Color.BLACK);
        graphics.setLineCapStyle(0);
        graphics.setLineJoinStyle(0);
        // The line runs along the top edge of the fragment, and the text baseline sits 6 mm below
        // it.
        graphics.moveTo(getAbsX(), getAbsY());
        graphics.lineTo(getAbsX() + getWidth(), getAbsY());
        graphics.stroke();
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        graphics.setTextMatrix(getAbsX(), getAbsY() - 6);
        graphics.showText(getFooterTextLeft(reportModel), EReportAlign.LEFT);
        // 136 is half of 272, the middle of the footer; 272 is its right edge, used for the
        // right-aligned text.
        graphics.setTextMatrix(getAbsX() + 136, getAbsY() - 6);
        graphics.showText(getFooterTextCenter(reportModel), EReportAlign.CENTER);
        graphics.setTextMatrix(getAbsX() + AbstractReportPage.CONTENT_WIDTH_IN_MM, getAbsY() - 6);
        graphics.showText(getFooterTextRight(reportModel), EReportAlign.RIGHT);
        graphics.endText();
    }
    
    /**
     * @param reportModel The report model.
     * @return The lower left footer text.
     */
    protected String getFooterTextLeft(AbstractReportModel reportModel) {
        return I18N.translate(FooterFragment.class, "FooterComponent.DeviceModel", reportModel.getDeviceModel(), reportModel.getDeviceVersion());
    }
    
    /**
     * @param reportModel The report model.
     * @return The lower center footer text.
     */
    protected String getFooterTextCenter(AbstractReportModel reportModel) {
        // Printed in ISO-8601 form by LocalDateTime.toString, where seconds and fractions appear
        // only when they are nonzero. A null test time throws NullPointerException here.
        return reportModel.getTestDataTime().toLocalDateTime().toString();
    }
    
    /**
     * @param reportModel The report model.
     * @return The lower right footer text.
     */
    protected String getFooterTextRight(AbstractReportModel reportModel) {
        // The serial number is passed as a format argument to the translated text, so its position
        // depends on the translation.
        return I18N.translate(FooterFragment.class, "FooterComponent.SerialNumber", reportModel.getDeviceSerialNo());
    }
}
