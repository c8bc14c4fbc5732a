package ch.schiller.recording.rescue.report;

import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.data.ReportData;

/**
 * Common implementation for rescue ecg reports.
 */
abstract class AbstractRescueReportFormat extends AbstractReportFormat {

	/**
	 * Sole constructor.
	 */
	public AbstractRescueReportFormat(final String key) {
		super(key);
	}

	/**
	 * Always false, whatever the context or data, so a rescue report starts directly with its
	 * first data page.
	 */
	@Override
	public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData) {
		/* Rescue reports do not have a cover page */
		return false;
	}

}
