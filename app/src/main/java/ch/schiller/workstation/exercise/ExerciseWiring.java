package ch.schiller.workstation.exercise;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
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
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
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

import javafx.application.Platform;
import javafx.scene.control.ChoiceDialog;

import org.slf4j.LoggerFactory;

/**
 * Joins the exercise ECG (002_exercise) to the program: a test on the bike or the treadmill of the settings, driven
 * through {@link ErgoDeviceFactory}, with its protocol chosen from the built-in and the custom ones (E1), and the
 * editor of the custom protocols (E2). At the end of a test the acquisition is handed over to the review model and
 * stored.
 */
public final class ExerciseWiring {

    /** The setting that holds the custom protocols: {@code exerciseProtocols.xml} in the settings folder. */
    static final String PROTOCOLS = "exerciseProtocols";

    final XMLSettingsProperty<ExerciseSettings> settings =
            new XMLSettingsProperty<>(ExerciseSettings.NAME, ExerciseSettings.class, ExerciseSettings::new);
    final XMLSettingsProperty<CustomExerciseProtocolSetting> customProtocols =
            new XMLSettingsProperty<>(PROTOCOLS, CustomExerciseProtocolSetting.class, CustomExerciseProtocolSetting::new);
    /** The exercise ECG being recorded, handed over at the end of the test. */
    final ExerciseEcgModel model = new ExerciseEcgModel();
    private final Navigator navigator;
    private final RecordingWiring recordings;
    /** The controller of the test being prepared or run; a new one for each test. */
    ExerciseEcgDataController controller;

    ExerciseWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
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
    }

    /**
     * Joins the exercise ECG to the main window (on the JavaFX thread, after 001's wiring joined): its opener for work
     * items; returns the home entries that start a test and open the protocol editor.
     */
    public static List<ActivityAction> join(Navigator navigator, RecordingWiring recordings) {
        ExerciseWiring wiring = new ExerciseWiring(navigator, recordings);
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
                    LoggerFactory.getLogger(ExerciseWiring.class).warn("Custom protocol {} left out", custom.getKey(), e);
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

    /** Stores the handed-over exercise ECG; then the home view shows. */
    void store() {
        if (model.rhythmSampleDataProperty().get() == null) {
            failed("Store.NoData", null);
            return;
        }
        StoreRecordingTask task = recordings.store(model.fillExerciseEcgDataWithModel(new ExerciseEcgData()));
        task.setOnSucceeded(e -> navigator.home());
        task.setOnFailed(e -> failed("Store.Failed", task.getException()));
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
                LoggerFactory.getLogger(ExerciseWiring.class).error("The step printout {} could not be written", file, e);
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
        LoggerFactory.getLogger(ExerciseWiring.class).error(text(key), e);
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
