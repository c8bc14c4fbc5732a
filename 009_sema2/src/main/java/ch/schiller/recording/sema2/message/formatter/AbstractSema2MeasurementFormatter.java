/*
 * Formats values from a measurement set as text fields and adds them to a Sema2MessageFormatter.
 * Subclasses implement format and call addMeasurementValue or addTimeMeasurementValue for each
 * label. Each lookup tries the primary signal first and then the optional fallback signal. A value
 * that is not found comes back as NaN and is written as "--". The measurement set is the only
 * state, and setMeasurementSet can swap it or clear it between format calls.
 */
package ch.schiller.recording.sema2.message.formatter;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractSema2MeasurementFormatter implements ISema2RecordingMeasurements {
  private static final String NUMBER_FORMAT     = "0.###"; //$NON-NLS-1$
  private static final String DATE_FORMAT       = "mm:ss"; //$NON-NLS-1$
  private static final String NO_VALUE          = "--"; //$NON-NLS-1$
  private static final String DELIMITER         = " / "; //$NON-NLS-1$

  private @Nullable IMeasurementSet measurementSet;

  public AbstractSema2MeasurementFormatter(IMeasurementSet measurementSet) {
    // The formatter keeps what cloneReadOnly returns, not the caller's set itself.
    this.measurementSet = measurementSet.cloneReadOnly();
  }

  /**
   * With null, every lookup yields NaN, so each field is written as "--".
   */
  public void setMeasurementSet(@Nullable IMeasurementSet measurementSet) {
    this.measurementSet = measurementSet;
  }

  private Double getMeasurementValue(ISema2Measurement sema2measurement) {
    if (measurementSet != null) {
      Measurement measurement = measurementSet.get(sema2measurement.getSignal());
      if (measurement == null && sema2measurement.getFallbackSignal() != null) {
        measurement = measurementSet.get(sema2measurement.getFallbackSignal());
      }

      if (measurement != null) {
        // The raw value is cast to long before the factor converts it to the measurement's
        // resolution.
        return measurement.getFactor().convertToResolution(sema2measurement.getResolution(), (long) measurement.getValue());
      }
    }

    return Double.NaN;
  }

  /**
   * Values are joined with " / ", so 120 and a missing value give "120 / --". The label is added
   * only when at least one measurement is passed.
   */
  protected void addMeasurementValue(Sema2MessageFormatter formatter, ESema2FieldLabel label,
      ISema2Measurement... sema2measurements) {
    StringBuilder sb = new StringBuilder();
    for (ISema2Measurement sema2measurement : sema2measurements) {
      if (sb.length() > 0) {
        sb.append(DELIMITER);
      }

      Double value = getMeasurementValue(sema2measurement);
      if (!Double.isNaN(value)) {
        // Locale.ROOT keeps '.' as the decimal separator, and "0.###" allows up to three decimals
        // with no trailing zeros: 2.0 gives "2" and 1.2345 gives "1.234" under the default
        // half-even rounding.
        sb.append(new DecimalFormat(NUMBER_FORMAT, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value));
      } else {
        sb.append(NO_VALUE);
      }
    }

    if (sb.length() > 0) {
      formatter.addValue(label, sb.toString());
    }
  }

  protected void addTimeMeasurementValue(Sema2MessageFormatter formatter, ESema2FieldLabel label, ISema2Measurement sema2measurement) {
    // A missing value gives NaN and is written as "--". The mm:ss
    // pattern wraps at one hour: 3725 s shows "02:05".
    Double value = getMeasurementValue(sema2measurement);
    if (Double.isNaN(value)) {
      formatter.addValue(label, NO_VALUE);
      return;
    }
    // intValue drops the fraction, so 59.9 s is shown as "00:59".
    int seconds = value.intValue();
    Date date = new Date(seconds*1000);
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    // format the duration independent of the local time zone offset
    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
    formatter.addValue(label, sdf.format(date));
  }
}
