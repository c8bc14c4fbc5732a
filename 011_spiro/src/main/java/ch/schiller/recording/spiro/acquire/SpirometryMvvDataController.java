/*
 * Configures the shared spirometry controller for the maximum voluntary ventilation test. The
 * chosen MVV formula is handed to the exam before it is initialised, no extra live values are
 * tracked, every measurement set is accepted for storing, and reset switches the simulator to its
 * MVV profile before the base reset.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.dataprocessor.spdi.ISPDIExam;
import ch.schiller.ecg.dataprocessor.spi.device.ISpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryMVVFormula;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class SpirometryMvvDataController extends SpirometryDataController {

    /**
     * Defaults to 35 times FEV1. It is read only in preInitSPDI, so a change made after the exam
     * is initialised is not pushed to it by this class.
     */
    private final ObjectProperty<ESpirometryMVVFormula> mvvFormula = new SimpleObjectProperty<>(ESpirometryMVVFormula._35_TIMES_FEV1);

    public SpirometryMvvDataController() {
        super();
    }

    public ObjectProperty<ESpirometryMVVFormula> mvvFormulaProperty() {
        return mvvFormula;
    }

    @Override
    protected void preInitSPDI(final ISPDIExam spdi) {
        // The base pre-initialisation runs first, so the formula is set on top of whatever it
        // configured.
        super.preInitSPDI(spdi);

        spdi.setMvvFormula(mvvFormula.get());
    }

    @Override
    protected void sampleDataUpdated(final ISPDIExam spdi) {
        // no other value to be updated
    }

    @Override
    protected boolean postProcessMeasurements(final IImmutableMeasurementSet measurements) {
        return true;
    }

    @Override
    public void reset() {
        // Only a simulator device gets its profile changed; any other device keeps its own.
        final ISpiroDevice currentDevice = SpiroDataDevice.getInstance().deviceProperty().get();

        // set the profile for the MVV according to device
        if (currentDevice instanceof SimuSpiroDevice) {
            SpiroDataDevice.getInstance().activeProfileProperty().set(((SimuSpiroDevice) currentDevice).getMvvProfile());
        }

        super.reset();
    }

}
