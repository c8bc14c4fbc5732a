/*
 * Prints a five-row summary of rescue measurements taken from the report model. Each column is a
 * separate text block that resets the matrix to the component origin and starts 20 units up, so
 * rows line up through the shared 9.6 leading. The columns are bold labels at x 0, right-aligned
 * durations at x 40, percentages at x 50, bold labels at x 70, and right-aligned counts and rates
 * at x 110. Three private helpers turn nullable numbers into display strings, with placeholders
 * for missing or non-positive values.
 */
package ch.schiller.recording.rescue.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Objects;

public final class RescueMeasurementHeader extends AbstractReportComponent {

	public RescueMeasurementHeader(final ReportConfig config) {
		// Fixed placement: 160 units up, 270 wide and 25 high.
		super(config, 0, 160, 270, 25);
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		final IRescueReportModel reportModel = (IRescueReportModel) reportData.getRecordingData();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);

		context.setTextMatrix(this.getAbsX(), this.getAbsY());
		context.setLeading(9.6f);
		context.setFont(IGraphicsContext.EFontType.BOLD, 8);
		context.newLineAtOffset(0, 20);
		// Label order here must match the value blocks below, because rows are paired only by
		// position.
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.Comp", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.NoComp", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.ElectrodeDisconnected", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.TotalDuration", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.AedStarttime", this.getConfig().getLocale()), 30);
		context.endText();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(this.getAbsX(), this.getAbsY());
		context.setLeading(9.6f);
		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		// Durations are right-aligned at x 40, so they end just before the percentage column at x
		// 50.
		context.newLineAtOffset(40, 20);
		context.showText(this.getConfig().formatDuration(reportModel.getCompressionDuration().toMillis()), EReportAlign.RIGHT);
		context.newLine();
		context.showText(this.getConfig().formatDuration(reportModel.getNoCompressionDuration().toMillis()), EReportAlign.RIGHT);
		context.newLine();
		context.showText(this.getConfig().formatDuration(reportModel.getElectrodeDisconnectedDuration().toMillis()), EReportAlign.RIGHT);
		context.newLine();
		context.showText(this.getConfig().formatDuration(reportModel.getTotalDuration().toMillis()), EReportAlign.RIGHT);
		context.newLine();
		// The last row is a time of day, formatted with formatTime rather than formatDuration.
		context.showText(this.getConfig().formatTime(reportModel.getAEDStartTime()), EReportAlign.RIGHT);
		context.endText();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(this.getAbsX(), this.getAbsY());
		context.setLeading(9.6f);
		context.setFont(IGraphicsContext.EFontType.BOLD, 8);
		context.newLineAtOffset(70, 20);
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.ShocksAdvised", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.ShocksDelivered", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.AnalysisInterrupted", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.CompressionDepth", this.getConfig().getLocale()), 30);
		context.newLine();
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.OverallCompRate", this.getConfig().getLocale()), 30);
		context.endText();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(this.getAbsX(), this.getAbsY());
		context.setLeading(9.6f);
		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		context.newLineAtOffset(110, 20);
		// Counts of zero or null show "-" via getValue.
		context.showText(this.getValue(reportModel.getShockAdvisedCount()), EReportAlign.RIGHT);
		context.newLine();
		context.showText(this.getValue(reportModel.getShockDeliveredCount()), EReportAlign.RIGHT);
		context.newLine();
		context.showText(this.getValue(reportModel.getInterruptedAnalysisCount()), EReportAlign.RIGHT);
		context.newLine();
		// The depth and its unit share a row, with the unit two spaces after the right-aligned
		// number.
		context.showText(this.getCompressionDepth(reportModel.getCompressionDepth()), EReportAlign.RIGHT);
		context.showText("  ");
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.CompressionDepth.Unit", this.getConfig().getLocale()));
		context.newLine();
		context.showText(this.getValue(reportModel.getCompressionRate()), EReportAlign.RIGHT);
		context.showText("  ");
		context.showText(I18N.translate(RescueMeasurementHeader.class, "Measurements.OverallCompRate.Unit", this.getConfig().getLocale()));
		context.endText();

		context.beginText();
		context.setNonstrokingColor(Color.BLACK);
		context.setTextMatrix(this.getAbsX(), this.getAbsY());
		context.setLeading(9.6f);
		context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
		// Percentages sit beside only the first three duration rows: compression, no compression
		// and electrode disconnected. Total duration and AED start time get none.
		context.newLineAtOffset(50, 20);
		context.showText(this.getPercentValue(reportModel.getCompressionFactor()));
		context.newLine();
		context.showText(this.getPercentValue(reportModel.getNoCompressionFactor()));
		context.newLine();
		context.showText(this.getPercentValue(reportModel.getElectrodeDisconnectedFactor()));
		context.endText();
	}

	/**
	 * Depth is held in tenths of the displayed unit, so 52 gives "5.2" and 7 gives "0.7" because
	 * the pattern forces a leading digit. Null, zero or a negative value gives "-". DecimalFormat
	 * built from a pattern uses the default locale's decimal separator.
	 */
	private String getCompressionDepth(final Integer value) {
		if (Objects.isNull(value) || value <= 0) {
			return "-";
		}
		return new DecimalFormat("#0.0").format(value / 10.0);
	}

	/**
	 * Also used for the compression rate, so a rate of zero shows "-" as well.
	 */
	private String getValue(final Integer value) {
		return Objects.nonNull(value) && value > 0 ? String.valueOf(value) : "-";
	}

	/**
	 * A fraction is scaled to a percentage with one decimal, so 0.456 gives "45.6%". Unlike the
	 * other helpers, null, zero or a negative value gives "0%" rather than "-".
	 */
	private String getPercentValue(final Double value) {
		if (Objects.isNull(value) || value <= 0) {
			return "0%";
		}
		return new DecimalFormat("#0.0").format(value * 100) + "%";
	}
}
