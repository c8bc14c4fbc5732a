/*
 * Draws one slice of an event table: a bold headline of five columns, then one plain row per event
 * in the list given at construction. Unless the printout is thermal, rules are stroked along both
 * horizontal edges first. Row numbers start at lineIdx + 1, so a body given the count of earlier
 * rows continues their numbering. Cell texts come from an EventRenderer built for the report
 * locale.
 */
package ch.schiller.recording.exercise.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.event.renderer.EventRenderer;
import ch.schiller.ecg.pdms.model.event.renderer.EventTypeRendererConfig;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

public final class EventlistBody extends AbstractReportComponent
{

  /**
   * Stored as passed, not copied; draw reads whatever the list holds at that time.
   */
  private final List<Event> selectedEvents;
  /**
   * Zero-based count of rows before this body; the first row drawn is numbered lineIdx + 1.
   */
  private final int lineIdx;

  public EventlistBody(ReportConfig reportConfig, List<Event> selectedEvents, int lineIdx)
  {
    super(reportConfig, 0.0f, 0.0f, 270.0f, 150.0f);
    this.selectedEvents = selectedEvents;
    this.lineIdx = lineIdx;
  }

  @Override
  public void draw(IGraphicsContext context, ReportData reportData) throws IOException
  {
    if (!getConfig().isThermalPrintout()) // no frame and no title for thermal
    {
      context.setLineWidth(0.5F);
      context.setStrokingColor(Color.BLACK);
      context.setLineCapStyle(0);
      context.setLineJoinStyle(0);
      context.moveTo(getAbsX(), getAbsY() + getHeight());
      context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
      context.moveTo(getAbsX(), getAbsY());
      context.lineTo(getAbsX() + getWidth(), getAbsY());
      context.stroke();
    }

    drawEventList(context, this.selectedEvents);
  }

  private void drawEventList(IGraphicsContext context, List<Event> selectedEvents) throws IOException
  {
    context.beginText();
    context.setNonstrokingColor(Color.BLACK);
    context.setTextMatrix(getAbsX(), getAbsY());
    context.setLeading(9.6f);
    // headline
    context.setFont(IGraphicsContext.EFontType.BOLD, 8);
    // With the 150 height, the headline baseline is 145 above the origin.
    context.newLineAtOffset(0.0f, getHeight() - 5.0f); // we start at the top
    context.showText("#");
    // Each offset is relative to the previous line start, so the headline columns sit at x 0, 5,
    // 20, 50 and 135.
    context.newLineAtOffset(5.0f, 0.0f);
    context.showText(I18N.translate(EventlistBody.class, "EventList.column.Time.Text", getLocale()));
    context.newLineAtOffset(15.0f, 0.0f);
    context.showText(I18N.translate(EventlistBody.class, "EventList.column.Type.Text", getLocale()));
    context.newLineAtOffset(30.0f, 0.0f);
    context.showText(I18N.translate(EventlistBody.class, "EventList.column.Text1.Text", getLocale()));
    context.newLineAtOffset(85.0f, 0.0f);
    context.showText(I18N.translate(EventlistBody.class, "EventList.column.Text2.Text", getLocale()));

    // This newLine and the one at the start of each loop pass leave a blank row between the
    // headline and the first event.
    context.newLine();
    // one row per event, columns aligned with the headline
    context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    EventRenderer renderer = new EventRenderer(new EventTypeRendererConfig(getLocale()));
    // An empty list draws only the headline.
    for (int idx = 0; idx < selectedEvents.size(); idx++)
    {
      Event event = selectedEvents.get(idx);
      context.newLine();
      // After newLine the line start is still at x 135 from the last column, so -135 returns to
      // column 0 before the row number is drawn.
      context.newLineAtOffset(-135.0f, 0.0f);
      context.showText(String.valueOf(lineIdx + idx +1));
      context.newLineAtOffset(5.0f, 0.0f);
      context.showText(renderer.getRelativeTime(event));
      context.newLineAtOffset(15.0f, 0.0f);
      context.showText(renderer.getEventType(event), 30);
      context.newLineAtOffset(30.0f, 0.0f);
      context.showText(renderer.getEventText1(event), 85);
      context.newLineAtOffset(85.0f, 0.0f);
      context.showText(renderer.getEventText2(event), 135);
    }
    context.endText();
  }
}
