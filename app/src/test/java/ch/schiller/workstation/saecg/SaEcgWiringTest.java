/*
 * Runs the SA-ECG workflow on the JavaFX thread. Before each test the recording and SA-ECG wirings
 * are joined to a Navigator in an off-screen Scene. recorded enters a patient, presses Start, and
 * sends twelve seconds of synthetic X/Y/Z ECG with late potentials, in 40 ms blocks with R peaks
 * marked, through DataDevices. It then waits until the navigator switches to the analysis view by
 * itself, with no stop action involved. The tests compare the stored and reloaded measurements,
 * the analysis labels, the editor's placeholders and the summary PDF against strings built from
 * the same measurement map through SaEcgDataProvider.
 */
package ch.schiller.workstation.saecg;

import static ch.schiller.workstation.Station.await;
import static ch.schiller.workstation.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.saecg.SyntheticXyzEcg;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.SaEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.recording.saecg.SaEcgDataProvider;
import ch.schiller.recording.saecg.interpretation.SaEcgPlaceholderProvider;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.stubs.ecg.EcgCsv;
import ch.schiller.stubs.ecg.QrsDetector;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The SA-ECG through 008's classes as the start joins them. */
class SaEcgWiringTest {

    /**
     * The station's data folder, where the summary PDF is written.
     */
    private Path data;
    private Navigator navigator;
    /**
     * Built fresh for each test with the joined recordings wiring; tests reach its controller and
     * model directly.
     */
    private SaEcgWiring wiring;

    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    @BeforeEach
    void station() throws Exception {
        // A new station for every test, so the record store is empty and get(0) is the recording
        // just made.
        data = Station.open("saecg-station");
        RecordingWiring recordings = RecordingWiring.register();
        SaEcgWiring.register();
        navigator = fx(Navigator::new);
        new Scene(navigator, 1200, 800);
        wiring = fx(() -> {
            recordings.join(navigator);
            return new SaEcgWiring(navigator, recordings);
        });
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            navigator.home();
            return null;
        });
        Station.close();
    }

    /** Plays seconds of the synthetic X/Y/Z ECG as the amplifier stand-in sends it: 40 ms blocks with R peaks marked. */
    private static void play(double seconds, boolean latePotentials) throws Exception {
        // The signal goes through a CSV write and read before it is sent, so the lead list and
        // samples come from EcgCsv exactly as they would from a file.
        StringWriter csv = new StringWriter();
        EcgCsv.write(csv, 1000, SyntheticXyzEcg.LEADS, SyntheticXyzEcg.generate(1000, seconds, 75, latePotentials, 3, 11));
        EcgCsv ecg = EcgCsv.read(new BufferedReader(new StringReader(csv.toString())));
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(1000), ecg.getLeads());
        // At 1000 Hz, 40-sample blocks are 40 ms each.
        ChannelMetaData channel = new ChannelMetaData("ecg", EDataType.WAVEDATA, meta, 40);
        int[][] leads = ecg.getSamples();
        // R peaks are detected once over the whole signal; a block sample gets the QRS_TRIGGER
        // marker when its absolute index is one of them.
        Set<Integer> peaks = new java.util.HashSet<>();
        Arrays.stream(QrsDetector.detect(leads, 1000)).forEach(peaks::add);
        // Only whole blocks are sent, and any tail shorter than 40 samples is dropped; 12 s gives
        // 12000 samples, exactly 300 blocks.
        for (int from = 0; from + 40 <= leads[0].length; from += 40) {
            MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(meta, 40);
            for (int n = 0; n < 40; n++) {
                for (int lead = 0; lead < leads.length; lead++) {
                    block.setValue(n, lead, leads[lead][from + n]);
                }
                if (peaks.contains(from + n)) {
                    block.setMarker(n, EMarker.QRS_TRIGGER);
                }
            }
            // Blocks go out from the test thread with no FX wait in between, so callers await the
            // view change or query the controller afterwards.
            DataDevices.getInstance().sampleDataAdded(channel, block);
        }
    }

    private static Recording entered() {
        Patient patient = new Patient();
        patient.setPatientId("SA-7");
        patient.setLastname("Muster");
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        // An SaECG recording under a new visit of patient SA-7, whose id the first test reads back
        // from the store.
        recording.setRecordingType(ERecordingType.SaECG);
        visit.addRecording(recording);
        return recording;
    }

    private ActivityAction action(String key) throws Exception {
        // The action is looked up on the FX thread and fails if the current view has none with
        // this key.
        return fx(() -> navigator.currentViewProperty().get().getActions().stream().filter(a -> key.equals(a.getKey()))
                .findFirst().orElseThrow());
    }

    private void fire(String key) throws Exception {
        // The action is resolved first, so a missing key fails before anything is handled.
        ActivityAction action = action(key);
        fx(() -> {
            action.handle(null);
            return null;
        });
    }

    /** Records an SA-ECG with late potentials from the start, as a user does, until it is complete and stored. */
    private SaEcgData recorded() throws Exception {
        fx(() -> {
            wiring.acquire(entered());
            return null;
        });
        assertInstanceOf(SaEcgAcquireView.class, fx(() -> navigator.currentViewProperty().get()));
        fire("Start");
        play(12, true);
        await(() -> navigator.currentViewProperty().get() instanceof SaEcgAnalysisView);
        return wiring.getData();
    }

    private String label(String id) throws Exception {
        return fx(() -> ((Label) lookup("#" + id)).getText());
    }

    /** A node of the current view, once its skins exist. */
    private Node lookup(String selector) {
        navigator.applyCss();
        return navigator.lookup(selector);
    }

    @Test
    void recordsTheXyzBeatsUntilCompleteAndStoresTheSaEcg() throws Exception {
        fx(() -> {
            wiring.acquire(entered());
            return null;
        });
        // Acquisition starts with the Frank bipolar X/Y/Z lead configuration, which the reloaded
        // data keeps.
        assertEquals(ELeadConfiguration.XYZ_Frank_Bipolar, fx(() -> wiring.controller.leadConfigProperty().get()));
        fire("Start");
        // Six seconds without late potentials is too short for Stop; Cancel ends the run and
        // enables Start again, leaving nothing stored.
        play(6, false);
        assertTrue(action("Stop").isDisabled(), "too short to stop");
        fire("Cancel");
        assertTrue(!fx(() -> wiring.controller.runningProperty().get()) && !action("Start").isDisabled());

        SaEcgData stored = recorded();
        Recording recording = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0);
        assertEquals(List.of(ERecordingType.SaECG, "SA-7"),
                List.of(recording.getRecordingType(), recording.getVisit().getPatient().getPatientId()));
        SaEcgData reloaded = (SaEcgData) new RecordingLoader(EValidationStrength.Weak, EnumSet.of(ERecordingType.SaECG),
                recording).load();
        // Reloading through the store must give the same accepted beat count, and at least 12
        // beats over the 12 s played.
        assertEquals(stored.getMeasurementMap().get(ENumericSignal.SAECG_ACCEPTED_BEATS).getValue(),
                reloaded.getMeasurementMap().get(ENumericSignal.SAECG_ACCEPTED_BEATS).getValue());
        assertTrue(reloaded.getMeasurementMap().get(ENumericSignal.SAECG_ACCEPTED_BEATS).getValue() >= 12);
        assertEquals(ELeadConfiguration.XYZ_Frank_Bipolar, reloaded.getLeadConfig());
    }

    @Test
    void theAnalysisShowsTheAveragesTheMagnitudeAndTheMeasurements() throws Exception {
        SaEcgData stored = recorded();
        // The provider formats the stored measurements, so each label must show exactly the
        // provider's string for the same value.
        SaEcgDataProvider values = new SaEcgDataProvider(null, stored.getMeasurementMap());
        assertEquals(values.getHfDurationAsString(), label("DurationLabel"));
        assertEquals(values.getLasDurationAsString(), label("LasLabel"));
        assertEquals(values.getRmsAsString(), label("RmsLabel"));
        // The late potentials put into the signal must show as a LAS longer than 38.
        assertTrue(values.getLasDuration() > 38, "late potentials give a long LAS: " + values.getLasDuration());
        for (String pane : List.of("Averages", "Filtered", "Magnitude")) {
            assertTrue(fx(() -> lookup("#" + pane).isVisible()), pane);
        }
        // Opening the reloaded recording in review must show the same values as the freshly
        // analysed one.
        fx(() -> {
            wiring.review(new RecordingLoader(EValidationStrength.Weak, EnumSet.of(ERecordingType.SaECG),
                    ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0)).load());
            return null;
        });
        assertEquals(values.getHfDurationAsString(), label("DurationLabel"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theEditorOffersTheSaEcgAcronymsAndFillsInItsPlaceholders() throws Exception {
        SaEcgData stored = recorded();
        // Exactly one acronym provider serves SA-ECG documents, and the SA-ECG text blocks include
        // the late potentials sentence.
        assertEquals(1, ServiceLookup.<IAcronymProvider>lookupAll(IAcronymProvider.class).stream()
                .filter(p -> p.getMimeType() == ETextblockDocumentMimeType.SAECG).count());
        assertTrue(fx(() -> new TextBlockProvider(ETextblockDocumentMimeType.SAECG).getTextBlocks().stream()
                .anyMatch(b -> b.getText().equals("Late potentials present"))));
        ComboBox<IPlaceholder> placeholders = fx(() -> (ComboBox<IPlaceholder>) lookup("#Placeholders"));
        fx(() -> {
            // Choosing the LASDuration placeholder in an empty document makes the interpretation
            // text just the formatted LAS, compared after trimming.
            placeholders.setValue(ServiceLookup.lookup(SaEcgPlaceholderProvider.class).getPlaceholder("LASDuration"));
            return null;
        });
        String las = new SaEcgDataProvider(null, stored.getMeasurementMap()).getLasDurationAsString();
        assertEquals(las, fx(() -> wiring.model.latestInterpretationProperty().get().getDocument().getPlainText()).trim());
    }

    @Test
    void theSummaryReportPrintsTheSaEcg() throws Exception {
        SaEcgData stored = recorded();
        // The first registered format that accepts SA-ECG recordings is printed without filtering.
        IReportFormat format = ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> f.supportsRecordingType(ERecordingType.SaECG)).findFirst().orElseThrow();
        ReportConfig config = new ReportConfig(new GenericReportConfig());
        config.setReportFormatKey(format.getKey());
        Path pdf = data.resolve("saecg.pdf");
        new PdfGenerator().create(pdf, stored.getRecording(), SaEcgWiring.reportModel(stored, EApplicableFilter.OFF), config);
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertEquals(format.getDisplayName(Locale.getDefault()), document.getDocumentInformation().getTitle());
            String text = new PDFTextStripper().getText(document);
            String las = new SaEcgDataProvider(null, stored.getMeasurementMap()).getLasDurationAsString();
            // The extracted text must contain the patient's last name and the LAS followed by "
            // ms"; on failure the whole text is shown.
            assertTrue(text.contains("Muster") && text.contains(las + " ms"), text);
        }
    }
}
