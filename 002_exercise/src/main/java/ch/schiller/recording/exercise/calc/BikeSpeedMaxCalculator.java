/*
 * Finds the highest valid sample in a bike speed trend and reports it as the maximum bike speed.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.ISampleList;

import java.util.Optional;

public final class BikeSpeedMaxCalculator {

    public Optional<Measurement> createMeasurement(ISampleList speedSamples){

        // Any other signal is rejected with an exception rather than an empty result.
        if(speedSamples.getSignalMetaData().getSignal() != ENumericSignal.ERGO_BIKESPEED)
            throw new IllegalArgumentException("You must provide a non null sample list with bike speed data in it");

        // Starting at -1 means an empty list, or one with only invalid samples, leaves -1 and
        // yields an empty result.
        int maxSpeed = -1;

        for (int sampleIdx = 0; sampleIdx < speedSamples.getSampleCount(); sampleIdx++) {

            if(!speedSamples.isSampleValid(sampleIdx))
                continue;

            maxSpeed = Math.max(maxSpeed, speedSamples.getValue(sampleIdx));
        }

        if(maxSpeed == -1)
            return Optional.empty();

        return Optional.of(new Measurement(ENumericSignal.ERGO_BIKESPEED_MAX, EResolution.NONE, maxSpeed));
    }
}
