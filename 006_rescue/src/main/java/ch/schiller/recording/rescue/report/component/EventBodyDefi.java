/*
 * Draws a panel for one selected event. It plots the defibrillator ECG lead and, when present, the
 * impedance lead over a window of up to 5 s either side of the event. Optionally it prints scale
 * and filter labels. Above the panel it writes a header line with the event number, relative time,
 * type and text, plus the absolute time at the right. draw plots the traces and then calls two
 * text helpers; all of them read the constructor-set fields and share no other state.
 */
package ch.schiller.recording.rescue.report.component;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.event.renderer.EventRenderer;
import ch.schiller.ecg.pdms.model.event.renderer.EventTypeRendererConfig;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.ContinuousConfig;
import ch.schiller.reporting.component.rhythm.IEventListReportModel;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.time.ZonedDateTime;

public final class EventBodyDefi extends AbstractRhythm {

	private static final Color DEFI_CURVE = Color.BLACK;

	private static final Color IMPEDANCE_CURVE = Color.BLUE;

	/**
	 * Scale for the defibrillator trace; it also sizes the scale symbol and gives the footer label
	 * at x 5.
	 */
	private final WaveScale rhythmScale;

	/**
	 * Scale for the impedance trace, used only when impedance data is present; its label goes at x
	 * 40.
	 */
	private final WaveScale impedanceScale;

	/**
	 * Event the window is centred on; its timestamp is read as milliseconds from recording start.
	 */
	private final Event selectedEvent;

	private final int eventNumber;

	private final boolean drawFooter;

	public EventBodyDefi(final ReportConfig config, final float relX, final float relY, final float width, final float height,
			final WaveScale rhythmScale, final WaveScale impedanceScale, final Event selectedEvent, final int eventNumber,
			final boolean drawFooter) {
		super(config, relX, relY, width, height);
		this.rhythmScale = rhythmScale;
		this.impedanceScale = impedanceScale;
		this.selectedEvent = selectedEvent;
		this.eventNumber = eventNumber;
		this.drawFooter = drawFooter;
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		final IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();

		// Both traces use the component height minus a 10-unit margin as their amplitude limit.
		final float leadSectionHeight = this.getHeight() - 10;
		final SamplingFrequency samplingFrequency = recordingData.getDefiSampleData().get().getMetaData().getSamplingFrequency();
		// Recording length in milliseconds caps the window; for example, 60 000 samples at 500 Hz
		// give 120 000 ms.
		final int rhythmLength = (int) samplingFrequency.getMillisecondsForSamples(recordingData.getDefiSampleData().get().getSampleCount());

		// event may be near start or end, so clamp the window to the measurement
		final int starttime = selectedEvent.getTimestamp() - 5000 >= 0 ? selectedEvent.getTimestamp() - 5000 : 0;
		// For an event at 3000 ms in a 120 000 ms recording, the window becomes 0 to 8000 ms, so
		// it shortens rather than shifts.
		final int stoptime = selectedEvent.getTimestamp() + 5000 <= rhythmLength ? selectedEvent.getTimestamp() + 5000 : rhythmLength;

		// draw rhythm lead
		if (recordingData.getDefiSampleData().isPresent()) {
			final ContinuousConfig continuousConfig = new ContinuousConfig(rhythmScale, false, false, false, true);
			continuousConfig.setAmplitudeLimit(leadSectionHeight);
			continuousConfig.setLineColor(DEFI_CURVE);
			// The trace starts 10 units in and is centred in the lead section. The recording data
			// must also implement IEventListReportModel for this cast.
			drawContinousLead(context, //
					PM_MARKER, //
					recordingData.getDefiSampleData().get().getSampleList(EECGSignal.ECG_DEFI), //
					((IEventListReportModel) reportData.getRecordingData()).getEventList(), //
					reportData.getRecording().getStartTime(), //
					starttime, stoptime, //
					10, getHeight() - 5 - leadSectionHeight / 2, //
					continuousConfig);
			// The scale symbol sits at the left edge at half height; the speed is passed divided
			// by 10, so 25 mm/s becomes 2.5.
			drawScaleSymbol(context, 0, getHeight() / 2, rhythmScale.getMillimeterPerSecond() / 10.f, rhythmScale.getYScale());
		}

		// draw impedance lead
		if (recordingData.getImpedanceSampleData().isPresent()) {
			final ContinuousConfig continuousConfig = new ContinuousConfig(impedanceScale, false, false, false, true);
			continuousConfig.setAmplitudeLimit(leadSectionHeight);
			continuousConfig.setLineColor(IMPEDANCE_CURVE);
			// Uses the same window and origin as the rhythm lead, so the blue impedance curve
			// overlays the ECG.
			drawContinousLead(context, //
					NO_MARKER, //
					recordingData.getImpedanceSampleData().get().getSampleList(EECGSignal.DEFI_DELTA_Z1), //
					((IEventListReportModel) reportData.getRecordingData()).getEventList(), //
					reportData.getRecording().getStartTime(), //
					starttime, stoptime, //
					10, getHeight() - 5 - leadSectionHeight / 2, //
					continuousConfig);
		}

		// print labels if in footer mode
		if (drawFooter) {
			if (recordingData.getDefiSampleData().isPresent()) {
				this.drawScaleLabel(context, 5, 2, rhythmScale.toDisplayString(this.getLocale()), DEFI_CURVE);
				// The filter label comes from the defibrillator signal only; the impedance lead
				// gets a scale label but no filter label.
				this.drawFilterLabel(context, 2, recordingData.getDefiSampleData().get().getMetaData().getFilterAsDisplayText(false, this.getConfig().getLocale()));
			}

			if (recordingData.getImpedanceSampleData().isPresent()) {
				this.drawScaleLabel(context, 40, 2, impedanceScale.toDisplayString(this.getLocale()), IMPEDANCE_CURVE);
			}
		}

		// draw event time and event description
		final EventRenderer eventRenderer = new EventRenderer(new EventTypeRendererConfig(this.getConfig().getLocale()));
		drawEventTimeAndDescription(context, eventRenderer);
		drawEventAbsTimeLabel(context, recordingData.getRecording().getStartTime());
	}

	/**
	 * Draw event time and event description
	 */
	private void drawEventTimeAndDescription(final IGraphicsContext gfx, final EventRenderer eventRenderer) throws IOException {
		gfx.beginText();
		gfx.setNonstrokingColor(Color.BLACK);
		gfx.setTextMatrix(this.getAbsX(), this.getAbsY());
		gfx.setLeading(9.6f);
		gfx.setFont(IGraphicsContext.EFontType.BOLD, 8);

		// The header line sits 1 unit above the top edge; cumulative offsets put the number, time,
		// type and text at x 0, 10, 30 and 90.
		gfx.newLineAtOffset(0, this.getHeight() + 1);
		gfx.showText(String.valueOf(eventNumber));

		gfx.newLineAtOffset(10, 0);
		gfx.showText(eventRenderer.getRelativeTime(selectedEvent));

		gfx.newLineAtOffset(20, 0);
		gfx.showText(eventRenderer.getEventType(selectedEvent));

		gfx.newLineAtOffset(60, 0);
		gfx.showText(eventRenderer.getEventText1(selectedEvent));

		gfx.endText();
	}

	/**
	 * Draw absolute event time label
	 */
	private void drawEventAbsTimeLabel(final IGraphicsContext gfx, final ZonedDateTime startTime) throws IOException {
		gfx.beginText();
		gfx.setNonstrokingColor(Color.BLACK);
		gfx.setTextMatrix(this.getAbsX(), this.getAbsY());
		gfx.setLeading(9.6f);
		gfx.setFont(IGraphicsContext.EFontType.BOLD, 8);

		gfx.newLineAtOffset(this.getWidth(), this.getHeight() + 1);
		// Milliseconds become nanoseconds added to the recording start, so 90 500 ms adds 90.5 s.
		// The result is right-aligned on the right edge.
		gfx.showText(this.getConfig().formatDateTime(startTime.plusNanos(selectedEvent.getTimestamp() * 1_000_000L)), EReportAlign.RIGHT);

		gfx.endText();
	}
}
