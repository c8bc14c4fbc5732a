/*
 * Prints the RescueTestData recording with each of the 17 rescue report formats through
 * ReportBuilder to a PDF in a temp folder, then reads it back with PDFBox to check page counts and
 * text. data wraps the recording in a RescueReportModel, with its four numbers passed as given and
 * an empty option set. The last test strips out events, waves and trends to check which formats
 * then decline the data.
 */
package ch.schiller.recording.rescue.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.recording.rescue.RescueTestData;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportBuilder;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** The 17 rescue report formats print the test recording (3.5 minutes) to PDF. */
class RescueReportsTest {

    private static ReportData data(RescueData rescue) {
        // EnumSet.noneOf gives an empty option set.
        return new ReportData(new RescueReportModel(rescue, 90, 120, 40, 60), new ReportConfig(new GenericReportConfig()),
                EnumSet.noneOf(ch.schiller.license.model.EOption.class));
    }

    @Test
    void everyFormatPrintsItsPagesOfTheRecording() throws Exception {
        ReportData data = data(RescueTestData.rescueData());
        // The event-based page counts follow the events the report config selects, so they change
        // with rescueEvents or the default selection.
        int events = data.getReportConfig().getSelectedEvents(((RescueReportModel) data.getRecordingData()).getEventList()).size();
        Map<IReportFormat, Integer> pages = new LinkedHashMap<>();
        // At 25 mm/s the 3.5 minutes take 2 pages, 4 in the _1M variants, and 1 at the slower
        // speeds.
        pages.put(new Report_RESCUE_CONTINUOUS_25MMS(), 2);
        pages.put(new Report_RESCUE_CONTINUOUS_25MMS_1M(), 4);
        pages.put(new Report_RESCUE_CONTINUOUS_12p5MMS(), 1);
        pages.put(new Report_RESCUE_CONTINUOUS_6p25MMS(), 1);
        pages.put(new Report_RESCUE_DEFI_CONTINUOUS_25MMS(), 2);
        pages.put(new Report_RESCUE_DEFI_CONTINUOUS_25MMS_1M(), 4);
        pages.put(new Report_RESCUE_DEFI_CONTINUOUS_12p5MMS(), 1);
        pages.put(new Report_RESCUE_DEFI_CONTINUOUS_6p25MMS(), 1);
        pages.put(new Report_RESCUE_ECG_CONTINUOUS_25MMS(), 2);
        pages.put(new Report_RESCUE_ECG_CONTINUOUS_25MMS_1M(), 4);
        pages.put(new Report_RESCUE_ECG_CONTINUOUS_12p5MMS(), 1);
        pages.put(new Report_RESCUE_ECG_CONTINUOUS_6p25MMS(), 1);
        // Four events per page, rounded up, e.g. 22 events give (22 + 3) / 4 = 6 pages.
        pages.put(new Report_RESCUE_EVENTS_1x10S_25MMS_4EPP(), (events + 3) / 4);
        pages.put(new Report_RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP(), 1);
        // 40 events per page, rounded up in the same way.
        pages.put(new Report_RESCUE_SUMMARY_1PAGE(), (events + 39) / 40);
        pages.put(new Report_RESCUE_TREND_1PAGE(), 1);
        pages.put(new Report_RESCUE_CPR_1PAGE(), 1);
        Path folder = Files.createTempDirectory("rescue-reports");
        for (Map.Entry<IReportFormat, Integer> format : pages.entrySet()) {
            IReportFormat report = format.getKey();
            // The report key is the failure message, so a failed check names its format.
            assertTrue(report.supportsReportData(data) && report.supportsLeadGroup(data.getLeadConfiguration().getLeadGroup()),
                    report.getKey());
            assertFalse(report.getDisplayName(Locale.ENGLISH).equals(report.getKey()), report.getKey());
            Path pdf = folder.resolve(report.getKey() + ".pdf");
            ReportBuilder.createReport(report).data(data).pdf(pdf).store();
            // try-with-resources closes the document after its pages are counted.
            try (PDDocument document = PDDocument.load(pdf.toFile())) {
                assertEquals(format.getValue(), document.getNumberOfPages(), report.getKey());
            }
        }
    }

    @Test
    void theCprPageListsTheCyclesAndTheStatistics() throws Exception {
        Path pdf = Files.createTempFile("cpr", ".pdf");
        ReportBuilder.createReport(new Report_RESCUE_CPR_1PAGE()).data(data(RescueTestData.rescueData())).pdf(pdf).store();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            String text = new PDFTextStripper().getText(document);
            // 91.4% is 160 s of compression (26–146 s and 160–200 s) over the 175 s resuscitation
            // span; 3:30 is the 210 s duration, and #1 to #3 are the three cycles.
            for (String shown : List.of("Shocks delivered", "Compression rate", "#1", "#2", "#3", "91.4%", "3:30")) {
                assertTrue(text.contains(shown), shown + " in " + text);
            }
        }
    }

    @Test
    void eventFormatsNeedTheirEventsAndWaveFormatsTheirWaves() {
        RescueData rescue = RescueTestData.rescueData();
        // Drops the MANUAL event, keeps only the first sample list (ECG I–III) and removes all
        // trends.
        rescue.setEventList(RescueTestData.events(rescue.getEventList().getAllEvents().stream()
                .filter(e -> e.getEventType() != EEventType.MANUAL).toArray(Event[]::new)));
        rescue.setSampleLists(List.of(rescue.getSampleLists().get(0)));
        rescue.setTrendDataLists(List.of());
        ReportData data = data(rescue);
        // The reduced data is declined by these four formats but still accepted by the ECG-only
        // wave format and the CPR page.
        assertFalse(new Report_RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP().supportsReportData(data));
        assertFalse(new Report_RESCUE_CONTINUOUS_25MMS().supportsReportData(data));
        assertFalse(new Report_RESCUE_EVENTS_1x10S_25MMS_4EPP().supportsReportData(data));
        assertFalse(new Report_RESCUE_TREND_1PAGE().supportsReportData(data));
        assertTrue(new Report_RESCUE_ECG_CONTINUOUS_25MMS().supportsReportData(data));
        assertTrue(new Report_RESCUE_CPR_1PAGE().supportsReportData(data));
    }
}
