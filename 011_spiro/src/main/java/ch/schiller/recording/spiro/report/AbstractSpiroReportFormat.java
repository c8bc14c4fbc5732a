/*
 * Base for the spirometry report formats, giving them a shared cover-page rule and the common
 * top-of-page components. Subclasses start their page lists with getGeneralFragments and append
 * their own bodies.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractSpiroReportFormat extends AbstractReportFormat {

    public AbstractSpiroReportFormat(final String key) {
        super(key);
    }

    @Override
    public boolean needsCoverPage(final IGraphicsContext gfxContext,
            final ReportData reportData) {
        // A cover page is requested exactly when doesInterpretationFit, called with the fixed
        // arguments 7 and 100, reports that the interpretation does not fit.
        return !doesInterpretationFit(gfxContext, reportData, 7, 100);
    }

    protected final List<AbstractReportComponent> getGeneralFragments(
            final ReportData reportData) {
        // Builds a new list on every call, so callers may append to it. The order is header,
        // patient and recording information, then interpretation header.
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        fragments.add(new PatientRecordingInformation(
                reportData.getReportConfig()));
        fragments.add(new InterpretationHeader(reportData.getReportConfig()));
        return fragments;
    }

}
