/*
 * Prints a bold "Duration" label and the recording length beside it, in a 60 by 30 component
 * placed at 105, 150. draw writes the two strings in separate text blocks. getDuration works out
 * the value from the recording's start and end times, or from the end record event when the
 * recording has no end time.
 */
package ch.schiller.recording.rhythmecg.report.component;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.pdms.model.ETimeScaleFormat;
import ch.schiller.recording.rhythmecg.report.IRhythmEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.time.Duration;
import java.time.ZonedDateTime;

/**
 * Renders the measurement duration.
 */
public final class MeasurementHeader extends AbstractReportComponent {

    /**
     * The position and size passed to the base component are constants, so the header lands at the
     * same spot on every page that uses it.
     */
    public MeasurementHeader(final ReportConfig config) {
        super(config, 105f, 150f, 60f, 30f);
    }

    @Override
    public void draw(final IGraphicsContext content, final ReportData reportData) throws IOException {
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        content.setTextMatrix(getAbsX(), getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.BOLD, 8);
        content.newLineAtOffset(0, 30);
        content.showText("Duration");
        content.endText();

        // The value block resets the text matrix to the component origin, so its 20-point offset
        // is measured from the left edge, not from the end of the label.
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        content.setTextMatrix(getAbsX(), getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        content.newLineAtOffset(20, 30);
        content.showText(getDuration(reportData));
        content.endText();
    }

    private String getDuration(final ReportData reportData) {
        final IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();
        final ZonedDateTime startTime = recordingData.getRecording().getStartTime();
        final ZonedDateTime endTime = recordingData.getRecording().getEndTime();
        if (endTime == null) {
            // No end time on the recording: use the end record event instead.
            return ETimeScaleFormat.formatTime(
                    recordingData.getEventList().getSingleEvent(EEventType.END_RECORD).getTimestamp());
        }
        // Example: a start of 10:00 and an end of 10:30 give 1,800,000 ms, which formatTime turns
        // into the displayed text.
        final long duration = Duration.between(startTime, endTime).toMillis();
        return ETimeScaleFormat.formatTime(duration);
    }

}
