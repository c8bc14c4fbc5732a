/*
 * Draws one section of the event summary: rules along the top and bottom edges and a table with a
 * header row and one row per passed event. draw strokes the rules, then drawEventList writes the
 * header and rows in a single text block. Its column positions are built from cumulative offsets.
 */
package ch.schiller.recording.rescue.report.component;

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
import java.time.ZonedDateTime;
import java.util.List;

public final class SummaryBody extends AbstractReportComponent {

	private final List<Event> selectedEvents;

	/**
	 * Count of rows drawn before this section; numbering starts at lineIdx + 1.
	 */
	private final int lineIdx;

	public SummaryBody(final ReportConfig config, final List<Event> selectedEvents, final int lineIdx) {
		super(config, 0, 0, 270, 150);
		this.selectedEvents = selectedEvents;
		this.lineIdx = lineIdx;
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {

		context.setLineWidth(0.5f);
		context.setStrokingColor(Color.BLACK);
		context.setLineCapStyle(0);
		context.setLineJoinStyle(0);
		// The top and bottom rules are built as two subpaths and stroked together.
		context.moveTo(this.getAbsX(), this.getAbsY() + this.getHeight());
		context.lineTo(this.getAbsX() + this.getWidth(), this.getAbsY() + this.getHeight());
		context.moveTo(this.getAbsX(), this.getAbsY());
		context.lineTo(this.getAbsX() + this.getWidth(), this.getAbsY());
		context.stroke();

		this.drawEventList(context, selectedEvents, reportData.getRecording().getStartTime());
	}

	private void drawEventList(final IGraphicsContext content, final List<Event> events, final ZonedDateTime recordingStartTime) throws IOException {
		// line 1
		content.beginText();
		content.setNonstrokingColor(Color.BLACK);
		content.setTextMatrix(this.getAbsX(), this.getAbsY());
		content.setLeading(9.6f);
		content.setFont(IGraphicsContext.EFontType.BOLD, 8);
		// The header starts 145 units up, and cumulative offsets place the columns at x 0, 10, 30,
		// 90 and 170.
		content.newLineAtOffset(0, 145);
		content.showText("#");
		content.newLineAtOffset(10, 0);
		content.showText(I18N.translate(SummaryBody.class, "EventList.column.Time.Text", this.getConfig().getLocale()));
		content.newLineAtOffset(20, 0);
		content.showText(I18N.translate(SummaryBody.class, "EventList.column.Type.Text", this.getConfig().getLocale()));
		content.newLineAtOffset(60, 0);
		content.showText(I18N.translate(SummaryBody.class, "EventList.column.Text1.Text", this.getConfig().getLocale()));
		content.newLineAtOffset(80, 0);
		content.showText(I18N.translate(SummaryBody.class, "EventList.column.Text2.Text", this.getConfig().getLocale()));
		content.newLine();

		content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		final EventRenderer eventRenderer = new EventRenderer(new EventTypeRendererConfig(this.getConfig().getLocale()));
		// An empty list leaves only the header row.
		for (int index = 0; index < events.size(); index++) {
			final Event event = events.get(index);
			// first offset is at end of intro line
			content.newLine();
			// Returns from the last column to x 0, since 10 + 20 + 60 + 80 = 170.
			content.newLineAtOffset(-170, 0);
			// Numbering continues across sections, so with lineIdx 12 the first row shows 13.
			content.showText(String.valueOf(lineIdx + index + 1));
			content.newLineAtOffset(10, 0);
			// Shows absolute clock time from the recording start in the configured format, rather
			// than time relative to the recording.
			content.showText(eventRenderer.getAbsoluteTime(recordingStartTime, event, this.getConfig().getTimeFormat()));
			content.newLineAtOffset(20, 0);
			content.showText(eventRenderer.getEventType(event), 55);
			content.newLineAtOffset(60, 0);
			content.showText(eventRenderer.getEventText1(event), 75);
			content.newLineAtOffset(80, 0);
			content.showText(eventRenderer.getEventText2(event), 100);
		}
		content.endText();
	}
}
