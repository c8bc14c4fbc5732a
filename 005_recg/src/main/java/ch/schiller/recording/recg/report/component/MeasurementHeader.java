/*
 * Draws a fixed block of ECG measurements as two label/value column pairs, using four separate
 * text blocks that each reset the text matrix to the component's absolute origin. Heart rate and
 * the three axes fill the left pair; RR, P duration, PQ, QRS, QT and the configured QTc signal
 * fill the right pair, shifted 30 units to the right. Values come from the measurement set through
 * getMeas, which handles absent measurements with a dash. Label and value blocks step rows with
 * the same 9.6 leading, so their newLine counts must stay in step for rows to align.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

public final class MeasurementHeader extends AbstractReportComponent {

  /**
   * Source of every value drawn; it is read at draw time, not when the component is constructed.
   */
  private final IImmutableMeasurementSet measurementSet;

  public MeasurementHeader(ReportConfig config, IImmutableMeasurementSet measurementSet) {
    super(config, 105f, 150f, 60f, 30f);
    this.measurementSet = measurementSet;
  }

  @Override
  public void draw(IGraphicsContext content, ReportData reportData) throws IOException {

    // Units are translated on each draw with the locale from the report config, so they follow
    // that config's locale.
    String unithr = I18N.translate(MeasurementHeader.class, "globalmeasurements.hr.unit", getConfig().getLocale());
    String unitAxis = I18N.translate(MeasurementHeader.class, "globalmeasurements.axis.unit", getConfig().getLocale());
    String unitDur = I18N.translate(MeasurementHeader.class, "globalmeasurements.dur.unit", getConfig().getLocale());
    
    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    // Restarting from the absolute origin keeps this block independent of where the previous text
    // block ended.
    content.setTextMatrix(getAbsX(), getAbsY());
    content.setLeading(9.6f);
    content.setFont(IGraphicsContext.EFontType.BOLD, 10);
    content.newLineAtOffset(0, 30f);

    content.showText(ENumericSignal.HR.getDisplayName(getConfig().getLocale()));
    content.setFont(IGraphicsContext.EFontType.BOLD, 8);
    // The three blank rows here match the three newLine calls after the heart rate value in the
    // second block, so the axis labels sit on the same rows as their values.
    content.newLine();
    content.newLine();
    content.newLine();
    content.showText(ECalculatedSignal.AXIS_P.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.showText(ECalculatedSignal.AXIS_QRS.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.showText(ECalculatedSignal.AXIS_T.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.newLine();
    content.newLine();
    // The blood pressure row is drawn only when a systolic value exists; a missing diastolic value
    // is still shown as a dash by getNibp.
    if (Objects.nonNull(measurementSet.get(ENumericSignal.NIBP_SYS))) {
      content.showText("BP");
      // The font change applies only to text that follows, so "BP" stays bold and the pressure
      // reading is plain.
      content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
      content.showText(" ");
      content.showText(getNibp(measurementSet.get(ENumericSignal.NIBP_SYS), measurementSet.get(ENumericSignal.NIBP_DIA)));
    }
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    content.setTextMatrix(getAbsX(), getAbsY());
    content.setLeading(9.6f);
    content.setFont(IGraphicsContext.EFontType.BOLD, 12);
    // Values sit 25 units right of their labels and are right-aligned there, so numbers of
    // different widths line up.
    content.newLineAtOffset(25f, 30f);
    content.showText(getMeas(getHR(), EResolution.NONE, unithr), EReportAlign.RIGHT);
    content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    content.newLine();
    content.newLine();
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.AXIS_P), EResolution.NONE, unitAxis), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.AXIS_QRS), EResolution.NONE, unitAxis), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.AXIS_T), EResolution.NONE, unitAxis), EReportAlign.RIGHT);
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    // The second column pair uses the same row layout as the first, moved 30 units along x.
    content.setTextMatrix(getAbsX() + 30f, getAbsY());
    content.setLeading(9.6f);
    content.setFont(IGraphicsContext.EFontType.BOLD, 8);
    content.newLineAtOffset(0, 30f);
    content.showText(ECalculatedSignal.ETM_RR.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.showText(ECalculatedSignal.P_DUR.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.showText(ECalculatedSignal.PQ.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.showText(ECalculatedSignal.QRS.getDisplayName(getConfig().getLocale()));
    content.newLine();
    content.showText(ECalculatedSignal.QT.getDisplayName(getConfig().getLocale()));
    content.newLine();
    // The QTc variant comes from the config; the value block reads the same signal, so the label
    // and the number always match.
    content.showText(getConfig().getQtcSignal().getDisplayName(getConfig().getLocale()));
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    content.setTextMatrix(getAbsX() + 30f, getAbsY());
    content.setLeading(9.6f);
    content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    content.newLineAtOffset(25f, 30f);
    // Durations are converted to milli resolution before printing, unlike heart rate and axes,
    // which use no resolution.
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.ETM_RR), EResolution.MILLI, unitDur), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.P_DUR), EResolution.MILLI, unitDur), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.PQ), EResolution.MILLI, unitDur), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.QRS), EResolution.MILLI, unitDur), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(ECalculatedSignal.QT), EResolution.MILLI, unitDur), EReportAlign.RIGHT);
    content.newLine();
    content.showText(getMeas(measurementSet.get(getConfig().getQtcSignal()), EResolution.MILLI, unitDur), EReportAlign.RIGHT);    
    content.endText();
  }
  
  /**
   * Builds "sys / dia mmHg", with a dash for any missing part; for example, a missing diastolic
   * value gives "<sys> / - mmHg".
   */
  private String getNibp(Measurement measSys, Measurement measDia) {
    StringBuilder stringBuilder = new StringBuilder();
    if (Objects.nonNull(measSys)) {
      stringBuilder.append(measSys.convert(EResolution.NONE).getValue());
    } else {
      stringBuilder.append('-');
    }
    stringBuilder.append(" / ");
    if (Objects.nonNull(measDia)) {
      stringBuilder.append(measDia.convert(EResolution.NONE).getValue());
    } else {
      stringBuilder.append('-');
    }
    stringBuilder.append(" mmHg");
    return stringBuilder.toString();
  }

  /**
   * Prefers the calculated heart rate when the set contains one and otherwise falls back to the
   * numeric HR, which may itself be null.
   */
  private Measurement getHR() {
    if (measurementSet.containsMeasurementFor(ECalculatedSignal.ETM_HR)) {
      return measurementSet.get(ECalculatedSignal.ETM_HR);
    }

    return measurementSet.get(ENumericSignal.HR);
  }

  private String getMeas(Measurement meas, EResolution resolution, String unit) {

    String spacer = "";
    // A unit starting with "/" is joined with no space, so "/min" gives "72/min" while "ms" gives
    // "72 ms".
    if (unit == null || unit.startsWith("/")) {
      spacer = "";
    } else {
      spacer = " ";
    }
    // A missing measurement always prints "- " plus the unit, ignoring the spacer rule; for
    // example, "- /min".
    return Objects.nonNull(meas) ? String.valueOf(meas.convert(resolution).getValue()) + spacer + unit : "- " + unit;
  }

}
