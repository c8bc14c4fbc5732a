/*
 * Draws up to two right-aligned lines in a box at 170, 184 that is 100 wide and 10 high. The bold
 * line carries the configured header text. A plain line below it carries the device model, with
 * its version, and appears only when the report has a recording whose model is set.
 */
package ch.schiller.reporting.component;

import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/** The right part of the page header: the institution of the settings and the recording device. */
public class CompanyHeader extends AbstractReportComponent {

    public CompanyHeader(ReportConfig config) {
        super(config, 170f, 184f, 100f, 10f);
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // Both lines use the box's right edge as their anchor, with RIGHT alignment and the box
        // width given to showText, so their ends line up.
        float right = getAbsX() + getWidth();
        graphics.beginText();
        graphics.setNonstrokingColor(Color.BLACK);
        graphics.setFont(EFontType.BOLD, 9);
        graphics.setTextMatrix(right, getAbsY() + 5.5f);
        String headerText = getConfig().getHeaderText();
        // A null header text becomes an empty string, so the bold line is still placed and
        // showText never gets null.
        graphics.showText(headerText == null ? "" : headerText, EReportAlign.RIGHT, getWidth(), "...");
        Recording recording = reportData == null ? null : reportData.getRecording();
        if (recording != null && recording.getDeviceModel() != null) {
            graphics.setFont(EFontType.PLAIN, 7);
            graphics.setTextMatrix(right, getAbsY() + 1.5f);
            // A model "A" with version "2" gives "A 2"; with a null version only "A" is shown,
            // with no trailing space.
            String device = recording.getDeviceModel() + (recording.getDeviceVersion() == null ? "" : " " + recording.getDeviceVersion());
            graphics.showText(device, EReportAlign.RIGHT, getWidth(), "...");
        }
        graphics.endText();
    }
}
