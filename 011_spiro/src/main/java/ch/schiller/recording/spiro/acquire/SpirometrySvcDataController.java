/*
 * Configures the shared spirometry controller for the slow vital capacity test. It tracks no extra
 * live values, accepts every measurement set for storing, and on reset makes the simulator use its
 * SVC profile before running the base reset.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.dataprocessor.spdi.ISPDIExam;
import ch.schiller.ecg.dataprocessor.spi.device.ISpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;

public class SpirometrySvcDataController extends SpirometryDataController {

    public SpirometrySvcDataController() {
        super();
    }

    @Override
    protected void sampleDataUpdated(final ISPDIExam spdi) {
        // no other value to be updated
    }

    @Override
    protected boolean postProcessMeasurements(final IImmutableMeasurementSet measurements) {
        // Returning true means storing is never cancelled by this controller.
        return true;
    }

    @Override
    public void reset() {
        // Only a SimuSpiroDevice has its active profile replaced; other devices are left as they
        // are.
        final ISpiroDevice currentDevice = SpiroDataDevice.getInstance().deviceProperty().get();

        // set the profile for the SVC according to device
        if (currentDevice instanceof SimuSpiroDevice) {
            SpiroDataDevice.getInstance().activeProfileProperty().set(((SimuSpiroDevice) currentDevice).getSvcProfile());
        }

        super.reset();
    }

}
