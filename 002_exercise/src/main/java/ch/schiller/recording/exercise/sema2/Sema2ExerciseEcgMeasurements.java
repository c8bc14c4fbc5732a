/*
 * Writes exercise ECG values into a Sema2 message. format first writes a device type derived from
 * the exercise type. It then writes each measurement field through the base-class helpers
 * addMeasurementValue and addTimeMeasurementValue, which read the ESema2ExerciseMeasurement
 * signals from the measurement set given to the constructor. The break reason comes last. Fields
 * are written in the order the calls appear, and the device type and break reason are written even
 * when they are empty.
 */
package ch.schiller.recording.exercise.sema2;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.sema2.message.formatter.AbstractSema2MeasurementFormatter;
import ch.schiller.recording.sema2.message.formatter.ISema2Measurement;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;

public class Sema2ExerciseEcgMeasurements extends AbstractSema2MeasurementFormatter {

	/**
	 * Must not be null: a switch on a null enum value throws a NullPointerException.
	 */
	private final EExerciseType exerciseType;
	private final String breakreason;

	public Sema2ExerciseEcgMeasurements(EExerciseType exerciseType, IMeasurementSet measurementSet, String breakreason) {
		super(measurementSet);
		this.exerciseType = exerciseType;
		this.breakreason = breakreason;
	}

	@Override
	public void format(Sema2MessageFormatter formatter) {

		// Only Bicycle and Treadmill get a name; every other type, including Undefined, writes an
		// empty string, so the field is always present.
		switch (exerciseType) {
			case Bicycle:
				formatter.addValue(ESema2FieldLabel.EECG_DEVICE_TYPE, "BIKE");
				break;
			case Treadmill:
				formatter.addValue(ESema2FieldLabel.EECG_DEVICE_TYPE, "TREADMILL");
				break;
			default:
				formatter.addValue(ESema2FieldLabel.EECG_DEVICE_TYPE, "");
		}

		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_HR, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_HR });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_HR_REL, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_HR_REL });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_PRED_MAX_HR, new ISema2Measurement[] { ESema2ExerciseMeasurement.PRED_MAX_HR });

		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_LOAD, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_LOAD });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_LOAD_REL, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_LOAD_REL });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_PRED_LOAD, new ISema2Measurement[] { ESema2ExerciseMeasurement.PRED_LOAD });

		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_SYS_BP, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_SYS_BP });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_DIA_BP, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_DIA_BP });

		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_DOUBLE, new ISema2Measurement[] { ESema2ExerciseMeasurement.MAX_DOUBLE });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_MIN_DOUBLE, new ISema2Measurement[] { ESema2ExerciseMeasurement.MIN_DOUBLE });

		// This single label takes two measurements, PWCrel 150 and PWCrel 170; the base-class
		// helper decides how both go into the one field.
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_PWCREL1_PWCREL2,
				new ISema2Measurement[] { ESema2ExerciseMeasurement.PWCREL1, ESema2ExerciseMeasurement.PWCREL2 });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_PWC_150, new ISema2Measurement[] { ESema2ExerciseMeasurement.PWC_150 });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_PWC_170, new ISema2Measurement[] { ESema2ExerciseMeasurement.PWC_170 });

		// Durations go through addTimeMeasurementValue rather than addMeasurementValue. TEST_DUR
		// covers the exercise phase only, while TEST_DUR_TOT covers the whole recording.
		addTimeMeasurementValue(formatter, ESema2FieldLabel.EECG_TEST_DURATION, ESema2ExerciseMeasurement.TEST_DUR);
		addTimeMeasurementValue(formatter, ESema2FieldLabel.EECG_ENTIRE_TEST_DURATION, ESema2ExerciseMeasurement.TEST_DUR_TOT);
		addTimeMeasurementValue(formatter, ESema2FieldLabel.EECG_RECOVER_DURATION, ESema2ExerciseMeasurement.RECOVER_DUR);

		addMeasurementValue(formatter, ESema2FieldLabel.EECG_RESTING_HR, new ISema2Measurement[] { ESema2ExerciseMeasurement.REST_HR });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_RESTING_SYS_BP, new ISema2Measurement[] { ESema2ExerciseMeasurement.REST_SYS_BP });
		addMeasurementValue(formatter, ESema2FieldLabel.EECG_RESTING_DIA_BP, new ISema2Measurement[] { ESema2ExerciseMeasurement.REST_DIA_BP });

		// A null break reason, as set by the provider when there is no abort event or no
		// description, becomes an empty string so the field is still written.
		formatter.addValue(ESema2FieldLabel.EECG_BREAKREASON1, breakreason == null ? "" : breakreason);

	}

}
