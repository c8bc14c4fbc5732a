/*
 * Draws a table as a series of independent text columns. Each Column holds a title, colour, x
 * offset, alignment, font and an ordered list of row values. draw renders each column in list
 * order as its own text block beginning at the table's absolute position. Rows line up across
 * columns only because every column starts at absY and uses the same 12.8 leading. Values are
 * formatted according to their type with one locale-based "#.##" pattern.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * represents a report table made of measurement columns
 * 
 *
 */
public final class ReportTable {

	/**
	 * Its fields are read directly by the enclosing table during drawing.
	 */
	public static class Column {
		private final String title;
		private final Color color;
		private final float offset;
		private final EReportAlign align;
		private final EFontType fontType;
		private final List<Object> values;

		public Column(final String title, final Color color,
				final float offset, final EReportAlign align,
				final EFontType fontType) {
			super();
			this.title = title;
			this.color = color;
			this.offset = offset;
			this.align = align;
			this.fontType = fontType;
			values = new ArrayList<>();
		}

		/**
		 * Returns the column so calls can be chained; rows are drawn in insertion order, and a
		 * null value prints "-".
		 */
		public Column addValue(final Object value) {
			values.add(value);
			return this;
		}
	}

	private final float absX;
	private final float absY;
	private final DecimalFormat decimalFormat;

	public ReportTable(final float absX, final float absY, final Locale locale) {
		super();
		this.absX = absX;
		this.absY = absY;
		decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		// One format instance is shared by every column and row of this table.
		decimalFormat.applyPattern("#.##");
	}

	public static Column createColumn(final String title, final Color color,
			final float offset, final EReportAlign align,
			final EFontType fontType) {
		return new Column(title, color, offset, align, fontType);
	}

	public void draw(final IGraphicsContext contentStream,
			final List<Column> columns) throws IOException {
		for (final Column columnConfig : columns) {
			drawMeasurementColumn(contentStream, columnConfig);
		}
	}

	private void drawMeasurementColumn(final IGraphicsContext contentStream,
			final Column columnConfig) throws IOException {
		contentStream.beginText();
		contentStream.setNonstrokingColor(columnConfig.color);
		// Each column resets the text matrix to the table origin, so column offsets are measured
		// from absX and do not add up.
		contentStream.setTextMatrix(absX, absY);
		contentStream.setLeading(12.8f);
		contentStream.setFont(EFontType.BOLD, 8);
		contentStream.newLineAtOffset(columnConfig.offset, 0);
		contentStream.showText(columnConfig.title, columnConfig.align);
		// Only the title row is forced bold; the value rows use the column's own font type.
		contentStream.setFont(columnConfig.fontType, 8);
		contentStream.newLine();
		for (final Object row : columnConfig.values) {
			contentStream.showText(getFormattedString(row),
					columnConfig.align);
			contentStream.newLine();
		}

		contentStream.endText();
	}

	private String getFormattedString(final Object row) {
		// Strings pass through unchanged and Numbers use "#.##"; null and any unlisted type give
		// "-".
		if (row instanceof String) {
			return row.toString();
		} else if (row instanceof Number) {
			return decimalFormat.format(row);
		} else if (row instanceof Measurement) {
			// The measurement is converted to milli resolution and divided by 1000, so a milli
			// value of 3456 prints as "3.46".
			return decimalFormat.format(((Measurement)row).convert(EResolution.MILLI).getValue() / 1000.0);
		} else {
			return "-";
		}
	}

}
