/*
 * Fills a step-average slot that has no data. It draws the given title in bold and, below it, a
 * translated no-data message. The text is positioned from the top of a 50 by 165 area at the
 * caller's coordinates.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;

public class NoStepAverageHeader extends AbstractReportComponent
{
  private final String title;

  public NoStepAverageHeader(ReportConfig reportConfig,
      float relX, float relY,
      String title)
  {
    super(reportConfig, relX, relY, 50.0f, 165.0f);
    this.title = title;
  }

  @Override
  public void draw(IGraphicsContext context, ReportData reportData) throws IOException
  {
    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    // The origin moves to the top of the 165-high area, and the title goes 14 above it, the same
    // placement STMaxAverage uses for its title.
    context.setTextMatrix(getAbsX(), getAbsY() + 165.0f);
    context.setLeading(9.6f);
    // title
    context.setFont(IGraphicsContext.EFontType.BOLD, 9);
    context.newLineAtOffset(5.0f, 14.0f);
    context.showText(title);
    // no data message
    context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    // Two newLine calls leave one blank row between the title and the message.
    context.newLine();
    context.newLine();

    context.showText(I18N.translate(NoStepAverageHeader.class, "NoStepAverageHeader.NoDataAvailable"));
    context.endText();
  }
}
