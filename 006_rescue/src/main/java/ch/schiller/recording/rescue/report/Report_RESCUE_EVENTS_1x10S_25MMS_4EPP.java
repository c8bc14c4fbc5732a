/*
 * Builds landscape pages of defibrillator events for rescue recordings, with four 10-second events
 * on each page. attach takes the events selected by the report config from the recording's event
 * list, rounds the event count up to a multiple of four to get the page count and creates pages
 * with 0-based numbers. On each page addGrid and addEvent walk the same four slots, stacking 270
 * by 40 bands from y 135 down in steps of 45, and stop once the events run out. addGrid gives each
 * slot a coloured intervals layer and a grid; addEvent gives it an event body whose footer flag
 * comes from isFooterNeeded.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.ColoredIntervalsLayer;
import ch.schiller.recording.rescue.report.component.EventBodyDefi;
import ch.schiller.reporting.EImpedanceAmplitude;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Defi events 10s 25mm/s 4 events per page.
 */
public class Report_RESCUE_EVENTS_1x10S_25MMS_4EPP extends AbstractRescueReportFormat {

    public static final String KEY = "RESCUE_EVENTS_1x10S_25MMS_4EPP";

    /**
     * The number of slots per page; it is also the divisor for the page count and the modulus in
     * isFooterNeeded.
     */
    private static final int NUMBER_OF_EVENTS = 4;

    public Report_RESCUE_EVENTS_1x10S_25MMS_4EPP() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_RESCUE_EVENTS_1x10S_25MMS_4EPP.class, getKey(), locale);
    }

    @Override
    public void attach(final IReportContext context, final ReportData reportData) {
        final IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        final List<Event> events = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // Ceiling division on the event count: 6 events give 1 full page plus 2, so 2 pages; 8
        // give exactly 2; no selected events gives no pages.
        final int pageCount = (events.size() % NUMBER_OF_EVENTS == 0) ? events.size() / NUMBER_OF_EVENTS : (events.size() / NUMBER_OF_EVENTS) + 1;
        for (int pageNo = 0; pageNo < pageCount; pageNo++) {
            // pageNo stays 0-based here, unlike the continuous formats, because addGrid and
            // addEvent compute event indexes from it directly.
            context.addPage(createPage(reportData, events, pageNo));
        }
    }

    @Override
    public boolean supportsRecordingType(final ERecordingType recordingType) {
        return recordingType == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(final ELeadGroup leadGroup) {
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(final ReportData reportData) {
        final IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        final List<Event> defiEvents = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());
        // Requires defibrillator sample data and at least one selected event.
        return (recordingData.getDefiSampleData().isPresent() && !defiEvents.isEmpty());
    }

    private ReportPage createPage(final ReportData reportData, final List<Event> defiEvents, final int pageNo) {
        final List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        addGrid(fragments, reportData, defiEvents, pageNo);
        addEvent(fragments, reportData, defiEvents, pageNo);
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270, 175));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private void addGrid(final List<AbstractReportComponent> fragments, final ReportData reportData, final List<Event> defiEvents, final int pageNo) {
        int firstSample;
        // The slots sit at y 135, 90, 45 and 0, each 40 high with a gap of 5 between them.
        float y = 135;
        for (int i = 0; i < NUMBER_OF_EVENTS; i++) {
            // firstSample is the 1-based event number: on page 1, slot 2 gives 1 × 4 + 2 + 1 = 7,
            // which is list index 6.
            firstSample = pageNo * NUMBER_OF_EVENTS + i + 1;
            // On a short last page the loop stops early and the remaining slots stay empty; with 6
            // events, page 1 stops at firstSample 7.
            if (firstSample - 1 >= defiEvents.size()) {
                break; // last page
            }
            // Each interval layer is given its event and a 10 000 ms window length, matching the
            // 10-second event strip.
            fragments.add(new ColoredIntervalsLayer(reportData.getReportConfig(), 0, y, 270, 40, defiEvents.get(firstSample - 1),
                    10000L));
            fragments.add(new GridLayer(reportData.getReportConfig(), 0, y, 270, 40));
            y -= 45;
        }
    }

    private void addEvent(final List<AbstractReportComponent> fragments, final ReportData reportData, final List<Event> defiEvents, final int pageNo) {
        int firstSample;
        // Must start and step exactly like addGrid so each event body lands on its own grid band.
        float y = 135;
        for (int i = 0; i < NUMBER_OF_EVENTS; i++) {
            firstSample = pageNo * NUMBER_OF_EVENTS + i + 1;
            if (firstSample - 1 >= defiEvents.size()) {
                break; // last page
            }
            // The body gets a rhythm scale and an impedance scale, both at 25 mm/s, together with
            // the event, its 1-based number and the footer flag.
            fragments.add(new EventBodyDefi(reportData.getReportConfig(), 0, y, 270, 40, new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_10MMV),
                    new WaveScale(EWaveSpeed.SPEED_25MMS, EImpedanceAmplitude.AMPL_12MMOHM), defiEvents.get(firstSample - 1), firstSample,
                    isFooterNeeded(defiEvents, firstSample)));
            y -= 45;
        }
    }

    private boolean isFooterNeeded(final List<Event> defiEvents, final int firstSample) {
        // True for the fourth slot of a page or for the last selected event: with 6 events, event
        // numbers 4 and 6 get the footer, and 1 to 3 and 5 do not.
        return (firstSample % NUMBER_OF_EVENTS == 0) || (defiEvents.size() == firstSample);
    }
}
