/*
 * Runs a spirometer syringe calibration. Spinners hold the syringe volume and ambient conditions;
 * pump copies them into a CalibrationDataController and starts it. A listener on the controller's
 * running flag schedules finished once the run ends. finished builds a CalibrationHistoryElement
 * from the inputs, the controller's results and the device info, hands it to the wiring and keeps
 * it in result, which enables the session report. One outcome label shows both the calibration
 * result and the printing messages.
 */
package ch.schiller.workstation.spiro;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;
import ch.schiller.recording.spiro.acquire.CalibrationDataController;
import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.recording.spiro.calibration.report.CalibrationHistoryReport;
import ch.schiller.recording.spiro.calibration.report.CalibrationReportDataModel;
import ch.schiller.recording.spiro.calibration.report.CalibrationSessionReport;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.ViewType;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * The syringe calibration of the spirometer: syringe size and ambient conditions, then {@value
 * CalibrationDataController#REQUIRED_PUMPS} pumps of the syringe; a successful calibration joins the calibration
 * history (a setting), which the next spirometry takes its ambient conditions from. The session and history reports
 * are printed into the data folder.
 */
final class CalibrationView extends ActivityView {

    final CalibrationDataController controller = new CalibrationDataController();
    /**
     * Null until a calibration succeeds; pump clears it, so the session report cannot print an
     * older result during or after a failed run.
     */
    final ObjectProperty<CalibrationHistoryElement> result = new SimpleObjectProperty<>();
    final Spinner<Integer> syringe;
    /**
     * Spinners are (min, max, initial); these initials apply only when there is no earlier
     * calibration.
     */
    final Spinner<Integer> temperature = new Spinner<>(0, 45, 20);
    final Spinner<Integer> humidity = new Spinner<>(0, 100, 50);
    final Spinner<Integer> pressure = new Spinner<>(500, 1100, 1013);
    final Spinner<Integer> altitude = new Spinner<>(-500, 5000, 400);
    private final SpiroWiring wiring;
    private final Label outcome = new Label();

    CalibrationView(SpiroWiring wiring) {
        super(wiring.navigator, ViewType.Service, null);
        this.wiring = wiring;
        setTitle(SpiroWiring.text("Calibration.Title"));
        // 500 to 5000 in steps of 500, starting at the syringe volume from the settings.
        syringe = new Spinner<>(500, 5000, wiring.settings.get().syringeVolume, 500);
        // The latest calibration overrides the defaults; temperature and altitude are kept there
        // times ten, so integer division gives e.g. 235 → 23 and 4005 → 400.
        wiring.latestCalibration().ifPresent(last -> {
            temperature.getValueFactory().setValue(last.getTemperature() / 10);
            humidity.getValueFactory().setValue(last.getHumidity());
            pressure.getValueFactory().setValue(last.getRelPressure());
            altitude.getValueFactory().setValue(last.getAltitude() / 10);
        });
        ActivityAction start = SpiroWiring.action("Calibration.Start", this::pump);
        ActivityAction cancel = SpiroWiring.action("Cancel", controller::cancelRecording);
        // Uses the current result and the controller's flow data; enabled only when a result
        // exists.
        ActivityAction session = SpiroWiring.action("Calibration.Report", () -> print(new CalibrationSessionReport(),
                new CalibrationReportDataModel(result.get(), controller.getFlowData(), SpiroWiring.deviceInfo())));
        // The history report has no disabled binding and prints the wiring's whole history.
        ActivityAction history = SpiroWiring.action("Calibration.History", () -> print(new CalibrationHistoryReport(),
                new CalibrationReportDataModel(wiring.history.get().getElements(), SpiroWiring.deviceInfo())));
        start.disabledProperty().bind(controller.runningProperty());
        cancel.disabledProperty().bind(controller.runningProperty().not());
        session.disabledProperty().bind(result.isNull().or(controller.runningProperty()));
        getActions().setAll(history, session, cancel, start);
        // Only the change to not-running triggers finished; a change to running does nothing.
        controller.runningProperty().addListener((obs, was, running) -> {
            if (!running) {
                // the results come after the running flag falls
                Platform.runLater(this::finished);
            }
        });
    }

    @Override
    protected Region onCreate() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(8);
        grid.setStyle("-fx-padding: 16");
        Label pumps = new Label();
        pumps.setId("PumpCount");
        // Shows the pumps done against the required count, e.g. "2 / " followed by the constant,
        // updated on each pump.
        pumps.textProperty().bind(Bindings.format("%d / %d", controller.pumpCountProperty(), CalibrationDataController.REQUIRED_PUMPS));
        outcome.setId("CalibrationOutcome");
        // Labels and inputs are added in the same order, so each row pairs a label with its
        // spinner.
        grid.addColumn(0, label("Syringe"), label("Temperature"), label("Humidity"), label("Pressure"), label("Altitude"),
                label("Pumps"), label("Outcome"));
        grid.addColumn(1, syringe, temperature, humidity, pressure, altitude, pumps, outcome);
        return grid;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels whether or not a calibration is running.
        controller.cancelRecording();
    }

    private static Label label(String key) {
        return new Label(SpiroWiring.text("Calibration." + key));
    }

    /** Starts the pumping: the simulator plays its syringe, the controller takes the conditions set. */
    void pump() {
        result.set(null);
        outcome.setText("");
        // Only with the simulated device is the active profile switched to its calibration
        // profile, so the simulator plays syringe strokes.
        if (SpiroDataDevice.getInstance().deviceProperty().get() instanceof SimuSpiroDevice) {
            SpiroDataDevice.getInstance().activeProfileProperty().set(
                    ((SimuSpiroDevice) SpiroDataDevice.getInstance().deviceProperty().get()).getCalibrationProfile());
        }
        // The conditions are copied once at start; the controller does not follow later spinner
        // edits.
        controller.syringeSizeProperty().set(syringe.getValue());
        controller.temperatureProperty().set(temperature.getValue());
        controller.humidityProperty().set(humidity.getValue());
        controller.relativePressureProperty().set(pressure.getValue());
        controller.altitudeProperty().set(altitude.getValue());
        controller.startRecording();
    }

    /** After the pumps: a successful calibration joins the history, a failed one is reported. */
    private void finished() {
        // A failed run only sets the outcome text; result stays null from pump.
        if (!controller.isSuccess()) {
            outcome.setText(SpiroWiring.text("Calibration.Failed"));
            return;
        }
        IDeviceInfo device = SpiroWiring.deviceInfo();
        // Temperature and altitude are scaled by ten to match the stored scale the constructor
        // divides by, e.g. 20 → 200. A missing serial number or version is stored as null.
        CalibrationHistoryElement element = new CalibrationHistoryElement(ZonedDateTime.now(),
                ServiceLookup.lookup(ISecuritySubject.class).getPrincipal(), pressure.getValue(), temperature.getValue() * 10,
                humidity.getValue(), altitude.getValue() * 10, syringe.getValue(), controller.getAverageAbsoluteFlow(),
                controller.getAbsInspirationVolume(), controller.getAbsExpirationVolume(), controller.getRelInspirationVolume(),
                controller.getRelExpirationVolume(), controller.getInspirationGainCorrection(),
                controller.getExpirationGainCorrection(), controller.getInspirationBTPSGainFactor(),
                controller.getExpirationBTPSGainFactor(), device.getDeviceModel(),
                device.getSerialNumber() == null ? null : device.getSerialNumber().getAsString(),
                device.getVersion() == null ? null : device.getVersion().getVersionName());
        // Added to the history before result is set, so the session report is enabled only once
        // the history holds the element.
        wiring.addCalibration(element);
        result.set(element);
        // The relative volumes are divided by 1000.0 for the message, e.g. 2985 becomes 2.985.
        outcome.setText(SpiroWiring.text("Calibration.Done", controller.getRelInspirationVolume() / 1000.0,
                controller.getRelExpirationVolume() / 1000.0));
    }

    private void print(ch.schiller.reporting.IReportFormat format, CalibrationReportDataModel report) {
        try {
            // The printed file's path is shown in the outcome; any I/O or runtime failure goes to
            // the wiring's error dialog instead.
            Path file = SpiroWiring.print(format, report);
            outcome.setText(SpiroWiring.text("Calibration.Printed", file));
        } catch (IOException | RuntimeException e) {
            SpiroWiring.failed("Calibration.PrintFailed", e);
        }
    }
}
