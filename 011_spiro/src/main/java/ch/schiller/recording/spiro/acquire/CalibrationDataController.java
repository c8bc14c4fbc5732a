/*
 * Runs a syringe calibration on the SPDI calibration library. The base class streams flow data
 * into it; after each block the breath count becomes the pump count on the JavaFX thread, and
 * reaching REQUIRED_PUMPS stops recording. Stopping triggers postProcessSPDI, which, if the
 * library reports success, copies the processed flow curve and the volume, gain and BTPS results
 * into fields read by the getters. reset sets them back to zero or null.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.dataprocessor.spdi.ISPDICalibration;
import ch.schiller.ecg.dataprocessor.spdi.impl.SPDICalibration;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class CalibrationDataController
        extends
        SpirometryControllerBase<ISPDICalibration> {

    /**
     * Recording stops in sampleDataUpdated on the update where the breath count equals exactly
     * this value.
     */
    public static final int REQUIRED_PUMPS = 10;

    /**
     * Setting the size re-initialises the library, which throws IllegalStateException while a
     * recording runs, so change it only when stopped.
     */
    private final ObjectProperty<Integer> syringeSize = new SimpleObjectProperty<>();
    private final IntegerProperty pumpCount = new SimpleIntegerProperty();

    /**
     * Stays false until a stopped recording is post-processed successfully; the result fields
     * below hold zero or null unless it is true.
     */
    private boolean success;

    private ISampleList flowData;
    private int averageAbsoluteFlow;
    private int absInspirationVolume;
    private int absExpirationVolume;
    private int relInspirationVolume;
    private int relExpirationVolume;
    private int inspirationGainCorrection;
    private int expirationGainCorrection;
    private int inspirationBTPSGainFactor;
    private int expirationBTPSGainFactor;

    public CalibrationDataController() {
        super(new SPDICalibration());
        // JavaFX fires this only when the value actually changes, so setting the same size again
        // does not re-initialise.
        syringeSize.addListener((obs, oldValue, newValue) -> {
            resetAndInitSPDI();
        });
    }

    public ObjectProperty<Integer> syringeSizeProperty() {
        return syringeSize;
    }

    public ReadOnlyIntegerProperty pumpCountProperty() {
        return pumpCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public ISampleList getFlowData() {
        return flowData;
    }

    public int getAverageAbsoluteFlow() {
        return averageAbsoluteFlow;
    }

    public int getAbsInspirationVolume() {
        return absInspirationVolume;
    }

    public int getAbsExpirationVolume() {
        return absExpirationVolume;
    }

    public int getRelInspirationVolume() {
        return relInspirationVolume;
    }

    public int getRelExpirationVolume() {
        return relExpirationVolume;
    }

    public int getInspirationGainCorrection() {
        return inspirationGainCorrection;
    }

    public int getExpirationGainCorrection() {
        return expirationGainCorrection;
    }

    public int getInspirationBTPSGainFactor() {
        return inspirationBTPSGainFactor;
    }

    public int getExpirationBTPSGainFactor() {
        return expirationBTPSGainFactor;
    }

    @Override
    protected void preInitSPDI(final ISPDICalibration spdi) {
        // With no size set, no reference volume is passed to the library.
        if (syringeSize.get() != null) {
            spdi.setReferenceVolume(syringeSize.get());
        }
    }

    @Override
    protected void postInitSPDI(final ISPDICalibration spdi) {

    }

    @Override
    protected void sampleDataUpdated(final ISPDICalibration spdi) {
        // Read here, on the data callback thread, so the posted task uses the count of this block
        // rather than querying the library later.
        final int breathCount = spdi.getBreathCount();
        Platform.runLater(() -> {
            pumpCount.set(breathCount);
            // Checked on the JavaFX thread after the count is shown; stopRecording then runs
            // post-processing directly.
            if (pumpCount.get() == REQUIRED_PUMPS) {
                stopRecording();
            }
        });
    }

    @Override
    protected void postProcessSPDI(final ISPDICalibration spdi) {
        if (spdi.isSuccess()) {
            success = true;

            // Called before the output and the figures below are read.
            spdi.processData(true);

            // Keeps only the flow signal from the output taken with the inverted flag set.
            flowData = spdi.getOutputData(true).getSampleList(EECGSignal.SPIRO_FLOW);

            averageAbsoluteFlow = spdi.getAverageAbsoluteFlow();

            absInspirationVolume = spdi.getAbsInspirationVolume();
            absExpirationVolume = spdi.getAbsExpirationVolume();

            relInspirationVolume = spdi.getRelInspirationVolume();
            relExpirationVolume = spdi.getRelExpirationVolume();

            inspirationGainCorrection = spdi.getInspirationGainCorrection();
            expirationGainCorrection = spdi.getExpirationGainCorrection();

            inspirationBTPSGainFactor = spdi.getInspirationBTPSGainFactor();
            expirationBTPSGainFactor = spdi.getExpirationBTPSGainFactor();
        }
    }

    @Override
    public void reset() {
        // super.reset clears the data listeners, the simulation flag and the library; the pump
        // count and results then return to their starting values, so a later calibration cannot
        // show stale figures.
        super.reset();
        pumpCount.set(0);

        success = false;
        flowData = null;
        averageAbsoluteFlow = 0;

        absInspirationVolume = 0;
        absExpirationVolume = 0;

        relInspirationVolume = 0;
        relExpirationVolume = 0;

        inspirationGainCorrection = 0;
        expirationGainCorrection = 0;

        inspirationBTPSGainFactor = 0;
        expirationBTPSGainFactor = 0;
    }

}
