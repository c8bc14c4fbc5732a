/*
 * Draws the report heading: the title in bold 10 pt, then on the next line the calibration date
 * and time of the element in the CalibrationReportDataModel. The date line is left empty when the
 * model holds no element.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;

public class CalibrationReportTitle extends AbstractReportComponent {

  private final String title;

  public CalibrationReportTitle(final ReportConfig config, final String title) {
    super(config, 0F, 185F, 100F, 10F );
    this.title = title;
  }

  @Override
  public void draw(final IGraphicsContext content, final ReportData data) throws IOException {

    final CalibrationReportDataModel recordingData = (CalibrationReportDataModel) data.getRecordingData();
    final CalibrationHistoryElement element = recordingData.getElement();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    content.setTextMatrix(getAbsX(), getAbsY());
    content.setLeading(12F);
    content.setFont(IGraphicsContext.EFontType.BOLD, 10);
    // Moves the first baseline 6 units up from the component origin before the title is written.
    content.newLineAtOffset(0, 6);
    content.showText(this.title);
    content.newLine();
    content.setFont(IGraphicsContext.EFontType.PLAIN, 10);

    // A missing element only suppresses the date; the title is still drawn.
    if (element != null) {
      content.showText(this.getConfig().formatDateTime(element.getDateTime()));
    }

    content.endText();
  }

}
