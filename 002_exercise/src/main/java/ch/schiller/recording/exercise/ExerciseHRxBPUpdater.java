/*
 * Recomputes the heart-rate × systolic-pressure products for rest and max, and their ratio, inside
 * the shared globalMeasurements property. It works on a writable copy and stores the result back
 * as a read-only set in one step. Because it reads EXER_BPSYS_REST/MAX and EXER_HR_REST/MAX, it
 * must run after those values have been stored, which is how ExerciseBPUpdater calls it.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.recording.exercise.calc.DoubleProductCalculator;

import java.util.Optional;

import javafx.beans.property.ObjectProperty;

public class ExerciseHRxBPUpdater {

    private final ObjectProperty<IImmutableMeasurementSet> globalMeasurements;

    public ExerciseHRxBPUpdater(ObjectProperty<IImmutableMeasurementSet> globalMeasurements) {
        this.globalMeasurements = globalMeasurements;
    }

    public void update() {
        if (globalMeasurements.get() == null) {
            globalMeasurements.set(new MutableMeasurementSet().cloneReadOnly());
        }
        // create writable measurements
        IMutableMeasurementSet measurements = globalMeasurements.get().cloneWritable();
        // update measurements
        updateDoubleProduct(measurements, ENumericSignal.EXER_HR_REST, ENumericSignal.EXER_BPSYS_REST,
                ENumericSignal.EXER_HRXBP_REST);
        // Max is computed after rest in the same copy. The two products are then read back from
        // that copy, so the ratio always uses the values just computed.
        updateDoubleProduct(measurements, ENumericSignal.EXER_HR_MAX, ENumericSignal.EXER_BPSYS_MAX,
                ENumericSignal.EXER_HRXBP_MAX);
        Measurement maxHRxBPMeasurement = measurements.get(ENumericSignal.EXER_HRXBP_MAX);
        Measurement restHRxBPMeasurement = measurements.get(ENumericSignal.EXER_HRXBP_REST);

        // update ratio measurement
        measurements.remove(ENumericSignal.EXER_DOUBLE_PROD_RATIO);
        // The old ratio is removed beforehand, so an empty Optional, for example when one product
        // is missing, leaves no stale ratio.
        Optional<Measurement> doubleProd = new DoubleProductCalculator()
                .createMeasurement(maxHRxBPMeasurement, restHRxBPMeasurement);
        doubleProd.ifPresent(meas -> measurements.put(meas));

        // store new measurements
        globalMeasurements.set(measurements.cloneReadOnly());
    }

    /**
     * The globalMeasurements parameter is the local writable copy, not the field of the same name.
     */
    private void updateDoubleProduct(IMutableMeasurementSet globalMeasurements, ISignal heartRateSignal,
                                     ISignal systolicSignal, ISignal productSignal) {
        Measurement heartRateMeasurement = globalMeasurements.get(heartRateSignal);
        Measurement systolicMeasurement = globalMeasurements.get(systolicSignal);
        if (heartRateMeasurement != null && systolicMeasurement != null) {
            // Integer product. For example, a heart rate of 150 and a systolic value of 180 give
            // 27000.
            int hrXBp = heartRateMeasurement.getValue() * systolicMeasurement.getValue();
            Measurement hrXBpMeas = new Measurement(productSignal, EResolution.NONE, hrXBp);
            globalMeasurements.put(hrXBpMeas);
        } else {
            // If either input is missing, the product is dropped so it cannot outlive its inputs.
            globalMeasurements.remove(productSignal);
        }
    }
}
