/*
 * Draws a 270 by 150 report area with horizontal rules along its bottom and top edges and, inside
 * it, a volume chart of the model's flow samples. Axis ranges are fixed: time from 0 to 26 at
 * SCALE_10MMS and volume from 0 to 4 at SCALE_30MML, with axis titles translated for the config
 * locale.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.spiro.report.component.VolumeChart;
import ch.schiller.recording.spiro.report.component.chart.ChartCurve;
import ch.schiller.recording.spiro.report.component.chart.EChartCurveScale;
import ch.schiller.recording.spiro.report.component.chart.ReportAxisConfig;
import ch.schiller.recording.spiro.report.component.chart.ReportChartConfig;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

public final class CalibrationReportChart extends AbstractReportComponent {

	public CalibrationReportChart(final ReportConfig config) {
		super(config,
			// X origin at the left edge
			0.0f,
			// Y origin at the bottom
			0.0f,
			// Width - Use whole horizontal width
			270.0f,
			// Total height
			150.0f
		);
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		// Draw borders
		context.setLineWidth(0.5f);
		context.setStrokingColor(Color.BLACK);
		context.setLineCapStyle(0);
		context.setLineJoinStyle(0);
		// Only the bottom and top edges are stroked, and the left and right sides stay open.
		context.moveTo(getAbsX(), getAbsY());
		context.lineTo(getAbsX() + getWidth(), getAbsY());
		context.moveTo(getAbsX(), getAbsY() + getHeight());
		context.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
		context.stroke();

		// Flow data is set only by the single-entry constructor of CalibrationReportDataModel.
		final CalibrationReportDataModel reportModel = (CalibrationReportDataModel)reportData.getRecordingData();

		final ReportAxisConfig xAxis = new ReportAxisConfig(I18N.translate(CalibrationReportChart.class, "CalibrationReportChart.TimeAxis.Text",
				this.getConfig().getLocale()), 0, 26, EChartCurveScale.SCALE_10MMS);
		final ReportAxisConfig yAxis = new ReportAxisConfig(I18N.translate(CalibrationReportChart.class, "CalibrationReportChart.VolumeAxis.Text",
				this.getConfig().getLocale()), 0, 4, EChartCurveScale.SCALE_30MML);
		// The chart origin sits 10 units right of and 20 units above this component's absolute
		// origin.
		final VolumeChart chart = new VolumeChart(getAbsX() + 10.0f, getAbsY() + 20.0f, new ReportChartConfig(xAxis, yAxis), true);
		// A single orange curve built from the flow samples is drawn, and the other three chart
		// arguments are passed as null.
		chart.draw(context, Arrays.asList(new ChartCurve(reportModel.getFlowData(), Color.ORANGE)), null, null, null);
	}
}
