/*
 * Builds real PDF reports through ReportBuilder and PdfGenerator and reads them back with PDFBox
 * to check pages, text, drawing operators, PDF/A parts and fallback characters. Every report comes
 * from TestFormat, which puts the same header, patient, interpretation, Table, grid and rhythm
 * components on a chosen number of landscape pages. Its input comes from data(), which wraps a
 * Recording and Model around ten seconds of synthetic signal. TestFormat decides on a cover page
 * through doesInterpretationFit with the limits 7 and 100, so the tests pick interpretation
 * lengths on either side of those limits.
 */
package ch.schiller.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.rhythm10s.IRhythm10sReportModel;
import ch.schiller.reporting.component.rhythm10s.RhythmOneColumn;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.TableColumnPosition;
import ch.schiller.reporting.resource.ReportResource;
import ch.schiller.commons.lookup.ServiceLookup;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportBuilderTest {

    /**
     * The twelve signals of the standard configuration, shared by the sample metadata in rhythm()
     * and the rhythm strip in TestFormat so that the sample columns and the drawn leads match; the
     * twelve clip checks rely on this count.
     */
    private static final List<ISignal> LEADS = ELeadConfiguration.Standard12.getSignals();

    /**
     * JUnit supplies a fresh temporary directory for each test and removes it afterwards, so the
     * written PDFs never collide.
     */
    @TempDir
    Path dir;

    @Test
    void rendersHeaderTableAndRhythmStripIntoPdf() throws IOException {
        Path pdf = dir.resolve("report.pdf");
        // A two-page format with a one-line interpretation, so no cover page is added and the
        // document has exactly the format's two pages.
        ReportBuilder.createReport(new TestFormat(2)).data(data("Sinus rhythm")).pdf(pdf).store();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertEquals(2, document.getNumberOfPages());
            PDPage page = document.getPage(0);
            // A landscape A4 sheet in points: 297 mm × 72 / 25.4 ≈ 841.9 wide and 210 mm ≈ 595.3
            // high, with 0.1 point of tolerance.
            assertEquals(297 * 72 / 25.4, page.getMediaBox().getWidth(), 0.1);
            assertEquals(210 * 72 / 25.4, page.getMediaBox().getHeight(), 0.1);
            // The check accepts any named image resource on page one; Table draws a blank image on
            // every page.
            assertTrue(page.getResources().getXObjectNames().iterator().hasNext(), "image drawn");
            String text = new PDFTextStripper().getText(document);
            // The strings cover the recording type, the page counter, the patient as "last,
            // first", the interpretation, a Table row, a lead label and the scale text that
            // WaveScale.toDisplayString gives in the last test.
            for (String expected : Arrays.asList("Resting ECG", "Page 2 of 2", "Muster, Anna", "Sinus rhythm", "QRS", "96 ms", "V6",
                    "25 mm/s, 10 mm/mV")) {
                assertTrue(text.contains(expected), expected + " missing in " + text);
            }
            // Parses the raw content stream of page one to count drawing operators, which text
            // extraction cannot see.
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            long lines = parser.getTokens().stream()
                    .filter(token -> token instanceof Operator && "l".equals(((Operator) token).getName())).count();
            // "l" is the PDF line-to operator. More than 28,800 of them means over 2,400 segments
            // per lead on average across the 12 leads, each drawn from 5,000 samples.
            assertTrue(lines > 12 * 2400, "rhythm strip of 12 leads drawn: " + lines);
            // "W" sets a clipping path; exactly twelve means one clip per lead and none elsewhere
            // on the page.
            assertEquals(12, parser.getTokens().stream()
                    .filter(token -> token instanceof Operator && "W".equals(((Operator) token).getName())).count(), "each lead clipped to its box");
        }
    }

    @Test
    void interpretationFitsWithinLinesAndWrapLength() throws IOException {
        // One page is enough here, because only needsCoverPage is called and nothing is rendered.
        TestFormat format = new TestFormat(1);
        try (PDDocument document = new PDDocument()) {
            // A context without a page, on an empty document, used only to measure text for the
            // fit decision.
            IGraphicsContext measuring = new PdfGraphicsContext(document, null, new ReportResource(document, false));
            // Eight one-line statements exceed the seven-line limit and seven fit exactly. A
            // recording with no interpretation at all also fits.
            assertTrue(format.needsCoverPage(measuring, data(longText(8))));
            assertFalse(format.needsCoverPage(measuring, data(longText(7))));
            assertFalse(format.needsCoverPage(measuring, data(null)));
            // A single line of 60 eleven-letter words and 59 spaces, 719 characters in all, needs
            // a cover page although it has no line break, so a width limit applies as well as the
            // line count.
            assertTrue(format.needsCoverPage(measuring, data(String.join(" ", Collections.nCopies(60, "ventricular")))));
        }
    }

    @Test
    void coverPageShowsWholeInterpretationFirst() throws IOException {
        Path pdf = dir.resolve("cover.pdf");
        // Twelve statements overflow the seven-line limit, so a cover page comes before the single
        // format page, giving two pages.
        ReportBuilder.createReport(new TestFormat(1)).data(data(longText(12))).pdf(pdf).store();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertEquals(2, document.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // Limits extraction to page one, the cover page, which must hold even the last
            // statement.
            stripper.setEndPage(1);
            assertTrue(stripper.getText(document).contains("Statement 12"));
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String second = stripper.getText(document);
            assertFalse(second.contains("Statement 12"));
            // The format page keeps only what fits and points the reader to the cover page for the
            // rest.
            assertTrue(second.contains("continued on the cover page"));
        }
    }

    @Test
    void pdfAEmbedsFontsProfileMetadataAndTags() throws IOException {
        Path pdf = dir.resolve("pdfa.pdf");
        // Requests PDF/A-1a conformance, which must add the XMP metadata, output intent, structure
        // tree and embedded fonts checked below.
        ReportBuilder.createReport(new TestFormat(1)).conformance(EPdfConformance.PDF_A1A).data(data("Normal ECG")).pdf(pdf).store();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertNotNull(document.getDocumentCatalog().getMetadata());
            // The XMP packet, read as UTF-8 text, must declare part 1 of PDF/A.
            assertTrue(new String(document.getDocumentCatalog().getMetadata().toByteArray(), "UTF-8").contains("<pdfaid:part>1</pdfaid:part>"));
            assertEquals(1, document.getDocumentCatalog().getOutputIntents().size());
            assertNotNull(document.getDocumentCatalog().getStructureTreeRoot());
            // Every font on the page must be embedded, including the bold font that Table uses.
            for (COSName name : document.getPage(0).getResources().getFontNames()) {
                PDFont font = document.getPage(0).getResources().getFont(name);
                assertTrue(font.isEmbedded(), font.getName());
            }
            assertTrue(new PDFTextStripper().getText(document).contains("Normal ECG"));
        }
    }

    @Test
    void pdfGeneratorPrintsDefaultFormatOfRecordingType() throws IOException {
        TestFormat first = new TestFormat(1);
        TestFormat chosen = new TestFormat("CHOSEN", 3);
        // ServiceLookup is shared process-wide, so both formats are removed in finally to keep
        // other tests from finding them. The first one is registered before the second.
        ServiceLookup.add(first);
        ServiceLookup.add(chosen);
        try {
            GenericReportConfig settings = new GenericReportConfig();
            PdfGenerator generator = new PdfGenerator(() -> new ReportConfig(settings));
            // With no default in the settings, the format registered first that supports resting
            // ECGs is expected.
            assertEquals(first, generator.getReportFormat(ERecordingType.RestingECG, ELeadConfiguration.Standard12, null));
            // TestFormat.supportsRecordingType accepts only RestingECG, so for spirometry no
            // format is found and null comes back.
            assertEquals(null, generator.getReportFormat(ERecordingType.Spirometry, ELeadConfiguration.Standard12, null));
            // Maps the recording type's name to the key of chosen, which then wins over
            // registration order.
            settings.getDefaultFormats().put("RestingECG", "CHOSEN");
            assertEquals(chosen, generator.getReportFormat(ERecordingType.RestingECG, ELeadConfiguration.Standard12, null));
            ReportData data = data("Normal ECG");
            Path pdf = dir.resolve("generated.pdf");
            // create writes the chosen three-page format and returns true, using the same
            // recording and data the builder tests use.
            assertTrue(generator.create(pdf, data.getRecording(), data.getRecordingData(), null));
            try (PDDocument document = PDDocument.load(pdf.toFile())) {
                assertEquals(3, document.getNumberOfPages());
            }
            // Without recording data nothing usable is produced and create returns false.
            assertFalse(generator.create(pdf, data.getRecording(), null, null));
        } finally {
            ServiceLookup.remove(first);
            ServiceLookup.remove(chosen);
        }
    }

    @Test
    void textShowsLookAlikesOfCharactersTheFontLacks() throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            // The context is closed by the try block before the text is extracted.
            try (PdfGraphicsContext graphics = new PdfGraphicsContext(document, page, new ReportResource(document, false))) {
                graphics.beginText();
                graphics.setTextMatrix(10f, 10f);
                // Greek small mu, c with acute and a CJK ideograph, none of which the font is
                // expected to have.
                graphics.showText("40 [\u03bcV] \u0107 \u4e00");
                graphics.endText();
            }
            // Mu becomes the micro sign and the accented c its base letter. The ideograph has no
            // look-alike and becomes a question mark.
            assertEquals("40 [\u00b5V] c ?", new PDFTextStripper().getText(document).trim());
        }
    }

    @Test
    void waveScaleConvertsTimeAndAmplitudeToMillimeters() {
        // 25 mm/s and 10 mm/mV are the paper speed and gain that TestFormat also uses.
        WaveScale scale = new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_10MMV);
        // 10,000 ms at 25 mm/s is 10 s × 25 = 250 mm, and toMillis turns 250 mm back into exactly
        // 10,000.
        assertEquals(250f, scale.toMillimeters(10_000), 1e-4);
        assertEquals(10_000, scale.toMillis(250f));
        // 1500 at Resolution.ONE_MICRO is 1.5 mV, and 1.5 × 10 mm/mV gives 15 mm.
        assertEquals(15f, scale.toMillimeters(1500, Resolution.ONE_MICRO), 1e-4);
        // The amplitude does not depend on the paper speed. A value of 2 at Resolution.ONE maps to
        // 12 mm, which is 6 mm per unit.
        assertEquals(12f, new WaveScale(EWaveSpeed.SPEED_50MMS, EImpedanceAmplitude.AMPL_6MMOHM).toMillimeters(2, Resolution.ONE), 1e-4);
        assertEquals("25 mm/s, 10 mm/mV", scale.toDisplayString(Locale.ENGLISH));
    }

    /**
     * Builds lines "Statement 1" to "Statement n", each ending in a newline, so the text has
     * exactly the given number of lines.
     */
    private static String longText(int lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= lines; i++) {
            text.append("Statement ").append(i).append('\n');
        }
        return text.toString();
    }

    /**
     * Builds report input for a resting ECG with the given interpretation, or with none when it is
     * null.
     */
    private static ReportData data(String interpretation) {
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        recording.setStartTime(ZonedDateTime.now());
        if (interpretation != null) {
            Interpretation latest = new Interpretation();
            latest.setDocument(new TextBlockDocument(interpretation));
            recording.addInterpretation(latest);
        }
        // The recording is tied into a visit of a patient because the report is expected to show
        // "Muster, Anna", although only the recording goes into ReportData.
        Visit visit = new Visit();
        visit.addRecording(recording);
        Patient patient = new Patient();
        patient.setLastname("Muster");
        patient.setFirstname("Anna");
        patient.addVisit(visit);
        GenericReportConfig settings = new GenericReportConfig();
        // English settings, which expected texts such as "Page 2 of 2" and "continued on the cover
        // page" assume.
        settings.setLanguage("en");
        return new ReportData(new Model(recording, rhythm()), new ReportConfig(settings), Collections.emptySet());
    }

    /** Ten seconds of a 1 mV sine at 1 Hz, in microvolts at 500 Hz. */
    private static IImmutableSampleList2D rhythm() {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF, Resolution.ONE_MICRO,
                SamplingFrequency.of(500), LEADS);
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(meta, 5000);
        for (int i = 0; i < 5000; i++) {
            for (int lead = 0; lead < LEADS.size(); lead++) {
                // 1000 × sin(2πi / 500) repeats every 500 samples, that is every second. For
                // example, i = 125 gives sin(π/2) and the 1000 µV peak. Every lead gets the same
                // value.
                samples.setValue(i, lead, (int) (1000 * Math.sin(2 * Math.PI * i / 500.0)));
            }
        }
        return ImmutableSampleList2D.createWithoutClone(samples);
    }

    /**
     * Supplies the same rhythm list for every index, no averaged list, and a fixed twelve-lead
     * configuration outside simulation mode.
     */
    private static final class Model implements IRhythm10sReportModel {
        private final Recording recording;
        private final IImmutableSampleList2D rhythm;

        Model(Recording recording, IImmutableSampleList2D rhythm) {
            this.recording = recording;
            this.rhythm = rhythm;
        }

        @Override
        public IImmutableSampleList2D getFilteredRhythm10sSampleList(Integer index) {
            return rhythm;
        }

        @Override
        public IImmutableSampleList2D getAverage10sSampleList(Integer index) {
            return null;
        }

        @Override
        public Recording getRecording() {
            return recording;
        }

        @Override
        public ELeadConfiguration getLeadConfiguration() {
            return ELeadConfiguration.Standard12;
        }

        @Override
        public boolean isSimulationMode() {
            return false;
        }
    }

    /** A table of two measurements, as the module formats draw them. */
    private static final class Table extends AbstractReportComponent {
        Table(ReportConfig config) {
            super(config, 105f, 150f, 60f, 30f);
        }

        @Override
        public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
            // A blank 30 × 10 image scaled to 15 wide and aligned left at the component's
            // position.
            graphics.drawImageScaleWidth(new BufferedImage(30, 10, BufferedImage.TYPE_INT_ARGB), getAbsX(), getAbsY(), 15f, EReportAlign.LEFT);
            TableColumnPosition column = new TableColumnPosition(graphics);
            graphics.beginText();
            graphics.setFont(IGraphicsContext.EFontType.BOLD, 8);
            // A leading of 9.6 is 1.2 times the 8-point font size, and newLine moves down by that
            // amount for each row.
            graphics.setLeading(9.6f);
            graphics.setTextMatrix(getAbsX(), getAbsY() + 25f);
            for (String[] row : new String[][] {{"QRS", "96 ms"}, {"QT", "380 ms"}}) {
                graphics.showText(row[0]);
                // Moves 30 to the right before the value, which is right-aligned there. reset
                // returns to the label column for the next row.
                column.incrementPosition(30f);
                graphics.showText(row[1], EReportAlign.RIGHT);
                column.reset();
                graphics.newLine();
            }
            graphics.endText();
        }
    }

    /**
     * Prints the same six components on a configurable number of landscape pages under a
     * configurable key, offered only for resting ECGs with the twelve-lead group.
     */
    private static final class TestFormat extends AbstractReportFormat {
        private final int pages;

        TestFormat(int pages) {
            this("TEST", pages);
        }

        TestFormat(String key, int pages) {
            super(key);
            this.pages = pages;
            supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        }

        @Override
        public String getDisplayName(Locale locale) {
            return "Test report";
        }

        @Override
        public boolean supportsRecordingType(ERecordingType recordingType) {
            return recordingType == ERecordingType.RestingECG;
        }

        @Override
        public boolean supportsReportData(ReportData reportData) {
            return true;
        }

        @Override
        public boolean needsCoverPage(IGraphicsContext graphicsContext, ReportData reportData) {
            // A cover page is needed exactly when the interpretation does not fit within the
            // limits 7 and 100, as the second test traces.
            return !doesInterpretationFit(graphicsContext, reportData, 7, 100);
        }

        @Override
        public void attach(IReportContext reportContext, ReportData reportData) {
            ReportConfig config = reportData.getReportConfig();
            WaveScale scale = new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_10MMV);
            // Each page gets fresh component instances in the same order.
            for (int i = 0; i < pages; i++) {
                reportContext.addPage(new ReportPage(EOrientation.LANDSCAPE, Arrays.asList(new DefaultHeader(config),
                        new PatientRecordingInformation(config), new InterpretationHeader(config), new Table(config), new GridLayer(config),
                        new RhythmOneColumn(config, scale, LEADS))));
            }
        }
    }
}
