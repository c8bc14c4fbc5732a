/*
 * Divides the maximum HR×BP product by the resting one and reports the ratio.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.Optional;

public final class DoubleProductCalculator {

    public Optional<Measurement> createMeasurement(Measurement hrXbpMax, Measurement hrXbpRest){

        // Missing input gives an empty result, while inputs carrying the wrong signals throw.
        if(hrXbpMax == null || hrXbpRest == null)
            return Optional.empty();

        if(hrXbpMax.getSignal() != ENumericSignal.EXER_HRXBP_MAX || hrXbpRest.getSignal() != ENumericSignal.EXER_HRXBP_REST)
            throw new IllegalArgumentException("Input signal for measurement calculation wrong. You must use EXER_HRXBP_MAX and EXER_HRXBP_REST to calculate EXER_DOUBLE_PROD_RATIO");

        // Scaling by 100 stores the ratio at CENTI resolution: 24000 over 12000 gives 200, read as
        // 2.00.
        double dp = 100.0*hrXbpMax.getValue()/hrXbpRest.getValue();

        return Optional.of(new Measurement(ENumericSignal.EXER_DOUBLE_PROD_RATIO,
                EResolution.CENTI, (int)Math.round(dp)));
    }
}
