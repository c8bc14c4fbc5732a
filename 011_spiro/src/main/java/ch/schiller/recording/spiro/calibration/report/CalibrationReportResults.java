/*
 * Draws the results block of a single calibration report as six text columns side by side: bold
 * environment and device labels, their values, their units, bold gain and volume labels, their
 * values and their units. Every column starts at the same point above the component origin and
 * uses the same 9.6 leading, so rows line up across columns only because each column emits its
 * lines in the same order and with the same number of newLine calls. The calibration entry comes
 * from the CalibrationReportDataModel held in the ReportData. Gain-type values are integers in
 * thousandths, and formatFactor scales and formats them.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class CalibrationReportResults extends AbstractReportComponent {

  public CalibrationReportResults(final ReportConfig config) {
    // The four fixed floats are the geometry handed to the base component; every text position in
    // draw is relative to getAbsX()/getAbsY(), so changing them moves the whole block.
    super(config, 0F, 150F, 60F, 30F);
  }

  @Override
  public void draw(final IGraphicsContext content, final ReportData data) throws IOException {
    // The cast fails for any other recording data type, and the element is dereferenced below
    // without a check, so the model must hold an element before draw is called.
    final CalibrationHistoryElement element = ((CalibrationReportDataModel) data.getRecordingData()).getElement();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    // Starting 30 units above the origin, the same start used by every column below, is what keeps
    // the label rows level with their value rows.
    content.setTextMatrix(getAbsX(), getAbsY() + 30);
    content.setLeading(9.6F);
    content.setFont(IGraphicsContext.EFontType.BOLD, 8);
    // The label order here (pressure, temperature, humidity, altitude, syringe, model, serial,
    // version, user) must match the order of the value column that follows.
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.RelativePressure.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.Temperature.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.Humidity.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.Altitude.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.SyringeSize.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.DeviceModel.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.DeviceSerial.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.DeviceVersion.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.User.Text", this.getConfig().getLocale()));
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    // Values are placed at x+40, one unit left of the unit column at x+41, so right-aligned
    // numbers end just before their units.
    content.setTextMatrix(getAbsX() + 40, getAbsY() + 30);
    content.setLeading(9.6F);
    content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    content.showText(String.valueOf(element.getRelPressure()), EReportAlign.RIGHT);
    content.newLine();
    // Temperature is converted to the configured unit, and the unit column translates that same
    // config unit, so number and label stay consistent.
    content.showText(String.valueOf(element.getTemperature(this.getConfig().getTemperatureUnit())), EReportAlign.RIGHT);
    content.newLine();
    content.showText(String.valueOf(element.getHumidity()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(String.valueOf(element.getAltitude(this.getConfig().getAltitudeUnit())), EReportAlign.RIGHT);
    content.newLine();
    content.showText(String.valueOf(element.getRefVolume()), EReportAlign.RIGHT);
    // Moving the line start 10 units left before the next newLine makes the left-aligned device,
    // serial, version and user rows start at x+30 instead of x+40.
    content.newLineAtOffset(-10F, 0F);
    content.newLine();
    content.showText(String.valueOf(element.getDeviceModel()), EReportAlign.LEFT);
    content.newLine();
    content.showText(String.valueOf(element.getDeviceSerial()), EReportAlign.LEFT);
    content.newLine();
    content.showText(String.valueOf(element.getDeviceVersion()), EReportAlign.LEFT);
    content.newLine();
    content.showText(String.valueOf(element.getUser()), EReportAlign.LEFT);
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    // Only five unit rows are written, because the device and user rows that follow in the value
    // column carry no unit.
    content.setTextMatrix(getAbsX() + 41, getAbsY() + 30);
    content.setLeading(9.6F);
    content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.HectoPascal.Unit", this.getConfig().getLocale()), EReportAlign.LEFT);
    content.newLine();
    content.showText(EnumTranslator.translate(this.getConfig().getTemperatureUnit(), this.getConfig().getLocale()), EReportAlign.LEFT);
    content.newLine();
    // The humidity unit is a literal percent sign rather than a translated string.
    content.showText("%", EReportAlign.LEFT);
    content.newLine();
    content.showText(EnumTranslator.translate(this.getConfig().getAltitudeUnit(), this.getConfig().getLocale()), EReportAlign.LEFT);
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.Milliliter.Unit", this.getConfig().getLocale()), EReportAlign.LEFT);
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    // The second label column starts at x+70, so labels in the first group must fit in the space
    // before it.
    content.setTextMatrix(getAbsX() + 70, getAbsY() + 30);
    content.setLeading(9.6F);
    content.setFont(IGraphicsContext.EFontType.BOLD, 8);
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.GainIn.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.GainEx.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.AverageFlow.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.VolumeIn.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.VolumeEx.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.CorrectionIn.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.CorrectionEx.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.BTPSIn.Text", this.getConfig().getLocale()));
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.BTPSEx.Text", this.getConfig().getLocale()));
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    content.setTextMatrix(getAbsX() + 100, getAbsY() + 30);
    content.setLeading(9.6F);
    content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    // Gain values are integers in thousandths; for example 1023 is shown as 1.023 via
    // formatFactor.
    content.showText(this.formatFactor(element.getRelInspirationVolume()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(this.formatFactor(element.getRelExpirationVolume()), EReportAlign.RIGHT);
    content.newLine();
    // Average flow and the absolute volumes are printed raw with String.valueOf, without scaling
    // or locale formatting.
    content.showText(String.valueOf(element.getAverageAbsoluteFlow()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(String.valueOf(element.getAbsInspirationVolume()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(String.valueOf(element.getAbsExpirationVolume()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(this.formatFactor(element.getInspirationGainCorrection()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(this.formatFactor(element.getExpirationGainCorrection()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(this.formatFactor(element.getInspirationBTPSGainFactor()), EReportAlign.RIGHT);
    content.newLine();
    content.showText(this.formatFactor(element.getExpirationBTPSGainFactor()), EReportAlign.RIGHT);
    content.endText();

    content.beginText();
    content.setNonstrokingColor(Color.BLACK);
    content.setTextMatrix(getAbsX() + 101, getAbsY() + 30);
    content.setLeading(9.6F);
    content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
    // Two empty lines skip the inspiration and expiration gain rows, so ml/s lands on the average
    // flow row and the two ml units land on the volume rows; the correction and BTPS rows get no
    // unit.
    content.newLine();
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.MilliliterPerSecond.Unit", this.getConfig().getLocale()), EReportAlign.LEFT);
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.Milliliter.Unit", this.getConfig().getLocale()), EReportAlign.LEFT);
    content.newLine();
    content.showText(I18N.translate(CalibrationReportResults.class, "CalibrationReportResults.Milliliter.Unit", this.getConfig().getLocale()), EReportAlign.LEFT);
    content.endText();
  }


  /**
   * Divides the thousandths value by 1000 and formats it with at most three decimals and no
   * trailing zeros, using the locale's decimal separator; for example 1500 becomes 1.5 in an
   * English locale and 1,5 in a German one, and 1000 becomes 1.
   */
  private String formatFactor(final int row) {
    // A new format is built on each call, so the locale always comes from the current config.
    final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(this.getConfig().getLocale());
    decimalFormat.applyPattern("#.###");
    return decimalFormat.format(row / 1000d);
  }

}
