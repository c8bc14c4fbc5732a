/*
 * Draws a vital-signs block into a report as four text columns. Bold labels sit at x offsets 0 and
 * 50, and plain values sit at offsets 20 and 70. Each column starts from the component's absolute
 * position, offset 27 in y, and steps rows with a leading of 9.6. All values come from the
 * measurement set given at construction, and labels and units come from I18N in the configured
 * locale. Nothing is drawn unless the set holds at least one signal from SUPPORTED_SIGNALS, and
 * any single missing value is shown as a dash.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** Report section showing vital signs taken from a measurement set */
public final class VitalSigns extends AbstractReportComponent {

  /** Set of all vital sign signals supported by the resting ECG report */
  public static final Set<ENumericSignal> SUPPORTED_SIGNALS = Collections
      .unmodifiableSet(EnumSet.of(ENumericSignal.PP_1, ENumericSignal.RR_C, ENumericSignal.P1S,
          ENumericSignal.P1D, ENumericSignal.P2S, ENumericSignal.P2D, ENumericSignal.T1, ENumericSignal.T2,
          ENumericSignal.SPO2_1, ENumericSignal.CO2_E_MMHG, ENumericSignal.SPO2_CO,
          ENumericSignal.SPO2_MET, ENumericSignal.SPO2_HB));

  /**
   * Read on every draw call and dereferenced without a null check, so construction needs a
   * non-null set.
   */
  private final IImmutableMeasurementSet measurementSet;

  /**
   * @param config the report configuration
   * @param measurementSet the recording measurements to be rendered in this component
   */
  public VitalSigns(ReportConfig config, IImmutableMeasurementSet measurementSet) {
    super(config, 0, 118, 100, 30);
    this.measurementSet = measurementSet;
  }

  @Override
  public void draw(IGraphicsContext context, ReportData reportData) throws IOException {
    // With no supported signal present, the whole section is skipped instead of drawing a block of
    // dashes.
    if (areVitalsignsSupported()) {
      // DecimalFormat "#.#" keeps at most one decimal and drops a trailing zero, so 36.75 gives
      // "36.8" and 37.0 gives "37"; "#" rounds to a whole number, so 72.4 gives "72".
      String pattern = "#.#";
      String patternNoDecimal = "#";

      // Each of the four text blocks resets the text matrix to the component origin, so the
      // columns are placed independently rather than relative to each other.
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.BOLD, 8);
      context.newLineAtOffset(0, 27);
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.title", getConfig().getLocale()));
      // The two newLine calls leave an empty row under the title; the other three blocks repeat
      // them without text so that their first row lines up with the PP row.
      context.newLine();
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.pp.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.rr.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.ibp1.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.ibp2.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.t1.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.t2.text", getConfig().getLocale()));
      context.endText();

      // Second label column, starting on the same row as PP, so SpO2 pairs with PP, CO2 with RR,
      // SpCO with IBP1, SpMet with IBP2 and SpHb with T1.
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.BOLD, 8);
      context.newLineAtOffset(50, 27);
      context.newLine();
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.spo2.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.co2.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.spco.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.spmet.text", getConfig().getLocale()));
      context.newLine();
      context.showText(I18N.translate(VitalSigns.class, "vitalsigns.sphb.text", getConfig().getLocale()));
      context.endText();

      // Values for the first label column, drawn 20 units to the right of it; the row order must
      // stay PP, RR, IBP1, IBP2, T1, T2 to match the labels.
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
      context.newLineAtOffset(20, 27);
      context.newLine();
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.PP_1), EResolution.NONE, patternNoDecimal,
          I18N.translate(VitalSigns.class, "vitalsigns.pp.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.RR_C), EResolution.NONE, patternNoDecimal,
          I18N.translate(VitalSigns.class, "vitalsigns.rr.unit", getConfig().getLocale())));
      context.newLine();
      // Each IBP row combines a systolic and a diastolic signal into one "sys / dia" text.
      context.showText(getIbp(measurementSet.get(ENumericSignal.P1S), measurementSet.get(ENumericSignal.P1D),
          I18N.translate(VitalSigns.class, "vitalsigns.ibp.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getIbp(measurementSet.get(ENumericSignal.P2S), measurementSet.get(ENumericSignal.P2D),
          I18N.translate(VitalSigns.class, "vitalsigns.ibp.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.T1), EResolution.NONE, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.t.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.T2), EResolution.NONE, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.t.unit", getConfig().getLocale())));
      context.endText();

      // Values for the second label column at x offset 70, in the same row order as its labels.
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
      context.newLineAtOffset(70, 27);
      context.newLine();
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.SPO2_1), EResolution.NONE, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.spo2.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.CO2_E_MMHG), EResolution.NONE, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.co2.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.SPO2_CO), EResolution.NONE, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.spco.unit", getConfig().getLocale())));
      context.newLine();
      context.showText(getMeas(measurementSet.get(ENumericSignal.SPO2_MET), EResolution.NONE, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.spmet.unit", getConfig().getLocale())));
      context.newLine();
      // SpHb is the only value converted to EResolution.CENTI before formatting; every other
      // single value uses NONE.
      context.showText(getMeas(measurementSet.get(ENumericSignal.SPO2_HB), EResolution.CENTI, pattern,
          I18N.translate(VitalSigns.class, "vitalsigns.sphb.unit", getConfig().getLocale())));
      context.endText();
    }
  }

  /**
   * Returns true at the first supported signal found in the set; an empty set, or one holding only
   * other signals, gives false.
   */
  private boolean areVitalsignsSupported() {
    for (ENumericSignal signal : SUPPORTED_SIGNALS) {
      if (measurementSet.containsMeasurementFor(signal)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds "sys / dia unit": 120 and 80 with unit U give "120 / 80 U", and a missing systolic
   * gives "- / 80 U". Both values are converted to EResolution.NONE and appended as is, without
   * the DecimalFormat used in getMeas.
   */
  private String getIbp(final Measurement measSys, final Measurement measDia, final String unit) {
    final StringBuilder sb = new StringBuilder();

    if (Objects.nonNull(measSys)) {
      sb.append(measSys.convert(EResolution.NONE).getValue());
    } else {
      sb.append('-');
    }

    sb.append(" / ");

    if (Objects.nonNull(measDia)) {
      sb.append(measDia.convert(EResolution.NONE).getValue());
    } else {
      sb.append('-');
    }

    sb.append(' ').append(unit);

    return sb.toString();
  }

  /**
   * Converts the value to the requested resolution through the measurement's factor, formats it
   * with the pattern and appends a space and the unit. For example, a converted 72.4 with "#" and
   * unit U gives "72 U". A missing measurement gives "-" directly followed by the unit, with no
   * space. The DecimalFormat(String) constructor takes its decimal separator from the JVM default
   * locale, not from the report config.
   */
  private String getMeas(final Measurement meas, final EResolution resolution, final String pattern,
      final String unit) {
    return Objects.nonNull(meas)
        ? (new DecimalFormat(pattern)).format(meas.getFactor().convertToResolution(resolution, meas.getValue()))
            + " " + unit
        : "-" + unit;
  }

}
