/*
 * Drives the resting ECG workflow end to end on a live JavaFX navigator. Each test registers the
 * recording and resting ECG wirings against a fresh station, feeds synthetic 12-lead samples into
 * the device data path, fires view actions by key, and then checks the stored recording, the
 * measurements, the reports, the export and the interpretation editor. ecg builds the signal from
 * five Hann-shaped waves projected onto the leads, play hands it to DataDevices, and acquired
 * chains patient entry, acquisition and the wait for the analysis view that most tests start from.
 * UI work runs on the JavaFX thread through fx, while await polls until asynchronous steps such as
 * measuring and storing are done.
 */
package ch.schiller.workstation.recg;

import static ch.schiller.workstation.Station.await;
import static ch.schiller.workstation.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.DisplayFilterAction;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.gdt.IGDTMeasurementProvider;
import ch.schiller.recording.recg.RecgTextBlockProvider;
import ch.schiller.recording.gdt.message.formatter.AbstractGDTMeasurementFormatter;
import ch.schiller.recording.recg.interpretation.RestingEcgPlaceholderProvider;
import ch.schiller.recording.recg.report.IRestingEcgReportModel;
import ch.schiller.recording.recg.ui.vectorecg.VectorEcgPane;
import ch.schiller.recording.ui.acquire.BloodPressureLabel;
import ch.schiller.recording.sema2.ISema2MeasurementProvider;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The resting ECG through 005's classes as the start joins them. */
class RecgWiringTest {

    /**
     * The order here is the column order of the sample array: ecg fills its lead values in exactly
     * this order, and the bad quality test finds the V2 column with indexOf.
     */
    private static final List<ISignal> LEADS = List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III,
            EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF, EECGSignal.ECG_V1, EECGSignal.ECG_V2,
            EECGSignal.ECG_V3, EECGSignal.ECG_V4, EECGSignal.ECG_V5, EECGSignal.ECG_V6);
    /**
     * 500 Hz gives 2 ms per sample, which ecg relies on when it takes 2 * n as the time in ms; the
     * samples are written as whole µV to match the micro resolution.
     */
    private static final SignalMetaData2D META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
            EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(500), LEADS);

    /**
     * The station folder of the current test, where the PDF and CSV tests write their files.
     */
    private Path data;
    private Navigator navigator;
    private RecgWiring wiring;

    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    @BeforeEach
    void station() throws Exception {
        // Every test opens its own station before registering, so registrations and stored
        // recordings do not carry over between tests.
        data = Station.open("recg-station");
        // Both wirings are registered before the navigator and RecgWiring exist, because
        // RecgWiring is built from the returned RecordingWiring.
        RecordingWiring recordings = RecordingWiring.register();
        RecgWiring.register();
        navigator = fx(Navigator::new);
        // The scene is not kept; attaching the navigator to one is what lets applyCss, layout and
        // lookup in shown work.
        new Scene(navigator, 1200, 800);
        // Joining and the first navigation run on the JavaFX thread; the empty Home view gives
        // acquire a view to move on from and home() a view to return to.
        wiring = fx(() -> {
            recordings.join(navigator);
            navigator.navigate(new ActivityView(navigator, ViewType.Home, null) {
                @Override
                protected Region onCreate() {
                    return new Pane();
                }
            });
            return new RecgWiring(navigator, recordings);
        });
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            // Returning home first takes the view off the acquisition screen, which the buffer
            // test shows stops the buffer from listening, before the station is closed.
            navigator.home();
            return null;
        });
        Station.close();
    }

    /** Waves of the designed ECG, Hann-shaped: start and length in ms from QRS onset, heart vector x, y, z in µV. */
    private static final double[][] WAVES = {{-160, 100, 60, 160, 40}, {0, 16, -25, -10, 15}, {16, 50, 900, 700, -400},
            {66, 34, -250, -250, -500}, {240, 140, 250, 220, 120}};
    /**
     * Angles in degrees in the x-z plane onto which V1 to V6 are projected, from 120 for V1 down
     * to 0 for V6.
     */
    private static final double[] CHEST_ANGLES = {120, 95, 80, 60, 30, 0};

    /** Seconds of the designed 12-lead ECG (PQ 160, small Q, QRS 100, QT 380 ms) as the amplifier sends it. */
    private static MutableSampleArray2D ecg(double seconds, double bpm) {
        // The sample count is the duration at 500 Hz, rounded: 10.5 s gives 5250 samples, 1 s
        // gives 500.
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(META, (int) Math.round(500 * seconds));
        for (int n = 0; n < samples.getSampleCount(); n++) {
            double x = 0, y = 0, z = 0;
            for (double[] w : WAVES) {
                // Phase of sample n within the beat, measured from this wave's start, with the
                // first QRS onset at 400 ms; the second modulo folds negative remainders, since
                // Java's % keeps the dividend's sign. At 100 bpm the beat is 600 ms: for n = 0 and
                // the P wave (start -160) this gives -240 % 600 = -240, then 360, so the P wave is
                // off; at n = 120 it gives 0, the P wave's start 160 ms before QRS onset.
                double u = ((2 * n - 400 - w[0]) % (60000 / bpm) + 60000 / bpm) % (60000 / bpm);
                // A Hann bump over the wave's length: 0 at both ends and 1 in the middle, so the R
                // wave (length 50) peaks 25 ms after its start with its full 900, 700, -400 µV
                // vector.
                double h = u <= w[1] ? (1 - Math.cos(2 * Math.PI * u / w[1])) / 2 : 0;
                x += h * w[2];
                y += h * w[3];
                z += h * w[4];
            }
            double ii = x / 2 + 0.866 * y;
            double[] v = {x, ii, ii - x, -(x + ii) / 2, x - ii / 2, ii - x / 2, 0, 0, 0, 0, 0, 0};
            for (int c = 0; c < 6; c++) {
                // Each chest lead projects x and z onto its angle, so V6 at 0 degrees equals x and
                // V1 at 120 degrees mostly follows z.
                v[6 + c] = x * Math.cos(Math.toRadians(CHEST_ANGLES[c])) + z * Math.sin(Math.toRadians(CHEST_ANGLES[c]));
            }
            for (int lead = 0; lead < v.length; lead++) {
                // Values are rounded to whole µV, the unit of the one-micro resolution in META.
                samples.setValue(n, lead, (int) Math.round(v[lead]));
            }
        }
        return samples;
    }

    private static void play(MutableSampleArray2D samples) {
        // Hands the whole block to DataDevices at once, as one delivery from the amplifier's ECG
        // channel.
        DataDevices.getInstance().sampleDataAdded(new ChannelMetaData("ecg", EDataType.WAVEDATA, META, 20), samples);
    }

    private static Recording entered() {
        Patient patient = new Patient();
        // The patient ID is what the stored-recording and CSV checks later look for.
        patient.setPatientId("P-7");
        patient.setLastname("Muster");
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        visit.addRecording(recording);
        return recording;
    }

    /** The node of the view shown (on the JavaFX thread), once its controls have their skins. */
    private Node shown(String selector) {
        // Several CSS and layout passes let controls whose skins build further controls get their
        // nodes before lookup searches for the selector.
        for (int i = 0; i < 3; i++) {
            navigator.applyCss();
            navigator.layout();
        }
        return navigator.lookup(selector);
    }

    /** Fires the action of the view shown (on the JavaFX thread). */
    private void fire(String key) {
        // Runs the first action whose key matches; orElseThrow fails the test if the current view
        // has no such action.
        navigator.currentViewProperty().get().getActions().stream().filter(a -> key.equals(a.getKey())).findFirst()
                .orElseThrow().handle(null);
    }

    /** Acquires 10 s at 100 bpm from the start, as a user does, and returns the stored data. */
    private RestingEcgData acquired() throws Exception {
        // acquire must leave RecgAcquireView current, otherwise the played samples would not reach
        // the acquisition buffer.
        fx(() -> {
            wiring.acquire(entered());
            return null;
        });
        assertInstanceOf(RecgAcquireView.class, fx(() -> navigator.currentViewProperty().get()));
        // 10.5 s is played so the 10 s recording taken when the action fires has enough samples.
        play(ecg(10.5, 100));
        fx(() -> {
            fire("AcquireRecgAction");
            return null;
        });
        // Measuring and storing run after the action returns, so the test polls until the analysis
        // view is shown.
        await(() -> navigator.currentViewProperty().get() instanceof RecgAnalysisView);
        return wiring.getData();
    }

    @Test
    void theAcquisitionBufferListensOnlyWhileTheScreenIsShown() throws Exception {
        fx(() -> {
            wiring.acquire(entered());
            return null;
        });
        play(ecg(1, 60));
        // 500 samples is the 1 s just played at 500 Hz, showing the buffer is filled while the
        // acquisition screen is shown.
        assertEquals(500, wiring.buffer.getSampleCount());
        fx(() -> {
            fire("AcquireRecgAction");
            return null;
        });
        BloodPressureLabel pressure = fx(() -> (BloodPressureLabel) shown(".bloodpressure-field"));
        // Waits until the label reports 1000 before leaving the screen.
        await(() -> pressure.durationProperty().get() == 1000);
        fx(() -> {
            navigator.home();
            return null;
        });
        play(ecg(1, 60));
        // Still 500 after going home: the second second of samples never reached the buffer.
        assertEquals(500, wiring.buffer.getSampleCount());
    }

    @Test
    void acquiresMeasuresStoresAndShowsTheRestingEcg() throws Exception {
        RestingEcgData stored = acquired();
        // 100 bpm is the rate the designed ECG was played at, with a tolerance of 1.
        assertEquals(100, stored.getLatestMeasurementSet().get(ECalculatedSignal.ETM_HR).getValue(), 1);
        var measured = stored.getLatestMeasurementSet();
        // A tolerance of 4 ms is two samples at 500 Hz; 160, 100 and 380 ms are the PQ, QRS and QT
        // built into WAVES.
        assertEquals(160, measured.get(ECalculatedSignal.PQ).convert(EResolution.MILLI).getValue(), 4, "PQ");
        assertEquals(100, measured.get(ECalculatedSignal.QRS).convert(EResolution.MILLI).getValue(), 4, "QRS");
        assertEquals(380, measured.get(ECalculatedSignal.QT).convert(EResolution.MILLI).getValue(), 4, "QT");
        Recording recording = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0);
        assertEquals(List.of(ERecordingType.RestingECG, "P-7"),
                List.of(recording.getRecordingType(), recording.getVisit().getPatient().getPatientId()));
        // 5000 samples is 10 s at 500 Hz, although 10.5 s were played.
        assertEquals(5000, stored.getRhythmSampleList().getSampleCount());
        assertFalse(fx(() -> wiring.model.isReinterpretationRecommended().get()), "a new recording is the baseline");
    }

    @Test
    void badQualityIsRecordedOnlyWhenTheUserAgrees() throws Exception {
        fx(() -> {
            wiring.acquire(entered());
            return null;
        });
        MutableSampleArray2D leadOff = ecg(10.5, 75);
        for (int n = 0; n < leadOff.getSampleCount(); n++) {
            // State 1 on the V2 column for every sample is what makes the recording count as bad
            // quality here.
            leadOff.setState(n, LEADS.indexOf(EECGSignal.ECG_V2), (byte) 1);
        }
        play(leadOff);
        fx(() -> {
            fire("AcquireRecgAction");
            return null;
        });
        // The confirmation dialog opens in its own window after the action, so the test polls
        // until its Ignore button can be found.
        await(() -> ignoreButton() != null);
        fx(() -> {
            ignoreButton().fire();
            return null;
        });
        await(() -> navigator.currentViewProperty().get() instanceof RecgAnalysisView);
        // Exactly one stored recording shows that ignoring the warning still stored the
        // acquisition.
        assertEquals(1, ServiceLookup.lookup(IRecordingService.class).getAllRecordings().size());
    }

    private static Button ignoreButton() {
        // Searches every open window's scene, returning null until the bad quality dialog with its
        // Ignore button is showing.
        return Window.getWindows().stream().filter(w -> w.getScene() != null)
                .map(w -> (Button) w.getScene().lookup("#ConfirmBadQualityDialog #IgnoreButton"))
                .filter(b -> b != null).findFirst().orElse(null);
    }

    @Test
    void analysisShowsTheMeasurementsAndSavesEdits() throws Exception {
        acquired();
        Label heartRate = fx(() -> (Label) shown(".hr-value"));
        // The heart rate label shows the model's value as plain digits.
        assertEquals(String.valueOf(wiring.model.measurementsProperty().get().get(ECalculatedSignal.ETM_HR).getValue()),
                fx(heartRate::getText));
        // the PDF export and the upload mark the stored recording while it is shown; saving keeps their states
        IRecordingService store = ServiceLookup.lookup(IRecordingService.class);
        // Marks the stored recording as uploaded and PDF-exported behind the shown model, so the
        // save below must not overwrite these states.
        Recording marked = store.getAllRecordings().get(0);
        marked.setSynced(ERecordingSyncState.Synced);
        marked.setPdfExported(ERecordingPdfExportState.Exported);
        store.updateRecording(marked, null, null);
        fx(() -> {
            wiring.model.systolicBpProperty().set(135);
            fire("Save");
            return null;
        });
        Recording recording = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0);
        RestingEcgData reloaded = (RestingEcgData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.RestingECG), recording).load();
        // The systolic pressure set in the model comes back from the stored file, and saving added
        // one reinterpretation entry.
        assertEquals(135, reloaded.getLatestMeasurementSet().get(ENumericSignal.NIBP_SYS).getValue());
        assertEquals(1, reloaded.getReinterpretationMap().size());
        assertEquals(ERecordingSyncState.Synced, store.getRecording(recording.getId()).getSynced());
        assertEquals(ERecordingPdfExportState.Exported, store.getRecording(recording.getId()).getPdfExported());
        // After a save the model is no longer dirty.
        assertFalse(fx(() -> wiring.model.dirtyBinding().get()));
    }

    @Test
    void remeasureAppliesTheMovedFiducialPoints() throws Exception {
        acquired();
        fx(() -> {
            IMutableMeasurementSet edited = wiring.model.measurementsProperty().get().cloneWritable();
            // Values without resolution are sample indices: QRS offset at onset + 55 samples is
            // 110 ms at 2 ms per sample, instead of the designed 100 ms.
            int qrsOn = edited.get(ECalculatedSignal.QRS_ON).getValue();
            edited.put(new Measurement(ECalculatedSignal.QRS_OFF, EResolution.NONE, qrsOn + 55));
            wiring.model.measurementsProperty().set(edited.cloneReadOnly());
            // Moving a fiducial point alone already recommends reinterpretation, before
            // remeasuring.
            assertTrue(wiring.model.isReinterpretationRecommended().get());
            fire("Remeasure");
            return null;
        });
        // Remeasuring runs asynchronously; QRS becomes 110 ms once it has used the moved offset.
        await(() -> wiring.model.measurementsProperty().get().get(ECalculatedSignal.QRS).getValue() == 110);
        // The average beat's QRS offset marker must sit at the same sample index as the QRS_OFF
        // measurement.
        assertEquals(wiring.model.measurementsProperty().get().get(ECalculatedSignal.QRS_OFF).getValue(),
                fx(() -> wiring.model.averageSampleDataProperty().get().findMarker(EMarker.QRS_OFFSET, 0)));
        assertFalse(fx(() -> wiring.model.isReinterpretationRecommended().get()));
    }

    @Test
    void vectorEcgShowsTheLoopsWithoutTheLicensedParameters() throws Exception {
        acquired();
        fx(() -> {
            fire("Vector");
            return null;
        });
        Node pane = fx(() -> navigator.currentViewProperty().get().getContent());
        assertInstanceOf(VectorEcgPane.class, pane);
        // The loops are shown, but the parameter grid stays hidden in this setup.
        assertFalse(fx(() -> pane.lookup(".vector-loop-grid").isVisible()));
    }

    @Test
    void eachReportFormatPrintsTheRecordingsItSupports() throws Exception {
        RestingEcgData stored = acquired();
        for (EInterpretationAlgorithm algorithm : List.of(EInterpretationAlgorithm.Normal,
                EInterpretationAlgorithm.CCAA, EInterpretationAlgorithm.Athlete)) {
            // Only the algorithm changes per pass; the report model is rebuilt each time so it
            // sees it.
            stored.getRecording().setInterpretationAlgorithm(algorithm);
            IReportDataModel report = RecgWiring.reportModel(stored, EApplicableFilter.LOWPASS_40HZ);
            for (IReportFormat format : RecgWiring.reportFormats()) {
                ReportConfig config = new ReportConfig(new GenericReportConfig());
                config.setReportFormatKey(format.getKey());
                // Format key and algorithm in the file name give each combination its own PDF.
                Path pdf = data.resolve(format.getKey() + algorithm + ".pdf");
                new PdfGenerator().create(pdf, stored.getRecording(), report, config);
                try (PDDocument document = PDDocument.load(pdf.toFile())) {
                    assertTrue(document.getNumberOfPages() > 0);
                    // A format counts as having printed its own report when the PDF title equals
                    // its display name in the default locale.
                    boolean own = document.getDocumentInformation().getTitle()
                            .equals(format.getDisplayName(Locale.getDefault()));
                    // VECTOR_LOOPS_1PAGE never prints its own title here, the CCAA cover only
                    // under CCAA, the sport criteria only under Athlete, and every other format
                    // always does.
                    boolean expected = switch (format.getKey()) {
                        case "VECTOR_LOOPS_1PAGE" -> false;
                        case "CCAA_COVER_1PAGE" -> algorithm == EInterpretationAlgorithm.CCAA;
                        case "ETM_SPORT_CRITERIA_1PAGE" -> algorithm == EInterpretationAlgorithm.Athlete;
                        default -> true;
                    };
                    assertEquals(expected, own, format.getKey() + " " + algorithm);
                }
            }
        }
    }

    @Test
    void exportsTheMeasurementsAsCsv() throws Exception {
        acquired();
        Path csv = data.resolve("measurements.csv");
        fx(() -> {
            wiring.exportCsv(csv);
            return null;
        });
        List<String> lines = Files.readAllLines(csv);
        // The first field of the first line is the patient ID and the third line holds the heart
        // rate; fields are separated by semicolons.
        assertEquals("P-7", lines.get(0).split(";")[0]);
        assertEquals("HR:;" + wiring.model.measurementsProperty().get().get(ECalculatedSignal.ETM_HR).getValue(),
                lines.get(2));
        assertTrue(lines.contains("Meas types;I;II;III;aVR;aVL;aVF;V1;V2;V3;V4;V5;V6"));
    }

    @Test
    void theProvidersAreRegisteredForRestingEcgs() throws Exception {
        RestingEcgData stored = acquired();
        // The acronym providers registered must cover exactly these four resting ECG mime types,
        // no more and no fewer.
        assertEquals(EnumSet.of(ETextblockDocumentMimeType.RECG, ETextblockDocumentMimeType.RECG_CCAA,
                ETextblockDocumentMimeType.RECG_SPORT, ETextblockDocumentMimeType.RECG_SPORT2),
                ServiceLookup.<IAcronymProvider>lookupAll(IAcronymProvider.class).stream()
                        .map(IAcronymProvider::getMimeType).collect(Collectors.toCollection(
                                () -> EnumSet.noneOf(ETextblockDocumentMimeType.class))));
        IRestingEcgReportModel report = (IRestingEcgReportModel) RecgWiring.reportModel(stored, EApplicableFilter.OFF);
        // The first GDT measurement provider registered for resting ECGs must format the report
        // model's measurements.
        IGDTMeasurementProvider<IRestingEcgReportModel> gdt = ServiceLookup.<IGDTMeasurementProvider<IRestingEcgReportModel>>
                lookupAll(IGDTMeasurementProvider.class).stream()
                .filter(p -> p.getRecordingTypes().contains(ERecordingType.RestingECG)).findFirst().orElseThrow();
        assertInstanceOf(AbstractGDTMeasurementFormatter.class, gdt.getRecordingMeasurements(report));
        ISema2MeasurementProvider<IRestingEcgReportModel> sema2 = ServiceLookup.<ISema2MeasurementProvider<IRestingEcgReportModel>>
                lookupAll(ISema2MeasurementProvider.class).stream()
                .filter(p -> p.getRecordingTypes().contains(ERecordingType.RestingECG)).findFirst().orElseThrow();
        assertNotNull(sema2.getRecordingMeasurements(report));
        // Exactly one placeholder provider for resting ECGs is registered.
        assertTrue(ServiceLookup.lookupAll(RestingEcgPlaceholderProvider.class).size() == 1);
    }

    @Test
    void theDisplayFilterFiltersTheShownRhythm() throws Exception {
        acquired();
        fx(() -> {
            DisplayFilterAction filter = (DisplayFilterAction) navigator.currentViewProperty().get().getActions().stream()
                    .filter(a -> a instanceof DisplayFilterAction).findFirst().orElseThrow();
            // Two presses of the display filter action must leave the 75 Hz lowpass selected.
            filter.handle(null);
            filter.handle(null);
            return null;
        });
        assertEquals(EApplicableFilter.LOWPASS_75HZ, fx(() -> wiring.model.displayFilterProperty().get()));
        // Filtering runs asynchronously, so the test waits until the filtered rhythm exists and
        // its bandwidth ends at 75 Hz.
        await(() -> wiring.model.rhythmSampleDataFilteredBinding().get() && wiring.model.filteredRhythmSampleDataProperty()
                .get().getMetaData().getSignalBandwidth().getFilterHighFrequency() == 75);
    }

    @Test
    void theEditorInsertsTextBlocksAndFillsInPlaceholders() throws Exception {
        acquired();
        InterpretationPane<?> editor = fx(() -> (InterpretationPane<?>) shown(".interpretation-editor"));
        String heartRate = String.valueOf(wiring.model.measurementsProperty().get().get(ECalculatedSignal.ETM_HR).getValue());
        fx(() -> {
            // Picks the text block by its shown text from the resting ECG provider's list.
            ITextBlock acronym = new RecgTextBlockProvider().getTextBlocks().stream()
                    .filter(b -> b.getText().equals("ECG statement 4021")).findFirst().orElseThrow();
            editor.insert(acronym);
            // The HeartRate placeholder is filled in with the current heart rate when inserted.
            editor.insert(new PlaceholderTextBlock(
                    new RestingEcgPlaceholderProvider().getPlaceholder("HeartRate")));
            return null;
        });
        // Both insertions go straight into the latest interpretation's document in the model.
        String text = fx(() -> wiring.model.latestInterpretationProperty().get().getDocument().getPlainText());
        assertTrue(text.contains(heartRate) && text.contains("ECG statement 4021"), text);
        // The inserted acronym is kept as a reference by its acronym ID, next to its plain text.
        assertEquals("16417", fx(() -> wiring.model.latestInterpretationProperty().get().getDocument().getTextBlockRefs()
                .iterator().next().getAcronymId()));
    }
}
