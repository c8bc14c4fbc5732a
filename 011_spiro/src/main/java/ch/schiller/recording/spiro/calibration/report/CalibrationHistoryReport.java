/*
 * Lays out the calibration history as landscape report pages. Entries are copied from the report
 * model, sorted newest first and split into pages of at most MAX_ENTRIES_PER_PAGE, and each page
 * gets its own header, watermark and table. Only the Unknown recording type and the no-leads group
 * are supported, and report data only when its history set is non-empty.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class CalibrationHistoryReport implements IReportFormat {

	private static final int MAX_ENTRIES_PER_PAGE = 37;

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getDisplayName(final Locale locale) {
		return I18N.translate(CalibrationHistoryReport.class, "CalibrationHistoryReport.Name");
	}

	@Override
	public boolean supportsRecordingType(final ERecordingType recordingType) {
		return recordingType == ERecordingType.Unknown;
	}

	@Override
	public boolean supportsLeadGroup(final ELeadGroup leadGroup) {
		return leadGroup == ELeadGroup.LeadGroup_NoLeads;
	}

	@Override
	public boolean supportsReportData(final ReportData reportData) {
		// The cast requires a CalibrationReportDataModel, and any other model throws
		// ClassCastException.
		final CalibrationReportDataModel dataModel = (CalibrationReportDataModel)reportData.getRecordingData();
		return !dataModel.getElements().isEmpty();
	}

	@Override
	public void attach(final IReportContext reportContext, final ReportData reportData) {
		// The locale is forced to Locale.ROOT before any component is built, so every page
		// component gets the root locale through the shared config.
		reportData.getReportConfig().setLocale(Locale.ROOT);
		final CalibrationReportDataModel reportModel = (CalibrationReportDataModel)reportData.getRecordingData();
		final List<CalibrationHistoryElement> elements = new ArrayList<>(reportModel.getElements());
		// Sorts descending by timestamp, newest first, and an entry with a null dateTime makes the
		// comparator throw NullPointerException.
		Collections.sort(elements, (e1,e2) -> e2.getDateTime().compareTo(e1.getDateTime()));

		while(!elements.isEmpty()){
			// For example, 80 entries give pages of 37, 37 and 6. The page list is copied because
			// removeAll next changes the backing list, and since the entries come from a set,
			// removeAll drops exactly these rows.
			final List<CalibrationHistoryElement> elementsForPage = new ArrayList<>(elements.subList(0, Math.min(MAX_ENTRIES_PER_PAGE, elements.size())));
			elements.removeAll(elementsForPage);
			final List<AbstractReportComponent> fragments = new ArrayList<>();
			fragments.add(new CalibrationReportHeader(reportData.getReportConfig(), this.getDisplayName(reportData.getReportConfig().getLocale())));
			fragments.add(new WatermarkLayer(reportData.getReportConfig()));
			fragments.add(new CalibrationReportTable(reportData.getReportConfig(), elementsForPage));
			reportContext.addPage(new ReportPage(EOrientation.LANDSCAPE, fragments));
		}
	}

	@Override
	public boolean needsCoverPage(final IGraphicsContext gfxContext, final ReportData reportData) {
		return false;
	}

}
