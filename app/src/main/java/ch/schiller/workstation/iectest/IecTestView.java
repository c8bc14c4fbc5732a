/*
 * Builds the IEC test screen, whose form fields are bound into the inputs of ten background
 * services. Buttons start a service through run, or through export, which first creates the folder
 * and fills the exporter. The CTS, single-recording and CSE results land in three properties that
 * enable the matching report, export and upload buttons. A busy binding over all services' running
 * flags disables the buttons and enables Cancel while anything runs. recordWaveform drives the
 * MECG player from its own thread and waits there until the recording service has finished.
 */
package ch.schiller.workstation.iectest;

import static ch.schiller.workstation.iectest.IecTestWiring.text;

import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection;
import ch.schiller.recording.iectest.common.MECGClient;
import ch.schiller.recording.iectest.common.PerformanceTestUploadService;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;
import ch.schiller.recording.iectest.cse.acquire.CSEAutoTestService;
import ch.schiller.recording.iectest.cse.export.CSETestReportService;
import ch.schiller.recording.iectest.cse.export.CSETestSEMA3ExportService;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.acquire.CTSAutoTestService;
import ch.schiller.recording.iectest.cts.acquire.CTSTestRecordingService;
import ch.schiller.recording.iectest.cts.export.CTSTestCSVExportService;
import ch.schiller.recording.iectest.cts.export.CTSTestMECGExportService;
import ch.schiller.recording.iectest.cts.export.CTSTestReportService;
import ch.schiller.recording.iectest.cts.export.CTSTestSEMA3ExportService;
import ch.schiller.services.DataFolder;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.stubs.mecg.MecgPlayer;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.iectest.IecTestWiring.IecTestSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.controlsfx.control.action.ActionUtils;

/**
 * The IEC test screen: the MECG host, amplifier type and powerline filter; the CTS automatic test (every test
 * signal, five runs), the recording of one test signal and the CSE automatic test; then the reports and exports into
 * the export folder, and the upload of the performance report of the one signal to the FTP server.
 */
final class IecTestView extends ActivityView {

    /**
     * Written back from the form and saved each time a service is started.
     */
    private final XMLSettingsProperty<IecTestSettings> settings;
    private final TextField host = new TextField();
    private final ChoiceBox<EAmplifierType> amplifier = new ChoiceBox<>();
    private final ChoiceBox<EPowerlineFilter> filter = new ChoiceBox<>();
    private final ChoiceBox<ECTSNormData> waveform = new ChoiceBox<>();
    private final TextField folder = new TextField();
    private final TextField comment = new TextField();
    private final TextField ftpServer = new TextField();
    private final TextField ftpUser = new TextField();
    private final PasswordField ftpPassword = new PasswordField();
    private final Label status = new Label();
    private final ProgressBar progress = new ProgressBar(0);

    final CTSAutoTestService cts = new CTSAutoTestService();
    final CTSTestRecordingService single = new CTSTestRecordingService();
    final CSEAutoTestService cse = new CSEAutoTestService();
    final CTSTestReportService ctsReport = new CTSTestReportService();
    final CTSTestCSVExportService ctsCsv = new CTSTestCSVExportService();
    final CTSTestMECGExportService ctsText = new CTSTestMECGExportService();
    final CTSTestSEMA3ExportService ctsSema3 = new CTSTestSEMA3ExportService();
    final PerformanceTestUploadService upload = new PerformanceTestUploadService();
    final CSETestReportService cseReport = new CSETestReportService();
    final CSETestSEMA3ExportService cseSema3 = new CSETestSEMA3ExportService();
    /**
     * This list drives both the busy binding and Cancel, so a service left out of it would neither
     * block the buttons nor be cancelled.
     */
    private final List<Service<?>> services = List.of(cts, single, cse, ctsReport, ctsCsv, ctsText, ctsSema3, upload, cseReport, cseSema3);
    /**
     * Null until the matching service first succeeds, and the export or upload buttons stay
     * disabled while null.
     */
    final ObjectProperty<List<CTSTestResults>> ctsResults = new SimpleObjectProperty<>();
    final ObjectProperty<CTSRecordingResult> singleResult = new SimpleObjectProperty<>();
    final ObjectProperty<List<CSETestResults>> cseResults = new SimpleObjectProperty<>();

    IecTestView(Navigator navigator, XMLSettingsProperty<IecTestSettings> settings) {
        super(navigator, ViewType.Service, null);
        this.settings = settings;
        setTitle(text("Title"));
        IecTestSettings s = settings.get();
        host.setText(s.mecgHost);
        // The amplifier choice is limited to AC and DC.
        amplifier.getItems().setAll(EAmplifierType.AC, EAmplifierType.DC);
        amplifier.setValue(s.amplifierType);
        filter.getItems().setAll(EPowerlineFilter.values());
        filter.setValue(s.powerlineFilter);
        waveform.getItems().setAll(ECTSNormData.values());
        // The test signal always starts at CAL20000; it is not kept in the settings.
        waveform.setValue(ECTSNormData.CAL20000);
        folder.setText(s.exportFolder);
        ftpServer.setText(s.ftpServer);
        ftpUser.setText(s.ftpUser);
        ftpPassword.setText(s.ftpPassword);

        cts.hostProperty().bind(host.textProperty());
        cts.amplyfierTypeProperty().bind(amplifier.valueProperty());
        cts.powerlineFilterProperty().bind(filter.valueProperty());
        // The automatic CTS test runs every norm signal, and the CSE test further down runs every
        // dataset.
        cts.getCTSNormData().setAll(ECTSNormData.values());
        single.amplifierTypeProperty().bind(amplifier.valueProperty());
        single.powerlineFilterProperty().bind(filter.valueProperty());
        single.normDataProperty().bind(waveform.valueProperty());
        cse.hostProperty().bind(host.textProperty());
        cse.powerlineFilterProperty().bind(filter.valueProperty());
        cse.getCSENormData().setAll(ECSEDataset.values());
        upload.ftpServerProperty().bind(ftpServer.textProperty());
        upload.ftpUsernameProperty().bind(ftpUser.textProperty());
        upload.ftpPasswordProperty().bind(ftpPassword.textProperty());
        // The upload always sends the result of the latest single recording.
        upload.testResultProperty().bind(singleResult);
        for (ObjectProperty<Path> path : List.of(ctsReport.exportPathProperty(), ctsCsv.exportPathProperty(), ctsText.exportPathProperty(),
                ctsSema3.exportPathProperty(), cseReport.exportPathProperty(), cseSema3.exportPathProperty())) {
            // Every exporter's path follows the folder text resolved against the data folder, so a
            // relative entry such as "iec" lands inside it.
            path.bind(Bindings.createObjectBinding(() -> DataFolder.get().resolve(folder.getText()), folder.textProperty()));
        }
        ActivityAction cancel = IecTestWiring.action("Cancel", () -> services.forEach(Service::cancel));
        // Cancel is enabled only while at least one service is running.
        cancel.disabledProperty().bind(busy().not());
        getActions().setAll(cancel);
    }

    /**
     * Each call builds a new binding, recomputed whenever any service's running flag changes.
     */
    private BooleanBinding busy() {
        return Bindings.createBooleanBinding(() -> services.stream().anyMatch(Service::isRunning),
                services.stream().map(Service::runningProperty).toArray(Observable[]::new));
    }

    @Override
    protected Region onCreate() {
        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(6);
        Button choose = new Button(text("ChooseFolder"));
        choose.setOnAction(e -> chooseFolder());
        form.addRow(0, new Label(text("Host")), host, new Label(text("Amplifier")), amplifier, new Label(text("Filter")), filter);
        form.addRow(1, new Label(text("Folder")), folder, choose, new Label(text("Comment")), comment);
        form.addRow(2, new Label(text("FtpServer")), ftpServer, new Label(text("FtpUser")), ftpUser, new Label(text("FtpPassword")), ftpPassword);
        // One binding is shared by all buttons of the screen.
        BooleanBinding busy = busy();
        Node ctsPane = section("Cts",
                button("RunCts", busy, () -> run(cts, ctsResults::set)),
                button("CtsReport", busy.or(ctsResults.isNull()), () -> export(ctsReport, () -> {
                    ctsReport.setResults(ctsResults.get());
                    ctsReport.setComment(comment.getText());
                })),
                button("CtsCsv", busy.or(ctsResults.isNull()), () -> export(ctsCsv, () -> ctsCsv.setResults(ctsResults.get()))),
                button("CtsText", busy.or(ctsResults.isNull()), () -> export(ctsText, () -> ctsText.getResults().setAll(ctsResults.get()))),
                button("CtsSema3", busy.or(ctsResults.isNull()), () -> export(ctsSema3, () -> ctsSema3.setResults(ctsResults.get()))));
        Node singlePane = section("Single", waveform, button("Record", busy, this::recordWaveform),
                button("Upload", busy.or(singleResult.isNull()), () -> {
                    // The PDF name joins the recorded waveform type with the local time in the
                    // pattern yyyyMMdd'T'HHmmss.
                    upload.fileNameProperty().set(singleResult.get().getWaveFormType() + "_"
                            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")) + ".pdf");
                    // The success handler does nothing, so the status keeps showing the upload
                    // service's own message.
                    run(upload, done -> { });
                }));
        Node csePane = section("Cse",
                button("RunCse", busy, () -> run(cse, cseResults::set)),
                button("CseReport", busy.or(cseResults.isNull()), () -> export(cseReport, () -> {
                    cseReport.setResults(cseResults.get());
                    cseReport.setComment(comment.getText());
                })),
                button("CseSema3", busy.or(cseResults.isNull()), () -> export(cseSema3, () -> cseSema3.setResults(cseResults.get()))));
        progress.setMaxWidth(Double.MAX_VALUE);
        VBox box = new VBox(12, form, ctsPane, singlePane, csePane, progress, status);
        box.setStyle("-fx-padding: 16");
        return box;
    }

    private static Node section(String key, Node... content) {
        TitledPane pane = new TitledPane(text(key), new FlowPane(12, 8, content));
        pane.setCollapsible(false);
        return pane;
    }

    private static Button button(String key, ObservableBooleanValue disabled, Runnable run) {
        Button button = ActionUtils.createButton(IecTestWiring.action(key, run));
        // The button's disable state follows the given value through a binding of its own.
        button.disableProperty().bind(Bindings.createBooleanBinding(disabled::get, disabled));
        return button;
    }

    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        File current = DataFolder.get().resolve(folder.getText()).toFile();
        // An initial directory is set only if the current folder exists, otherwise the chooser
        // uses its own default.
        if (current.isDirectory()) {
            chooser.setInitialDirectory(current);
        }
        File chosen = chooser.showDialog(getContent().getScene().getWindow());
        if (chosen != null) {
            // The absolute path chosen in the dialog replaces the folder text, and through the
            // bindings it becomes every export path.
            folder.setText(chosen.getAbsolutePath());
        }
    }

    /** Keeps the form in the settings, then (re)starts the service; its message and progress are shown. */
    private <T> void run(Service<T> service, Consumer<T> done) {
        // All form values are saved before the service starts, so they are kept even if the run
        // fails.
        IecTestSettings s = settings.get();
        s.mecgHost = host.getText();
        s.amplifierType = amplifier.getValue();
        s.powerlineFilter = filter.getValue();
        s.exportFolder = folder.getText();
        s.ftpServer = ftpServer.getText();
        s.ftpUser = ftpUser.getText();
        s.ftpPassword = ftpPassword.getText();
        settings.save();
        // Status and progress are rebound to whichever service started last, which replaces any
        // earlier binding.
        status.textProperty().bind(service.messageProperty());
        progress.progressProperty().bind(service.progressProperty());
        // Handlers are replaced on every call; Service runs them on the FX thread, and restart
        // cancels a running instance before starting again.
        service.setOnSucceeded(e -> done.accept(service.getValue()));
        service.setOnFailed(e -> failed(service.getException()));
        service.restart();
    }

    /** Writes into the export folder (made if missing) and tells where. */
    private void export(Service<Path> service, Runnable prepare) {
        try {
            // If the folder cannot be created, the error is shown and neither prepare nor the
            // service runs.
            Files.createDirectories(DataFolder.get().resolve(folder.getText()));
        } catch (IOException ex) {
            failed(ex);
            return;
        }
        // prepare copies the current results, and for reports the comment, into the exporter
        // before it starts.
        prepare.run();
        run(service, path -> {
            // The bound status text must be unbound before setText, because JavaFX rejects setting
            // a bound property.
            status.textProperty().unbind();
            status.setText(text("Written", path));
        });
    }

    /** The MECG plays the chosen signal while it is recorded (the recording itself only listens to the amplifier). */
    private void recordWaveform() {
        // Signal and host are read here on the FX thread, before the background task captures
        // them.
        ECTSNormData signal = waveform.getValue();
        String mecgHost = host.getText();
        Task<Void> play = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Both the connection to the player port and the client are closed when the block
                // ends, after stopPlay or on any exception.
                try (TcpClientDeviceConnection connection = new TcpClientDeviceConnection(mecgHost, MecgPlayer.PORT, true);
                        MECGClient mecg = new MECGClient(connection)) {
                    mecg.startPlay(signal);
                    // Playback gets a two-second head start before the recording service is
                    // started.
                    Thread.sleep(2000);
                    CountDownLatch finished = new CountDownLatch(1);
                    // The recording service must be started on the FX thread; the latch lets this
                    // background thread wait for it.
                    Platform.runLater(() -> {
                        IecTestView.this.run(single, singleResult::set);
                        single.runningProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> running, Boolean was, Boolean is) {
                                // Running turns false on success, failure or cancel alike, so the
                                // latch is released in all three cases, and the listener then
                                // removes itself.
                                if (!is) {
                                    running.removeListener(this);
                                    finished.countDown();
                                }
                            }
                        });
                    });
                    // Blocks the playback thread until the recording ends, and only then is the
                    // player stopped.
                    finished.await();
                    mecg.stopPlay();
                }
                return null;
            }
        };
        // Connection or playback errors are shown in the same error dialog as service failures.
        play.setOnFailed(e -> failed(play.getException()));
        Thread thread = new Thread(play, "MECG play");
        // As a daemon thread, playback does not keep the application alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void failed(Throwable ex) {
        StringBuilder causes = new StringBuilder();
        // One line is added per throwable in the cause chain; a wrapped exception with one cause
        // gives two lines under the failure text.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            causes.append('\n').append(t.getLocalizedMessage());
        }
        Dialogs.showError(text("Title"), text("Failed") + causes, "IecTestFailedDialog");
    }
}
