/*
 * Builds a weight-relative PWC170 measurement from a PWC170 measurement and the patient weight, at
 * centi resolution. It returns empty when either input is null.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.Optional;

public final class PWC170RelCalculator {

	public Optional<Measurement> createMeasurement(final Measurement pwcMeas, final Integer patientWeight) {

		if ((pwcMeas == null) || (patientWeight == null)) {
			return Optional.empty();
		}
		// Any signal other than ERGO_PWC170 throws, because the result is labelled ERGO_PWCREL170.
		if (pwcMeas.getSignal() != ENumericSignal.ERGO_PWC170) {
			throw new IllegalArgumentException(
					"Input signal for measurement calculation wrong. You must use ERGO_PWC170 to calculate ERGO_PWCREL170");
		}

		final double pwcNoResolution =
				pwcMeas.getFactor().convertToResolution(EResolution.NONE, pwcMeas.getValue());
		// The arithmetic is in double: 170 at weight 85 gives 170 / 85 * 10000 = 20000, stored as
		// round(100 * 20000) = 2000000 centi.
		final double pwcRel = pwcNoResolution / patientWeight * 10000;
		return Optional
				.of(new Measurement(ENumericSignal.ERGO_PWCREL170, EResolution.CENTI, (int) Math
						.round(100d * pwcRel)));
	}
}
