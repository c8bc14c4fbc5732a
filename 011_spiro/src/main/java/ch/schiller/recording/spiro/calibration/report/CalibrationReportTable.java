/*
 * Renders the calibration history as a table with one column per measured quantity and one row per
 * CalibrationHistoryElement in the list given to the constructor. draw strokes a rule along the
 * bottom edge, builds the Column list with cumulative x offsets, then fills each column by
 * applying its value function to every element and writes its title, bracketed unit subtitle, a
 * blank row and the values as one text block. Columns are placed by offset alone, so the width
 * constants and the offset additions in draw must stay in step. Every cell passes through
 * getFormattedString, which chooses the output from the value's runtime type.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EUnit;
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
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class CalibrationReportTable extends AbstractReportComponent {

  /**
   * The column widths are added to the running x offset in draw and are also passed to showText as
   * each column's maximum width. With the one-unit gaps, the offsets come out as date 0, pressure
   * 30, temperature 45, humidity 55, altitude 65, reference 75, device 85, user 150, gain 183,
   * flow 202, volume 217, correction 234 and BTPS 253.
   */
  private static final int DATE_WIDTH = 29;
  private static final int REL_PRESS_WIDTH = 14;
  private static final int AVG_FLOW_WIDTH = 14;
  private static final int DEVICE_WIDTH = 64;
  private static final int USER_WIDTH = 32;
  private static final int DEFAULT_WIDTH = 9;
  private static final int VOLUME_WIDTH = 16;
  private static final int IN_EX_WIDTH = 18;
  private static final int COLUMN_GAP = 1;

  /**
   * This is an unmodifiable view of the caller's list, not a copy, so entries the caller adds
   * later still appear. A null list throws at construction.
   */
  private final List<CalibrationHistoryElement> elements;
  /**
   * A single format is built once from the constructor's locale and shared by every Float cell;
   * the pattern gives at most three decimals.
   */
  private final DecimalFormat decimalFormat;

  public CalibrationReportTable(final ReportConfig config, final List<CalibrationHistoryElement> elements) {
    // Fixed 270 by 180 size at the component origin; the header text in draw starts at getAbsY() +
    // getHeight(), the top of this area.
    super(config, 0F, 0F, 270F, 180F);
    this.elements = Collections.unmodifiableList(elements);
    this.decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(config.getLocale());
    this.decimalFormat.applyPattern("#.###");
  }


  @Override
  public void draw(final IGraphicsContext content, final ReportData data) throws IOException {

    // A thin black line across the full width at the component's base Y.
    content.setLineWidth(0.5F);
    content.setStrokingColor(Color.BLACK);
    content.setLineCapStyle(0);
    content.setLineJoinStyle(0);
    content.moveTo(getAbsX(), getAbsY());
    content.lineTo(getAbsX() + getWidth(), getAbsY());
    content.stroke();

    // The column list is rebuilt on every draw, so values appended to the columns do not pile up
    // across repeated draw calls.
    final List<Column> columns = new ArrayList<>();

    // Each column's x position is the running sum of the previous widths plus COLUMN_GAP; adding a
    // column means adding both its add call and its offset step in this order.
    int offset = 0;
    addDate(columns, offset);
    offset += DATE_WIDTH + COLUMN_GAP;
    addRelPressureColumn(columns, offset);
    offset += REL_PRESS_WIDTH + COLUMN_GAP;
    addTemperatureColumn(columns, offset);
    offset += DEFAULT_WIDTH + COLUMN_GAP;
    addHumidityColumn(columns, offset);
    offset += DEFAULT_WIDTH + COLUMN_GAP;
    addAltitudeColumn(columns, offset);
    offset += DEFAULT_WIDTH + COLUMN_GAP;
    addReferenceColumn(columns, offset);
    offset += DEFAULT_WIDTH + COLUMN_GAP;
    addDeviceColumn(columns, offset);
    offset += DEVICE_WIDTH + COLUMN_GAP;
    addUserColumn(columns, offset);
    offset += USER_WIDTH + COLUMN_GAP;
    addGainColumn(columns, offset);
    offset += IN_EX_WIDTH + COLUMN_GAP;
    addAvgFlowColumn(columns, offset);
    offset += AVG_FLOW_WIDTH + COLUMN_GAP;
    addVolumeColumn(columns, offset);
    offset += VOLUME_WIDTH + COLUMN_GAP;
    addCorrectionColumn(columns, offset);
    offset += IN_EX_WIDTH + COLUMN_GAP;
    addBTPSColumn(columns, offset);

    for (final Column column : columns) {

      // The cell values are computed here, at draw time, in list order, so rows line up across
      // columns because each column walks the same list.
      for (final CalibrationHistoryElement element : this.elements) {
        column.addValue(element);
      }

      content.beginText();
      content.setNonstrokingColor(Color.BLACK);
      // Each column resets the text matrix to the top-left corner and then moves right by its own
      // offset, so columns do not depend on where the previous one ended.
      content.setTextMatrix(getAbsX(), getAbsY() + getHeight());
      content.setLeading(12.8F);
      content.setFont(IGraphicsContext.EFontType.BOLD, 8);
      content.newLineAtOffset(column.offset, 0);
      content.showText(column.title, column.align, column.maxWidth, "");
      content.newLine();
      // The date, device, user, gain, correction and BTPS columns have a null subtitle, but a line
      // is still advanced so their values stay level with the other columns.
      content.showText(column.subTitle, column.align, column.maxWidth, "");
      content.setFont(column.fontType, 8);
      content.newLine();
      // The first newLine ends the subtitle row and the second leaves one blank row between the
      // header and the data.
      content.newLine();

      for (final String value : column.values) {
        content.showText(value, column.align, column.maxWidth, "");
        content.newLine();
      }

      content.endText();
    }

  }

  private void addDate(final List<Column> columns, final int offset) {
    // The date column has no unit subtitle; its value is formatted through the config's date-time
    // formatting.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Date.Text", this.getConfig().getLocale()),
            offset, DATE_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN, (e) -> this.getFormattedString(e.getDateTime())));
  }

  private void addRelPressureColumn(final List<Column> columns, final int offset) {
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.RelativePressure.Text", this.getConfig().getLocale()),
            this.styleUnit(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.HectoPascal.Unit", this.getConfig().getLocale())), offset, REL_PRESS_WIDTH,
            EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN, e -> this.getFormattedString(e.getRelPressure())));
  }

  private void addTemperatureColumn(final List<Column> columns, final int offset) {
    // Temperature values are converted to the configured unit, and the header shows that same unit
    // translated, e.g. [°C] if the translation yields °C.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Temperature.Text", this.getConfig().getLocale()),
            this.styleUnit(this.getTemperatureUnit()), offset, DEFAULT_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> this.getFormattedString(e.getTemperature(this.getConfig().getTemperatureUnit()))));
  }

  private void addHumidityColumn(final List<Column> columns, final int offset) {
    // Humidity uses the "Acronym" translation of EUnit.Percent as its unit.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Humidity.Text", this.getConfig().getLocale()),
            this.styleUnit(EnumTranslator.translate(EUnit.Percent, "Acronym", this.getConfig().getLocale())), offset, DEFAULT_WIDTH, EReportAlign.LEFT,
            IGraphicsContext.EFontType.PLAIN, e -> this.getFormattedString(e.getHumidity())));
  }

  private void addAltitudeColumn(final List<Column> columns, final int offset) {
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Altitude.Text", this.getConfig().getLocale()),
            this.styleUnit(this.getAltitudeUnit()), offset, DEFAULT_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> this.getFormattedString(e.getAltitude(this.getConfig().getAltitudeUnit()))));
  }

  private void addReferenceColumn(final List<Column> columns, final int offset) {
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Reference.Text", this.getConfig().getLocale()),
            this.styleUnit(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Milliliter.Unit", this.getConfig().getLocale())), offset, DEFAULT_WIDTH,
            EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN, e -> this.getFormattedString(e.getRefVolume())));
  }

  private void addDeviceColumn(final List<Column> columns, final int offset) {
    // Model, serial and version are joined as "model (serial / version)"; a null part prints as
    // "null" via %s.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Device.Text", this.getConfig().getLocale()),
            offset, DEVICE_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> String.format("%s (%s / %s)", e.getDeviceModel(), e.getDeviceSerial(), e.getDeviceVersion())));
  }

  private void addUserColumn(final List<Column> columns, final int offset) {
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.User.Text", this.getConfig().getLocale()),
            offset, USER_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> this.getFormattedString(e.getUser())));
  }

  private void addGainColumn(final List<Column> columns, final int offset) {
    // Both gains are integer thousandths turned into Floats, so 1023 and 1100 give "1.023 / 1.1"
    // in an English locale.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Gain.Text", this.getConfig().getLocale()),
            offset, IN_EX_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> this.getFormattedString(e.getRelInspirationVolume() / 1000F) + " / " + this.getFormattedString(e.getRelExpirationVolume() / 1000F)));
  }

  private void addAvgFlowColumn(final List<Column> columns, final int offset) {
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.AverageFlow.Text", this.getConfig().getLocale()),
            this.styleUnit(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.MilliliterPerSecond.Unit", this.getConfig().getLocale())), offset, AVG_FLOW_WIDTH,
            EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN, e -> this.getFormattedString(e.getAverageAbsoluteFlow())));
  }

  private void addVolumeColumn(final List<Column> columns, final int offset) {
    // The absolute volumes are passed unscaled, so their runtime type decides whether they print
    // as plain integers, three-decimal floats or "-".
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Volume.Text", this.getConfig().getLocale()),
            this.styleUnit(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Milliliter.Unit", this.getConfig().getLocale())), offset, VOLUME_WIDTH,
            EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN, e -> this.getFormattedString(e.getAbsInspirationVolume()) + " / " + this.getFormattedString(e.getAbsExpirationVolume())));
  }

  private void addCorrectionColumn(final List<Column> columns, final int offset) {
    // Uses the same thousandths-to-Float scaling as the gain column, for the inspiration and
    // expiration gain corrections.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.Correction.Text", this.getConfig().getLocale()),
            offset, IN_EX_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> this.getFormattedString(e.getInspirationGainCorrection() / 1000F) + " / " + this.getFormattedString(e.getExpirationGainCorrection() / 1000f)));
  }

  private void addBTPSColumn(final List<Column> columns, final int offset) {
    // Uses the same thousandths-to-Float scaling for the BTPS gain factors.
    columns.add(new Column(I18N.translate(CalibrationReportTable.class, "CalibrationReportTable.BTPS.Text", this.getConfig().getLocale()),
            offset, IN_EX_WIDTH, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN,
            e -> this.getFormattedString(e.getInspirationBTPSGainFactor() / 1000F) + " / " + this.getFormattedString(e.getExpirationBTPSGainFactor() / 1000f)));
  }


  private String getTemperatureUnit() {
    return EnumTranslator.translate(this.getConfig().getTemperatureUnit(), this.getConfig().getLocale());
  }

  private String getAltitudeUnit() {
    return EnumTranslator.translate(this.getConfig().getAltitudeUnit(), this.getConfig().getLocale());
  }


  /**
   * Wraps a unit in square brackets for the subtitle row, e.g. "x" becomes "[x]".
   */
  private String styleUnit(final String row) {
    return "[" + row + "]";
  }

  /**
   * Chooses the output by runtime type. Strings pass through, Integers print plainly, Floats use
   * the shared three-decimal format, and ZonedDateTime goes through the config's date-time format.
   * Null and any other type, such as Double or Long, become "-".
   */
  private String getFormattedString(final Object row) {
    if (row instanceof String) {
      return row.toString();
    } else if (row instanceof Integer) {
      return String.valueOf(row);
    } else if (row instanceof Float) {
      return this.decimalFormat.format(row);
    } else if (row instanceof ZonedDateTime) {
      return getConfig().formatDateTime((ZonedDateTime) row);
    } else {
      return "-";
    }
  }


  /**
   * Holds one column's header, position, width, alignment and font, plus a function that turns an
   * element into its cell text. values grows by one entry per addValue call and is never cleared.
   */
  public static class Column {
    private final String title;
    private final String subTitle;
    private final int offset;
    private final int maxWidth;
    private final EReportAlign align;
    private final IGraphicsContext.EFontType fontType;
    private final Function<CalibrationHistoryElement, String> valueFunction;
    private final List<String> values;

    public Column(final String title, final int offset, final int maxWidth,
                  final EReportAlign align, final IGraphicsContext.EFontType fontType, final Function<CalibrationHistoryElement, String> valueFunction) {
      // Columns built this way have no subtitle; draw still advances a line for it.
      this(title, null, offset, maxWidth, align, fontType, valueFunction);
    }

    public Column(final String title, final String subTitle, final int offset, final int maxWidth,
                  final EReportAlign align, final IGraphicsContext.EFontType fontType, final Function<CalibrationHistoryElement, String> valueFunction) {
      this.title = title;
      this.subTitle = subTitle;
      this.offset = offset;
      this.maxWidth = maxWidth;
      this.align = align;
      this.fontType = fontType;
      this.valueFunction = valueFunction;
      this.values = new ArrayList<>();
    }


    /**
     * Applies the column's function to one element and appends the result; it returns this so
     * calls can be chained.
     */
    public Column addValue(final CalibrationHistoryElement element) {
      this.values.add(this.valueFunction.apply(element));
      return this;
    }

  }
}
