/*
 * Draws the report's top band, 270 wide and 10 high starting at y 184. It draws a title component
 * and a company header, then strokes a rule along the band's bottom edge.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.CompanyHeader;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;

public final class CalibrationReportHeader extends AbstractReportComponent {

	private final CalibrationReportTitle calibrationTitle;
	private final CompanyHeader companyHeader;

	public CalibrationReportHeader(final ReportConfig config, final String title) {
		super(config,
			// X origin at the left edge
			0.0f,
			// Y origin is at the bottom
			184.0f,
			// Width - Use whole horizontal width
			270.0f,
			// Total height
			10.0f
		);
		this.calibrationTitle = new CalibrationReportTitle(config, title);
		this.companyHeader = new CompanyHeader(config);
	}

	@Override
	public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
		// Both subcomponents draw before the line style is set, so the width, color, cap and join
		// set below apply to the rule.
		this.calibrationTitle.draw(context, reportData);
		this.companyHeader.draw(context, reportData);
		// Draw borders
		context.setLineWidth(0.5f);
		context.setStrokingColor(Color.BLACK);
		context.setLineCapStyle(0);
		context.setLineJoinStyle(0);
		context.moveTo(getAbsX(), getAbsY());
		context.lineTo(getAbsX() + getWidth(), getAbsY());
		context.stroke();
	}
}
