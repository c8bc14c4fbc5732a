/*
 * Specialises the shared spirometry data controller for the forced vital capacity test. On each
 * sample update it copies quality flags and values from the exam into JavaFX properties that views
 * can bind to. Before a measurement set is stored, it asks for confirmation when the
 * back-extrapolated volume flag is not OK, or when the forced expiration time and end-of-test
 * volume flags both are not OK. reset() selects the simulator's FVC profile when the simulator is
 * the current device, clears every property, then runs the base reset.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.dataprocessor.spdi.ISPDIExam;
import ch.schiller.ecg.dataprocessor.spi.device.ISpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;
import ch.schiller.ui.Dialogs;

import java.time.Duration;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Each property is written only inside this class and exposed through a getter typed as read-only,
 * so views can bind to it and listen but have no setter on that type.
 */
public final class SpirometryFvcDataController extends SpirometryDataController {

    /**
     * False until the first sample update and again after reset.
     */
    private final BooleanProperty startOfTestOk = new SimpleBooleanProperty();

    /**
     * Starts at Duration.ZERO rather than null, and reset returns it there, so bound views always
     * have a value to show.
     */
    private final ObjectProperty<Duration> forcedExpirationTime = new SimpleObjectProperty<>(Duration.ZERO);

    private final BooleanProperty forcedExpirationTimeOk = new SimpleBooleanProperty();

    /**
     * Stays 0 until the first sample update and after reset; the unit is whatever the exam
     * reports.
     */
    private final IntegerProperty endOfTestVolume = new SimpleIntegerProperty();

    private final BooleanProperty endOfTestVolumeOk = new SimpleBooleanProperty();

    private final IntegerProperty peakExpiratoryFlow = new SimpleIntegerProperty();

    private final IntegerProperty forcedVitalCapacity = new SimpleIntegerProperty();

    public SpirometryFvcDataController() {
        super();
    }

    public ReadOnlyBooleanProperty startOfTestOkProperty() {
        return startOfTestOk;
    }

    public ReadOnlyObjectProperty<Duration> forcedExpirationTimeProperty() {
        return forcedExpirationTime;
    }

    public ReadOnlyBooleanProperty forcedExpirationTimeOkProperty() {
        return forcedExpirationTimeOk;
    }

    public ReadOnlyIntegerProperty endOfTestVolumeProperty() {
        return endOfTestVolume;
    }

    public ReadOnlyBooleanProperty endOfTestVolumeOkProperty() {
        return endOfTestVolumeOk;
    }

    public ReadOnlyIntegerProperty peakExpiratoryFlowProperty() {
        return peakExpiratoryFlow;
    }

    public ReadOnlyIntegerProperty forcedVitalCapacityProperty() {
        return forcedVitalCapacity;
    }

    /**
     * All seven values are read into locals on the calling thread, so the lambda captures one
     * snapshot of the exam instead of querying it again later.
     */
    @Override
    protected void sampleDataUpdated(final ISPDIExam spdi) {
        // read the values here, they are applied later on the FX thread
        final boolean isStartOfTestOk = spdi.isStartOfTestOk();
        final boolean isForcedExpirationTimeOk = spdi.isForcedExpirationTimeOk();
        final boolean isEndOfTestVolumeOk = spdi.isEndOfTestVolumeOk();
        final int currentEndOfTestVolume = spdi.getEndOfTestVolume();
        final int currentPeakExpiratoryFlow = spdi.getPeakExpiratoryFlow();
        final int currentForcedVitalCapacity = spdi.getForcedVitalCapacity();
        final Duration forcedExpTimeDuration = spdi.getForcedExpirationTime();

        // A single runLater sets all properties together, so listeners on the FX thread never see
        // values mixed from two updates.
        Platform.runLater(() -> {
            startOfTestOk.set(isStartOfTestOk);
            forcedExpirationTime.set(forcedExpTimeDuration);
            forcedExpirationTimeOk.set(isForcedExpirationTimeOk);
            endOfTestVolume.set(currentEndOfTestVolume);
            endOfTestVolumeOk.set(isEndOfTestVolumeOk);
            peakExpiratoryFlow.set(currentPeakExpiratoryFlow);
            forcedVitalCapacity.set(currentForcedVitalCapacity);
        });
    }

    /**
     * Returns false to cancel storing and true to continue. Each of the two checks may block on a
     * confirmation dialog, and only an explicit YES lets it pass. Example: BE volume OK, but FET
     * and EOT both not OK, shows only the end-of-test dialog.
     */
    @Override
    protected boolean postProcessMeasurements(final IImmutableMeasurementSet measurements) {
        // check if backward extrapolated volume is OK
        if (!isMeasurementOk(measurements, ENumericSignal.SPIRO_BE_VOLUME_OK)) {
            final Optional<ButtonType> answer = Dialogs.showConfirmation(
                    I18N.translate(SpirometryFvcDataController.class,"SpirometryFvcDataController.StartOfTestConfirmationDialog.Title"),
                    I18N.translate(SpirometryFvcDataController.class,"SpirometryFvcDataController.StartOfTestConfirmationDialog.Text"),
                    "StartOfTestConfirmationDialog");
            // An empty answer, for example a dismissed dialog, or any button other than YES
            // cancels storing.
            if (!(answer.isPresent() && (answer.get().getButtonData() == ButtonBar.ButtonData.YES))) {
                // cancel the storing process
                return false;
            }
        }
        // check forced expiration time and end of test volume
        if (!isMeasurementOk(measurements, ENumericSignal.SPIRO_FET_OK) && !isMeasurementOk(measurements, ENumericSignal.SPIRO_EOT_VOLUME_OK)) {
            // Reached only when both flags fail; if either the forced expiration time or the
            // end-of-test volume is OK, no dialog appears.
            final Optional<ButtonType> answer = Dialogs.showConfirmation(
                    I18N.translate(SpirometryFvcDataController.class,"SpirometryFvcDataController.EndOfTestConfirmationDialog.Title"),
                    I18N.translate(SpirometryFvcDataController.class,"SpirometryFvcDataController.EndOfTestConfirmationDialog.Text"),
                    "EndOfTestConfirmationDialog");
            if (!(answer.isPresent() && (answer.get().getButtonData() == ButtonBar.ButtonData.YES))) {
                // cancel the storing process
                return false;
            }
        }

        // Both checks either passed or were confirmed with YES.
        return true;
    }

    /**
     * Only a SimuSpiroDevice gets its active profile changed; a real device keeps its profile, and
     * a null device fails the instanceof check. The base reset runs last.
     */
    @Override
    public void reset() {
        final ISpiroDevice currentDevice = SpiroDataDevice.getInstance().deviceProperty().get();

        // set the profile for the FVC according to device
        if (currentDevice instanceof SimuSpiroDevice) {
            SpiroDataDevice.getInstance().activeProfileProperty().set(((SimuSpiroDevice) currentDevice).getFvcProfile());
        }

        startOfTestOk.set(false);
        forcedExpirationTime.set(Duration.ZERO);
        forcedExpirationTimeOk.set(false);
        endOfTestVolume.set(0);
        endOfTestVolumeOk.set(false);
        peakExpiratoryFlow.set(0);
        forcedVitalCapacity.set(0);

        super.reset();
    }

    /**
     * A flag counts as OK only when the measurement is present and its value equals 1. A missing
     * measurement, 0 or 2 all give false.
     */
    private boolean isMeasurementOk(final IMeasurementSet measurements, final ISignal signal) {
        return measurements.getOptional(signal)
                .map(meas -> meas.getValue() == 1)
                .orElse(false);
    }

}
