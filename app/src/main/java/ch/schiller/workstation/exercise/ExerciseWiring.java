package ch.schiller.workstation.exercise;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.acquire.StoreRecordingTask;
import ch.schiller.recording.exercise.ErgoDeviceFactory;
import ch.schiller.recording.exercise.ExerciseEcgModel;
import ch.schiller.recording.exercise.acquire.AbstractExerciseStepPrinter;
import ch.schiller.recording.exercise.acquire.EBikeProtocol;
import ch.schiller.recording.exercise.acquire.ENibpDevice;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.ExerciseEcgDataController;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ExerciseListProtocolFactory;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocolSetting;
import ch.schiller.recording.exercise.gdt.GDTExerciseEcgMeasurementProvider;
import ch.schiller.recording.exercise.interpretation.ExerciseEcgPlaceholderProvider;
import ch.schiller.recording.exercise.interpretation.ExercisePlaceholderSupport;
import ch.schiller.recording.exercise.report.ExerciseEcgReportModel;
import ch.schiller.recording.exercise.report.ExerciseEcgReportModelConverter;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.exercise.report.Report_EECG_10S_RANGE_25MMS_1P;
import ch.schiller.recording.exercise.report.Report_EECG_10S_RANGE_50MMS_2P;
import ch.schiller.recording.exercise.report.Report_EECG_AVERAGES_25MMS_5SPP;
import ch.schiller.recording.exercise.report.Report_EECG_AVERAGES_50MMS_5SPP;
import ch.schiller.recording.exercise.report.Report_EECG_COMP_AVERAGES_25MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_EECG_COMP_AVERAGES_50MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_EECG_CONTINUOUS_12p5MMS;
import ch.schiller.recording.exercise.report.Report_EECG_CONTINUOUS_25MMS;
import ch.schiller.recording.exercise.report.Report_EECG_CONTINUOUS_6p25MMS;
import ch.schiller.recording.exercise.report.Report_EECG_CONTINUOUSx2_12p5MMS;
import ch.schiller.recording.exercise.report.Report_EECG_CONTINUOUSx2_25MMS;
import ch.schiller.recording.exercise.report.Report_EECG_CONTINUOUSx2_6p25MMS;
import ch.schiller.recording.exercise.report.Report_EECG_EVENTLIST_40EPP;
import ch.schiller.recording.exercise.report.Report_EECG_EVENTS_2x10S_25MMS_4EPP;
import ch.schiller.recording.exercise.report.Report_EECG_EVENTS_2x5S_25MMS_6EPP;
import ch.schiller.recording.exercise.report.Report_EECG_MANUAL_EVENTS_10S_25MMS_1EPP;
import ch.schiller.recording.exercise.report.Report_EECG_MANUAL_EVENTS_10S_50MMS_2PPE;
import ch.schiller.recording.exercise.report.Report_EECG_RHYTHM_12p5MMS;
import ch.schiller.recording.exercise.report.Report_EECG_RHYTHM_25MMS;
import ch.schiller.recording.exercise.report.Report_EECG_RHYTHM_6p25MMS;
import ch.schiller.recording.exercise.report.Report_EECG_STTABLE_1PAGE;
import ch.schiller.recording.exercise.report.Report_EECG_STTREND_1PAGE;
import ch.schiller.recording.exercise.report.Report_EECG_SUMMARY_1PAGE;
import ch.schiller.recording.exercise.report.Report_LAST_STEP_RHYTHM_10S_25MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_LAST_STEP_RHYTHM_5S_25MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_LAST_STEP_RHYTHM_5S_50MMS_2PAGE;
import ch.schiller.recording.exercise.report.Report_STEP_AVERAGES_GRID_50_25MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_STEP_RHYTHMS_10S_25MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_STEP_RHYTHMS_10S_25MMS_2PAGE;
import ch.schiller.recording.exercise.report.Report_STEP_RHYTHMS_5S_25MMS_1PAGE;
import ch.schiller.recording.exercise.report.Report_STEP_RHYTHMS_5S_50MMS_2PAGE;
import ch.schiller.recording.exercise.report.Report_STEP_RHYTHMS_GRID_25MMS_1PAGE;
import ch.schiller.recording.exercise.sema2.Sema2ExerciseEcgMeasurementProvider;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportBuilder;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.services.DataFolder;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.stubs.ergo.ErgoNibpDevice;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.control.ChoiceDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the exercise ECG (002_exercise) to the program: a test on the bike or the treadmill of the settings, driven
 * through {@link ErgoDeviceFactory}, with its protocol chosen from the built-in and the custom ones, and the
 * editor of the custom protocols. At the end of a test the acquisition is handed over to the review model, which
 * calculates the results, and stored; then it shows in the review, as a stored one does, from where its edits
 * are saved and its reports printed. The report formats and the placeholder, GDT and SEMA2 providers are
 * registered at the start.
 */
public final class ExerciseWiring {

    private static final Logger LOG = LoggerFactory.getLogger(ExerciseWiring.class);

    /** The setting that holds the custom protocols: {@code exerciseProtocols.xml} in the settings folder. */
    static final String PROTOCOLS = "exerciseProtocols";

    final XMLSettingsProperty<ExerciseSettings> settings =
            new XMLSettingsProperty<>(ExerciseSettings.NAME, ExerciseSettings.class, ExerciseSettings::new);
    final XMLSettingsProperty<CustomExerciseProtocolSetting> customProtocols =
            new XMLSettingsProperty<>(PROTOCOLS, CustomExerciseProtocolSetting.class, CustomExerciseProtocolSetting::new);
    /** The exercise ECG being recorded, handed over at the end of the test, or reviewed. */
    final ExerciseEcgModel model = new ExerciseEcgModel();
    final ExercisePlaceholderSupport placeholders = new ExercisePlaceholderSupport(false, null, null, null, null);
    private final Navigator navigator;
    private final RecordingWiring recordings;
    /** The controller of the test being prepared or run; a new one for each test. */
    ExerciseEcgDataController controller;
    /** The stored data of the exercise ECG reviewed, which saving writes again. */
    private ExerciseEcgData data;

    ExerciseWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
        model.editRecordingEnabledProperty().set(true);
        model.setPlaceholderSupport(placeholders);
    }

    /**
     * Registers the module's devices: called by the start before the window opens. Writes the settings file with its
     * defaults, so that it can be edited.
     */
    public static void register() {
        XMLSettingsProperty<ExerciseSettings> property = new XMLSettingsProperty<>(ExerciseSettings.NAME,
                ExerciseSettings.class, ExerciseSettings::new);
        property.save();
        ExerciseSettings settings = property.get();
        if (settings.nibpDevice != ENibpDevice.None) {
            ErgoNibpDevice.attach(DataDevices.getInstance());
        }
        ServiceLookup.add(new ExerciseEcgPlaceholderProvider());
        ServiceLookup.add(new GDTExerciseEcgMeasurementProvider());
        ServiceLookup.add(new Sema2ExerciseEcgMeasurementProvider());
        reportFormats().forEach(ServiceLookup::add);
    }

    /** The exercise ECG report formats (the last three are also the step printouts), in the order they are offered. */
    static List<IReportFormat> reportFormats() {
        return List.of(new Report_EECG_SUMMARY_1PAGE(),
                new Report_EECG_STTREND_1PAGE(),
                new Report_EECG_STTABLE_1PAGE(),
                new Report_EECG_EVENTLIST_40EPP(),
                new Report_EECG_EVENTS_2x10S_25MMS_4EPP(),
                new Report_EECG_EVENTS_2x5S_25MMS_6EPP(),
                new Report_EECG_MANUAL_EVENTS_10S_25MMS_1EPP(),
                new Report_EECG_MANUAL_EVENTS_10S_50MMS_2PPE(),
                new Report_EECG_10S_RANGE_25MMS_1P(),
                new Report_EECG_10S_RANGE_50MMS_2P(),
                new Report_EECG_AVERAGES_25MMS_5SPP(),
                new Report_EECG_AVERAGES_50MMS_5SPP(),
                new Report_EECG_COMP_AVERAGES_25MMS_1PAGE(),
                new Report_EECG_COMP_AVERAGES_50MMS_1PAGE(),
                new Report_EECG_CONTINUOUS_6p25MMS(),
                new Report_EECG_CONTINUOUS_12p5MMS(),
                new Report_EECG_CONTINUOUS_25MMS(),
                new Report_EECG_CONTINUOUSx2_6p25MMS(),
                new Report_EECG_CONTINUOUSx2_12p5MMS(),
                new Report_EECG_CONTINUOUSx2_25MMS(),
                new Report_EECG_RHYTHM_6p25MMS(),
                new Report_EECG_RHYTHM_12p5MMS(),
                new Report_EECG_RHYTHM_25MMS(),
                new Report_STEP_AVERAGES_GRID_50_25MMS_1PAGE(),
                new Report_STEP_RHYTHMS_10S_25MMS_1PAGE(),
                new Report_STEP_RHYTHMS_10S_25MMS_2PAGE(),
                new Report_STEP_RHYTHMS_5S_25MMS_1PAGE(),
                new Report_STEP_RHYTHMS_5S_50MMS_2PAGE(),
                new Report_STEP_RHYTHMS_GRID_25MMS_1PAGE(),
                new Report_LAST_STEP_RHYTHM_5S_25MMS_1PAGE(),
                new Report_LAST_STEP_RHYTHM_5S_50MMS_2PAGE(),
                new Report_LAST_STEP_RHYTHM_10S_25MMS_1PAGE());
    }

    /**
     * Joins the exercise ECG to the main window (on the JavaFX thread, after 001's wiring joined): its report model and
     * review for stored recordings, its opener for work items; returns the home entries that start a test and open the
     * protocol editor.
     */
    public static List<ActivityAction> join(Navigator navigator, RecordingWiring recordings) {
        ExerciseWiring wiring = new ExerciseWiring(navigator, recordings);
        recordings.addRecordingType(ERecordingType.ExerciseECG, ExerciseWiring::reportModel, wiring::review);
        ServiceLookup.lookupOptional(Worklist.class).ifPresent(w -> w.addOpener(ERecordingType.ExerciseECG, wiring::acquire));
        return List.of(recordings.newRecordingEntry("ExerciseEcg", text("Home.ExerciseEcg"), ERecordingType.ExerciseECG,
                        ExerciseEcgDataController.MANDATORY_FIELDS, wiring::acquire),
                action("Home.Protocols", () -> navigator.navigate(new ProtocolEditorView(navigator, wiring))));
    }

    /** Asks for the ergometer, then opens the test for the entered recording (with its visit and patient). */
    void acquire(Recording recording) {
        String bike = EnumTranslator.translate(EExerciseType.Bicycle);
        ChoiceDialog<String> choice = new ChoiceDialog<>(bike, bike, EnumTranslator.translate(EExerciseType.Treadmill));
        choice.setTitle(text("Title"));
        choice.setHeaderText(text("Ergometer.Choose"));
        choice.getDialogPane().setId("ChooseErgometerDialog");
        try {
            choice.showAndWait().map(name -> name.equals(bike) ? EExerciseType.Bicycle : EExerciseType.Treadmill)
                    .filter(type -> prepare(recording, type))
                    .ifPresent(type -> navigator.navigate(new ExerciseAcquireView(navigator, this)));
        } catch (RuntimeException e) {
            failed("Acquire.Failed", e);
        }
    }

    /**
     * Prepares a test of the recording on the ergometer of the type: a new controller whose acquisition model holds the
     * patient and the settings, the ergometer of the settings handed to it and to {@link DataDevices}, the first
     * protocol for the ergometer chosen. False, after telling the user, when the ergometer cannot be reached.
     */
    boolean prepare(Recording recording, EExerciseType type) {
        ExerciseSettings s = settings.get();
        if (controller != null) {
            controller.cancelRecording();
        }
        model.reset();
        model.fillModelWithPatientData(recording.getVisit().getPatient());
        model.fillModelWithVisitData(recording.getVisit());
        model.fillModelWithRecordingData(recording);
        model.powerlineFilterProperty().set(DataDevices.getInstance().powerlineFilterProperty().get());
        model.hrXbpUnitProperty().set(s.hrXbpUnit);
        controller = new ExerciseEcgDataController(Duration.ofMinutes(s.maxExerciseMinutes), s.infiniteLastStep);
        ExerciseEcgAcquireModel acquisition = controller.getDataModel();
        acquisition.patientIdProperty().set(model.patientIdProperty().get());
        acquisition.patientFirstnameProperty().set(model.firstnameProperty().get());
        acquisition.patientLastnameProperty().set(model.lastnameProperty().get());
        acquisition.patientDateOfBirthProperty().set(model.dateOfBirthProperty().get());
        acquisition.patientGenderProperty().set(model.genderProperty().get());
        acquisition.patientEthnicityProperty().set(model.ethnicityProperty().get());
        acquisition.patientHeightProperty().set(model.patientHeightProperty().get());
        acquisition.patientWeightProperty().set(model.patientWeightProperty().get());
        acquisition.exerciseTypeProperty().set(type);
        acquisition.speedUnitProperty().set(s.speedUnit);
        acquisition.targetHRCalculationFormulaProperty().set(s.targetHrFormula);
        acquisition.targetLoadCalculationFormulaProperty().set(s.targetLoadFormula);
        acquisition.maxLoadTypeProperty().set(s.maxLoadType);
        acquisition.hrXbpUnitProperty().set(s.hrXbpUnit);
        acquisition.jPointProperty().set(s.jPoint);
        acquisition.leadOrderProperty().set(ELeadOrder.STANDARD);
        acquisition.powerlineFilterProperty().set(model.powerlineFilterProperty().get());
        acquisition.leadConfigurationProperty().bind(DataDevices.getInstance().fxLeadConfigurationProperty());
        if (!connect(type, s)) {
            return false;
        }
        controller.useDeviceNibpProperty().set(DataDevices.getInstance().getNibpDevice() != null);
        controller.setProtocol(protocols(type).get(0));
        controller.setExerciseStepPrinter(new StepPrinter());
        controller.setOnFinished(this::finish);
        return true;
    }

    /** Builds the ergometer of the settings and hands it to the controller and the devices; false if it is not there. */
    private boolean connect(EExerciseType type, ExerciseSettings s) {
        DataDevices devices = DataDevices.getInstance();
        if (type == EExerciseType.Bicycle) {
            IBikeDevice bike = ErgoDeviceFactory.createBike(s.bikeModel, s.bikePort);
            devices.setTreadmillDevice(null);
            devices.setBikeDevice(bike);
            controller.setDevice(bike);
            return bike != null || noErgometer(EnumTranslator.translate(s.bikeModel), s.bikePort);
        }
        ITreadmillDevice treadmill = ErgoDeviceFactory.createTreadmill(s.treadmillModel, s.treadmillPort, s.speedUnit);
        devices.setBikeDevice(null);
        devices.setTreadmillDevice(treadmill);
        controller.setDevice(treadmill);
        return treadmill != null || noErgometer(EnumTranslator.translate(s.treadmillModel), s.treadmillPort);
    }

    private static boolean noErgometer(String model, String port) {
        Dialogs.showError(text("Title"), text("Ergometer.Missing", model, Objects.toString(port, "-")),
                "NoErgometerDialog");
        return false;
    }

    /** The protocols offered for the ergometer type: the built-in ones with the settings' warm-up and ramp, then the custom ones. */
    List<IExerciseProtocol> protocols(EExerciseType type) {
        ExerciseSettings s = settings.get();
        List<IExerciseProtocol> protocols = new ArrayList<>();
        if (type == EExerciseType.Bicycle) {
            Arrays.stream(EBikeProtocol.values())
                    .forEach(p -> protocols.add(ExerciseListProtocolFactory.createProtocol(p, s.warmup, s.ramp)));
        } else {
            Arrays.stream(ETreadmillProtocol.values())
                    .forEach(p -> protocols.add(ExerciseListProtocolFactory.createProtocol(p, s.warmup, s.ramp)));
        }
        for (CustomExerciseProtocol custom : customProtocols.get().getProtocols()) {
            if (custom.getType() == type) {
                try {
                    protocols.add(custom.convertToExerciseProtocol(custom.hasWarmup(), custom.hasRamp()));
                } catch (RuntimeException e) {
                    LOG.warn("Custom protocol {} left out", custom.getKey(), e);
                }
            }
        }
        return protocols;
    }

    /** The end of the test: the acquisition goes over to the model (on the JavaFX thread), then the model is stored. */
    private void finish() {
        controller.updateDataModel(model);
        Platform.runLater(this::store);
    }

    /** Stores the handed-over exercise ECG; once stored it is shown for review. */
    void store() {
        if (model.rhythmSampleDataProperty().get() == null) {
            failed("Store.NoData", null);
            return;
        }
        ExerciseEcgData measured = model.fillExerciseEcgDataWithModel(new ExerciseEcgData());
        StoreRecordingTask task = recordings.store(measured);
        task.setOnSucceeded(e -> {
            navigator.home();
            review(measured);
        });
        task.setOnFailed(e -> failed("Store.Failed", task.getException()));
    }

    /** Shows a stored exercise ECG for review. */
    void review(RecordingData loaded) {
        load((ExerciseEcgData) loaded);
        navigator.navigate(new ExerciseReviewView(navigator, this));
    }

    /** Fills the model with the stored data; the step table and the ST trends start on V5 where it was recorded. */
    private void load(ExerciseEcgData loaded) {
        data = loaded;
        model.reset();
        model.fillModelWithExerciseEcgData(loaded);
        model.hrXbpUnitProperty().set(settings.get().hrXbpUnit);
        List<ISignal> leads = model.leadconfigProperty().get().getSignals(ELeadOrder.STANDARD);
        model.exerciseDefaultLeadProperty().set(leads.contains(EECGSignal.ECG_V5) ? EECGSignal.ECG_V5
                : leads.isEmpty() ? null : leads.get(0));
    }

    /** Adds a manual event (which the event reports print) to the reviewed exercise ECG. */
    void addEvent(int timestamp, String eventText) {
        IMutableEventList events = model.latestEventListProperty().get().cloneMutable();
        events.add(new StringEvent(EEventType.MANUAL, timestamp, eventText));
        model.latestEventListProperty().set(events.cloneImmutable());
    }

    /**
     * Writes the edits of the reviewed exercise ECG into its stored data and store, and shows it as stored: with the
     * averages of the five key moments again, which an edit of the steps drops.
     */
    void save() {
        Recording recording = model.fillExerciseEcgDataWithModel(data).getRecording();
        try {
            ServiceLookup.lookup(IPatientService.class).storePatient(recording.getVisit().getPatient());
            ServiceLookup.lookup(IVisitService.class).storeVisit(recording.getVisit());
            recordings.saveEdits(recording, data);
            model.getStepModels().removeIf(step -> step.artificialStepTypeProperty().get() != null);
            model.fillModelWithExerciseEcgData(data);
        } catch (IOException | RuntimeException e) {
            failed("Save.Failed", e);
        }
    }

    /** A manual PDF of the reviewed exercise ECG, in a report format the user chooses. */
    void exportPdf() {
        recordings.exportPdf(new ExerciseEcgReportModelConverter().convert(model));
    }

    ExerciseEcgData getData() {
        return data;
    }

    /**
     * The report data of a stored exercise ECG: its rhythm and the rhythm of each step filtered as asked, with its
     * trends, latest events, results and references.
     */
    static IReportDataModel reportModel(RecordingData loaded, EApplicableFilter filter) {
        ExerciseEcgData ecg = (ExerciseEcgData) loaded;
        Recording recording = ecg.getRecording().clone();
        SortedMap<Integer, ExerciseStep> steps = new TreeMap<>();
        ecg.getStepMap().forEach((time, step) -> {
            ExerciseStep filtered = new ExerciseStep(step.getRhythmSampleList() == null ? null
                    : new LazyFilteredSampleList2D(step.getRhythmSampleList(), recording,
                            ecg.getDisplayedPowerlineFilter(), filter), step.getAverageSampleList());
            filtered.setMeasurementMap(step.getMeasurementMap());
            steps.put(time, filtered);
        });
        return new ExerciseEcgReportModel(recording, ecg.getLeadConfig(), new LazyFilteredSampleList2D(
                ecg.getRhythmSampleList(), recording, ecg.getDisplayedPowerlineFilter(), filter),
                ecg.getTrendSampleLists(), ecg.getLatestEventList(), ecg.getMeasurementMap(), steps,
                ecg.getReferenceMap());
    }

    /**
     * Writes the printout of each finished step as a PDF into {@code printouts} of the data folder, in the format of
     * the settings, with the station's report settings.
     */
    final class StepPrinter extends AbstractExerciseStepPrinter {

        @Override
        public void print() {
            IExerciseEcgReportModel report = createReportModel(controller.getDataModel(), model);
            Path folder = DataFolder.get().resolve("printouts");
            Path file = folder.resolve(Objects.toString(model.patientIdProperty().get(), "exercise") + "_"
                    + DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now()) + ".pdf");
            Set<EOption> options = EnumSet.noneOf(EOption.class);
            ServiceLookup.lookupOptional(ILicenseService.class).ifPresent(licence -> Arrays.stream(EOption.values())
                    .filter(licence::hasOption).forEach(options::add));
            try {
                Files.createDirectories(folder);
                ReportBuilder.createReport(getStepPrintoutFormat())
                        .data(new ReportData(report, createReportConfig(report), options)).pdf(file).store();
            } catch (IOException | RuntimeException e) {
                LOG.error("The step printout {} could not be written", file, e);
            }
        }

        @Override
        public IReportFormat getStepPrintoutFormat() {
            return settings.get().stepPrintout.getReportFormat();
        }

        @Override
        protected ReportConfig createReportConfig(IExerciseEcgReportModel reportModel) {
            ReportConfig config = new ReportConfig(new XMLSettingsProperty<>("reportSettings", GenericReportConfig.class,
                    GenericReportConfig::new).get());
            config.setReportFormatKey(getStepPrintoutFormat().getKey());
            return config;
        }
    }

    private static void failed(String key, Throwable e) {
        LOG.error(text(key), e);
        Dialogs.showError(text("Title"), text(key) + (e == null ? "" : "\n" + e.getLocalizedMessage()), key + "Dialog");
    }

    static String text(String key, Object... args) {
        return I18N.translate(ExerciseWiring.class, key, args);
    }

    static ActivityAction action(String key, Runnable run) {
        return new ActivityAction(key, text(key), null) {
            {
                setEventHandler(e -> run.run());
            }
        };
    }
}
